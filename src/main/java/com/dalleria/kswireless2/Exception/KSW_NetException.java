/*
 * A KSException subclass with the same constructors as KSW_Exception: none, a message, or an int
 * code stored as its decimal text, so -4001 becomes "-4001".
 */
package com.dalleria.kswireless2.Exception;

import com.selvetra.ks.KSException;

public class KSW_NetException extends KSException
{
	private static final long serialVersionUID = -2586004443088358323L;

	public KSW_NetException()
	{
		super();
	}

	public KSW_NetException(String message)
	{
		super(message);
	}

	public KSW_NetException(int exception_code)
	{
		super(Integer.toString(exception_code));
	}
}
