/*
 * Checked exception used by the encryption code. It extends KSException, and the int constructor
 * turns a numeric error code such as -4218 into the message text.
 */
package com.dalleria.kswireless2.Exception;

import com.selvetra.ks.KSException;

public class KSW_Exception extends KSException{


    private static final long serialVersionUID = -4944027751202192586L;

    public KSW_Exception()
    {
        super();
    }

    public KSW_Exception(String message)
    {
        super(message);
    }

    public KSW_Exception(int exception_code)
    {
        super(Integer.toString(exception_code));
    }
}
