/*
 * Holder of a code, a message and up to three payload objects; each constructor fills the leading
 * fields and leaves the rest null.
 */
package com.belteno.eventsource;

public class ReturnValue
{
	public String code;
	public String message;
	public Object obj;
	public Object obj1;
	public Object obj2;

	public ReturnValue()
	{

	}

	/**
	 * Each longer constructor sets one more payload field, in the order obj, obj1, obj2.
	 */
	public ReturnValue(String code,String message)
	{
		this.code = code;
		this.message = message;
	}

	public ReturnValue(String code,String message,Object obj)
	{
		this.code = code;
		this.message = message;
		this.obj = obj;
	}

	public ReturnValue(String code,String message,Object obj,Object obj1)
	{
		this.code = code;
		this.message = message;
		this.obj = obj;
		this.obj1 = obj1;
	}

	public ReturnValue(String code,String message,Object obj,Object obj1,Object obj2)
	{
		this.code = code;
		this.message = message;
		this.obj = obj;
		this.obj1 = obj1;
		this.obj2 = obj2;
	}

}
