package com.tridium.npsdk.test.servlets;

import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.util.Objects;

/**
 * Base of the servlet tests: the daemon session they send requests through, and the
 * verifications they count. A failed verification is printed with where it was made.
 */
public class NPSDKServletTest
{
    public void setSession(NiagaraDaemonClientSession session)
    {
        this.session = session;
    }

    public int getPassed()
    {
        return passed;
    }

    public int getFailed()
    {
        return failed;
    }

    protected void verify(boolean condition)
    {
        verify(condition, "verification failed");
    }

    protected void verify(boolean condition, String message)
    {
        if (condition)
        {
            passed++;
            return;
        }
        failed++;
        StackWalker.StackFrame caller = StackWalker.getInstance().walk(frames -> frames
            .filter(f -> !f.getClassName().equals(NPSDKServletTest.class.getName())).findFirst().orElseThrow());
        System.out.println("FAILED " + caller.getMethodName() + " (" + caller.getFileName() + ":" +
            caller.getLineNumber() + "): " + message);
    }

    protected void verifyEq(Object actual, Object expected)
    {
        verify(Objects.equals(actual, expected), "expected " + expected + " but was " + actual);
    }

    protected NiagaraDaemonClientSession session;
    private int passed;
    private int failed;
}
