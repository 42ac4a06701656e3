/*
 * Reads an XFDF annotation file from a fixed network path as UTF-8 and prints whether the user
 * with the given initials annotated it and reviewed it. Any failure is printed as a stack trace.
 */
package com.dorviza.annotations;

import com.valvonex.core.MessageException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public final class AnnotationDemo {
	private static void runDemo() {
		String xfdfFile = "\\\\fileserver.example\\share"
			+"\\views"
			+"\\annotations.xfdf";
		String initials = "ABC";
		try {
			Reader annotationReader = null;
			annotationReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(xfdfFile)),"UTF8"));
			AnnotationList list = new AnnotationList(annotationReader);
			boolean reviewed = list.isReviewed(initials);
			// Passing false for replies means only the user's own non-reply annotations count.
			boolean annotated = list.hasAnnotation(initials, false, false);
			System.out.println("User "+initials+(annotated ? " annotated" : " did not annotate"));
			System.out.println("User "+initials+(reviewed ? " reviewed" : " did not review"));
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, since FileNotFoundException is a
			// subclass of it.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MessageException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
