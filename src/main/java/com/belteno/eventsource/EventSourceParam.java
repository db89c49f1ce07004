/*
 * Settings that init fills by mapping the JS parameter object onto these fields by name; they are
 * then kept for every later request.
 */
package com.belteno.eventsource;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class EventSourceParam {
	public String url;
	public String method; //GET | POST
	public String param;       //请求参数数据
	public String contentType; //HTTP请求头中的Content-Type
	public ListItem[] headers; //HTTP请求头

	/**
	 * Milliseconds; 0 or less leaves OkHttp's default.
	 */
	public int connectTimeout;
	public int readTimeout;

	public boolean canRedirect;

	public UniJSCallback onmessage;
	public UniJSCallback onopen;
	public UniJSCallback onerror;
	public UniJSCallback onclose;

	public ProxyExt proxy;

}
