/*
 * Result of reading one response; an empty responseError marks success.
 */
package com.belteno.eventsource;

public class ResponseValue
{
	public String responseError;
	public String responseText;
	public String responseHeaders;
	public String responseRedirect;
}
