/*
 * A unit of work whose execute may throw any Exception.
 */
package com.valvonex.bitmapview.client;

public interface Task
{
	abstract void execute() throws Exception;
}
