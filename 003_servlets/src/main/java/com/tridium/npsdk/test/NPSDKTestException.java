package com.tridium.npsdk.test;

/**
 * A step of a servlet test that could not go on, such as a request the daemon did not answer
 * with 200 OK.
 */
public class NPSDKTestException
    extends Exception
{
    public NPSDKTestException(String message)
    {
        super(message);
    }
}
