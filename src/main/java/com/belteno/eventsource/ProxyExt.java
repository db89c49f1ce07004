/*
 * Proxy settings, used only with a non-empty proxyAddr.
 */
package com.belteno.eventsource;

import java.net.Proxy;

public class ProxyExt
{
	public Proxy.Type proxyType;
	public int proxyPort;
	public String proxyAddr;
	public String proxyUserName;
	public String proxyPass;
}
