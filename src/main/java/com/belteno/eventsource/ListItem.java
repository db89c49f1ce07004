/*
 * Name and value of one HTTP header sent with each request.
 */
package com.belteno.eventsource;

public class ListItem {
	public String name;
	public String value;
}
