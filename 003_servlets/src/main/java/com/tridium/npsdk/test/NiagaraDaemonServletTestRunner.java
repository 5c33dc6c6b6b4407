package com.tridium.npsdk.test;

import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;
import com.tridium.npsdk.test.servlets.UserLoginHistoryServletTest;

/**
 * Runs the user login history servlet test against a platform daemon.
 * <p>
 * Arguments: host port user password systemPassphrase secure(true|false). Prints each failed
 * verification and a closing "N passed, N failed" line; exits with 1 on a failure.
 */
public class NiagaraDaemonServletTestRunner
{
    public static String _HOST;
    public static int _PORT;
    public static String _USER;
    public static String _PASSWORD;
    public static String _SYSTEM_PASSPHRASE;
    public static boolean _SECURE;

    public static void main(String[] args)
    {
        if (args.length != 6)
        {
            System.err.println("usage: NiagaraDaemonServletTestRunner host port user password systemPassphrase secure");
            System.exit(2);
        }
        if (run(args) > 0)
        {
            System.exit(1);
        }
    }

    /**
     * @return the number of failed verifications; a test stopped by an exception counts one more
     */
    public static int run(String[] args)
    {
        _HOST = args[0];
        _PORT = Integer.parseInt(args[1]);
        _USER = args[2];
        _PASSWORD = args[3];
        _SYSTEM_PASSPHRASE = args[4];
        _SECURE = Boolean.parseBoolean(args[5]);

        NiagaraDaemonClientSession session =
            new NiagaraDaemonClientSession(_HOST, _PORT, _USER, _PASSWORD, _SYSTEM_PASSPHRASE, _SECURE);
        UserLoginHistoryServletTest test = new UserLoginHistoryServletTest();
        test.setSession(session);
        int stopped = 0;
        try
        {
            test.test();
        }
        catch (Exception e)
        {
            stopped = 1;
            System.out.println("FAILED: the test stopped on " + e);
            e.printStackTrace();
        }
        finally
        {
            session.close();
        }
        int failed = test.getFailed() + stopped;
        System.out.println(test.getPassed() + " passed, " + failed + " failed");
        return failed;
    }
}
