package com.tridium.npsdk.test.servlets;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.niagarad.util.DaemonAuthUtil;
import com.tridium.npsdk.test.NPSDKTestException;
import com.tridium.npsdk.test.NiagaraDaemonServletTestRunner;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.util.Date;
import java.util.Random;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class UserLoginHistoryServletTest extends NPSDKServletTest
{
    private static final String INVALID_USER = "invaliduser";
    private static final String INVALID_PASSWORD = "invalidpassword";

    /**
     * Verify the servlet responds with 200 OK
     */
    public void verifySc()
    {
        HttpConnection c = null;

        //Send a GET and check that we get a 200 OK response
        session.setMethod("GET");
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }
    }

    /**
     * Verify the servlet can return JSON content with the correct format
     */
    public void verifyJson()
    {
        HttpConnection c = null;
        JSONObject jsonResponse = null;

        //Send a GET and check that we get a 200 OK response and that the resulting
        //json content contains the correct entries
        session.setMethod("GET");
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        verify(jsonResponse.has("lastLoginEntry"),
                "jsonResponse should contain a lastLoginEntry entry");
        verify(jsonResponse.has("history"),
                "jsonResponse should contain a history entry");

        JSONArray jsonArray = jsonResponse.getJSONArray("history");
        verify(!jsonArray.isEmpty(), "jsonArray(history) should contain at list one entry");

        // The history is read as oldest first, so the last element is the newest record.
        JSONObject jsonObj = jsonArray.getJSONObject(jsonArray.length() - 1);
        verify(jsonObj.has("success"),
                "history entry should have a success attribute");
        try
        {
            jsonObj.getBoolean("success");
        }
        catch (JSONException jsonException)
        {
            verify(false, "success field should be a boolean");
        }
        verify(jsonObj.has("secure"),
                "history entry should have a secure attribute");
        try
        {
            jsonObj.getBoolean("secure");
        }
        catch (JSONException jsonException)
        {
            verify(false, "secure field should be a boolean");
        }
        verify(jsonObj.has("client"),
                "history entry should have a client attribute");
        verify(jsonObj.getString("client") != null,
                "client field should be a string");
        verify(jsonObj.has("location"),
                "history entry should have a location attribute");
        verify(jsonObj.getString("location") != null,
                "location field should be a string");
        verify(jsonObj.has("timestamp"),
                "history entry should have a timestamp attribute");

        long timestamp = jsonObj.getLong("timestamp");
        // The newest entry must be under 10000 ms (10 s) old. That only holds if a login was
        // recorded moments before, during this run.
        verify((new Date().getTime() - timestamp) < 10000,
                "the last entry should be recent due to this test: " + new Date(timestamp));

        verify(jsonResponse.has("username"),
                "jsonResponse should contain a username entry");
        verifyEq(jsonResponse.getString("username"),
                NiagaraDaemonServletTestRunner._USER);
    }

    /**
     * Verify login success records are updated correctly.
     * Attempt a few successful logins and check to see whether they were recorded correctly.
     *
     * @note New successful logins do not appear on the history list immediately. If this test
     * fails on a slow system, try increasing the thread sleep time.
     */
    public void verifyLoginSuccess()
    {
        HttpConnection c = null;
        NiagaraDaemonClientSession altSession;
        JSONObject jsonResponse = null;

        //Send a GET to retrieve login history JSON
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        //Retrieve most recent record
        JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
        // This assumes the history is not empty. Earlier steps in test() log in first, so at least
        // one record exists.
        JSONObject lastEntry = jsonHistoryArray.getJSONObject(jsonHistoryArray.length() - 1);
        long lastTimestamp = lastEntry.getLong("timestamp");

        //Attempt a few successful logins
        try
        {
            // The pause spaces the new logins in time from the last recorded entry, whose
            // timestamp is used to find where the new records begin.
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }

        // The random suffix (0 to 998) gives this run's logins their own client string, so they
        // can be told apart from other history entries.
        String uniqueAgent = session.getUserAgent() + "." + Math.abs(new Random().nextInt(999));
        // Attempts successful login 5 times, and reconnects  with different client agent
        for (int i = 0; i < 5; i++)
        {
            // A new session per pass makes each pass a separate login, each with its own history
            // record.
            altSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST,
                    NiagaraDaemonServletTestRunner._PORT,
                    NiagaraDaemonServletTestRunner._USER,
                    NiagaraDaemonServletTestRunner._PASSWORD,
                    NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
                    NiagaraDaemonServletTestRunner._SECURE);
            altSession.setUserAgent(uniqueAgent);
            altSession.setMethod("GET");
            altSession.setURI("/");
            try
            {
                c = altSession.connect();
                c.checkOk();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                verify(false);
            }
            finally
            {
                if (c != null) c.close();
            }
            // The session is closed before the next pass so the following connect starts a new
            // login.
            altSession.close();
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
            }
        }

        //Send a GET to re-retrieve login history JSON
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        //Search the new records for successful login entries made by this test
        int newRecordIndex = -1;
        jsonHistoryArray = jsonResponse.getJSONArray("history");
        for (int i = 0; i < jsonHistoryArray.length(); i++)
        {
            long currentTimestamp = jsonHistoryArray.getJSONObject(i).getLong("timestamp");
            // Timestamps are matched exactly. New records start just after the entry that was last
            // before the logins. The index stays -1 if that entry has rolled out, and equals
            // length() if nothing new follows it.
            if (currentTimestamp == lastTimestamp)
            {
                newRecordIndex = i + 1;
                break;
            }
        }

        verify(newRecordIndex > -1, "Failed to locate new records in login history");
        verify((newRecordIndex < jsonHistoryArray.length()), "Failed to locate new records in login history");
        int successfulLogins = 0;
        for (int i = newRecordIndex; i < jsonHistoryArray.length(); i++)
        {
            JSONObject candidateEntry = jsonHistoryArray.getJSONObject(i);
            // Only entries with this run's client string count, so logins from other clients in
            // the same span are ignored.
            if (uniqueAgent.equals(candidateEntry.getString("client"))
                    && candidateEntry.getBoolean("success"))
            {
                successfulLogins++;
            }
        }
        System.out.println("Found " + successfulLogins + " new successful logins");
        // At least one match is required, not five, so records that show up late do not fail the
        // test.
        verify(successfulLogins > 0,
                "Failed to locate new success records in login history for valid logins");
    }

    /**
     * Check that the login history makes failed login records correctly.
     * If account lockout is supported by the authentication scheme, only a single invalid
     * login is attempted; otherwise five invalid logins are attempted and the history is
     * checked for the unsuccessful records.
     *
     * @note Some authentication schemes, such as files, do not support user lockout. This test
     * detects that lack of support and then verifies that the failed logins were recorded.
     * @note If the computer/network under test is slow, failed logins may not appear in the
     * history immediately if login history was previously non-empty. Try increasing the thread
     * sleep time if this test fails unexpectedly.
     */
    public void verifyLoginFailure()
    {
        boolean accountLockoutSupported = true;

        HttpConnection c = null;
        JSONObject jsonResponse = null;

        // Determine if the auth node supports account lockout
        try
        {
            session.setURI("/auth");
            c = session.connect();
            c.checkOk();

            // The auth scheme type comes from the "type" attribute of the "auth" element in the
            // /auth XML reply.
            XElem authInfoElem = XParser.make(c.getInputStream()).parse();
            XElem authElem = authInfoElem.elem("auth");
            assert (authElem != null);
            String activeAuthType = authElem.get("type");
            // The host id is read from the same /auth reply that gives the auth type.
            String hostId = c.getResponseHeader("Niagara-HostId");
            // File-based auth, or a host whose Niagara-HostId header starts with one of these
            // prefixes, is treated as having no account lockout. That changes how many bad logins
            // are sent and whether failures are checked.
            if (DaemonAuthUtil.isFileScheme(activeAuthType)
                    || hostId.startsWith("LNX-")
                    || hostId.startsWith("QNX-")
                    || hostId.startsWith("ATLAS-"))
            {
                accountLockoutSupported = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        //Send a GET to retrieve login history JSON
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        //Retrieve most recent record
        JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
        // As above, the history must hold at least one record, or reading the last element fails.
        JSONObject lastEntry = jsonHistoryArray.getJSONObject(jsonHistoryArray.length() - 1);
        long lastTimestamp = lastEntry.getLong("timestamp");

        //Attempt a few invalid logins
        try
        {
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }

        NiagaraDaemonClientSession altSession;
        // With lockout only one bad login is sent, so _USER is not locked out. The later login
        // steps still sign in as _USER and expect 200 OK.
        int badLogins = ((accountLockoutSupported) ? 1 : 5);
        String uniqueAgent = session.getUserAgent() + "." + Math.abs(new Random().nextInt(999));
        for (int i = 0; i < badLogins; i++)
        {
            altSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST,
                    NiagaraDaemonServletTestRunner._PORT,
                    NiagaraDaemonServletTestRunner._USER,
                    INVALID_PASSWORD,
                    NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
                    NiagaraDaemonServletTestRunner._SECURE);
            altSession.setUserAgent(uniqueAgent);
            altSession.setMethod("GET");
            altSession.setURI("/");
            try
            {
                // No checkOk here: the login is meant to fail. Exceptions are ignored because a
                // rejected login is the expected outcome.
                c = altSession.connect();
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (c != null) c.close();
            }
            altSession.close();
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
            }
        }

        //Send a GET to re-retrieve login history JSON
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        //Search the new records for unsuccessful login entries made by this test
        int newRecordIndex = -1;
        jsonHistoryArray = jsonResponse.getJSONArray("history");
        for (int i = 0; i < jsonHistoryArray.length(); i++)
        {
            long currentTimestamp = jsonHistoryArray.getJSONObject(i).getLong("timestamp");
            if (currentTimestamp == lastTimestamp)
            {
                newRecordIndex = i + 1;
                break;
            }
        }

        // Without lockout the new records must exist and be found after the old last entry. With
        // lockout no assertion is made.
        if (!accountLockoutSupported)
        {
            verify(newRecordIndex > -1, "Failed to locate new records in login history");
            verify((newRecordIndex < jsonHistoryArray.length()),
                    "Failed to locate new records in login history");
        }
        else if (newRecordIndex < 0 || newRecordIndex >= jsonHistoryArray.length())
        {
            // In lockout supported case, we may accidentally miss the record if it rolled over
            // the threshold
            newRecordIndex = jsonHistoryArray.length();
        }

        int unsuccessfulLogins = 0;
        for (int i = newRecordIndex; i < jsonHistoryArray.length(); i++)
        {
            JSONObject candidateEntry = jsonHistoryArray.getJSONObject(i);
            if (uniqueAgent.equals(candidateEntry.getString("client"))
                    && candidateEntry.getBoolean("success") == false)
            {
                unsuccessfulLogins++;
            }
        }
        System.out.println("Found " + unsuccessfulLogins + " new unsuccessful logins");

        // Failed-login records are required only without lockout, where five bad logins were sent.
        if (!accountLockoutSupported)
        {
            verify(unsuccessfulLogins > 0,
                    "Failed to locate new unsuccessful records in login history for invalid logins");
        }

    }

    /**
     * Exercise the logging to make sure that the logs can't contain more than 20 entries.
     *
     * @note If the computer/network under test is slow, login records may not appear in the
     * history immediately if login history was previously non-empty. Try increasing the thread
     * sleep time if this test fails unexpectedly.
     */
    public void verifyMaxEntryCount()
    {
        HttpConnection c = null;
        JSONObject jsonResponse = null;

        //Send a GET to retrieve login history JSON
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        //Retrieve most recent record
        JSONArray jsonHistoryArray = jsonResponse.getJSONArray("history");
        // Records saved here so the rollover check below can confirm this entry was pushed out.
        JSONObject lastEntry = jsonHistoryArray.getJSONObject(jsonHistoryArray.length() - 1);
        long lastTimestamp = lastEntry.getLong("timestamp");

        //The verifyLoginSuccess and verifyLoginFailure tests above have already put some
        //successful and unsuccessful login in the history.
        try
        {
            Thread.sleep(1000);

        }
        catch (Exception e)
        {
        }

        NiagaraDaemonClientSession clientSession;
        try
        {
            System.out.println("Running UserLoginHistoryServlet rollover test...");
            // Request echo is off during the flood to keep output short. The finally block always
            // sets it back to true, even if a login fails.
            HttpConnection.echoRequest = false;

            // Fill the login history with more successful logins than it can hold.
            String uniqueAgent = session.getUserAgent();
            // The loop runs for i = 0..25, which is 26 logins. That is more than the 20-entry
            // limit checked below, so every older entry is pushed out.
            for (int i = 0; i <= 25; i++)
            {
                System.out.print(".");
                clientSession = new NiagaraDaemonClientSession(NiagaraDaemonServletTestRunner._HOST,
                        NiagaraDaemonServletTestRunner._PORT,
                        NiagaraDaemonServletTestRunner._USER,
                        NiagaraDaemonServletTestRunner._PASSWORD,
                        NiagaraDaemonServletTestRunner._SYSTEM_PASSPHRASE,
                        NiagaraDaemonServletTestRunner._SECURE);
                clientSession.setUserAgent(uniqueAgent);
                clientSession.setMethod("GET");
                clientSession.setURI("/");
                try
                {
                    c = clientSession.connect();
                    c.checkOk();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    verify(false);
                }
                finally
                {
                    if (c != null) c.close();
                }
                clientSession.close();
                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                }
            }
        }
        finally
        {
            HttpConnection.echoRequest = true;
        }
        System.out.println();

        //Send a GET to re-retrieve login history JSON
        session.setURI("/userLoginHistory");

        try
        {
            c = session.connect();
            c.checkOk();

            jsonResponse = new JSONObject(new JSONTokener(c.getInputStream()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            verify(false);
        }
        finally
        {
            if (c != null) c.close();
        }

        // 26 new logins exceed the 20-entry limit, so the history must be exactly 20 long whatever
        // it held before.
        verify(jsonResponse.getJSONArray("history").length() == 20,
                "the number of entries should be 20");

        boolean foundOldTimestamp = false;

        jsonHistoryArray = jsonResponse.getJSONArray("history");
        for (int i = 0; i < jsonHistoryArray.length(); i++)
        {
            long currentTimestamp = jsonHistoryArray.getJSONObject(i).getLong("timestamp");
            if (currentTimestamp == lastTimestamp)
            {
                foundOldTimestamp = true;
                break;
            }
        }

        // The entry that was newest before the flood must be gone, since at least 26 newer records
        // followed it.
        verify(!foundOldTimestamp,
                "Found previous timestamp entry in logs that should have rolled over");
    }

    /**
     * Order matters. verifyJson needs a recent login, the next two methods need a non-empty
     * history, and verifyMaxEntryCount floods the history, so it runs last.
     */
    public void test() throws NPSDKTestException
    {
        verifySc();
        verifyJson();
        verifyLoginSuccess();
        verifyLoginFailure();
        verifyMaxEntryCount();
    }
}
