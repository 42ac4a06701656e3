/*
 * Gives empty implementations of view change callbacks, so a subclass overrides only the events it
 * needs.
 */
package com.valvonex.bitmapview.client;

import com.valvonex.libndy.Bounds;

import java.awt.Color;

public class ViewAdapter {
	public void onDocumentChanged(Bounds b) throws Exception {
	}; 

	public void onAnnotationChanged(BitmapSettings s) throws Exception{
	}
	
	public void onFilterChanged(DrawShape d){
	}
	
	public void onPageChanged(int PageNumber){
	}
	
	public void onColorChanged(Color c){
	}
	
	public void onChanged(){	
	}	
}
