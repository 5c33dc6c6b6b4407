/*
 * Starts a platform daemon in-process before each test, with one account admin/secret, and stops
 * it after. The runner is run end to end with a good password and a refused one.
 * NiagaraDaemonClientSession is also driven directly, and /userLoginHistory is read to check that
 * each login, refused or not, is recorded with the client's User-Agent, and that closing a session
 * makes its next connect log in again.
 */
package com.tridium.npsdk.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.niagarad.PlatformDaemon;
import com.tridium.npsdk.test.http.HttpConnection;
import com.tridium.npsdk.test.http.NiagaraDaemonClientSession;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The runner, and the daemon client session it rests on, against the daemon started in-process.
 */
class NiagaraDaemonServletTestRunnerTest
{
  @BeforeEach
  void startDaemon() throws Exception
  {
    // Port 0 lets the system pick a free port; args reads the real port back from the daemon's
    // address.
    daemon = PlatformDaemon.start(0, Map.of("admin", "secret"), "basic", "LNX-TEST");
  }

  @AfterEach
  void stopDaemon()
  {
    daemon.stop(0);
  }

  private String[] args(String password)
  {
    // Runner arguments in its order: host, port, user, password, system passphrase, and secure
    // false for plain http.
    return new String[] { "localhost", String.valueOf(daemon.getAddress().getPort()), "admin", password, "pass", "false" };
  }

  @Test
  void runnerPassesAgainstTheDaemon()
  {
    assertEquals(0, NiagaraDaemonServletTestRunner.run(args("secret")));
  }

  @Test
  void runnerFailsOnARefusedPassword()
  {
    assertTrue(NiagaraDaemonServletTestRunner.run(args("wrong")) > 0);
  }

  private NiagaraDaemonClientSession session(String password)
  {
    String[] a = args(password);
    return new NiagaraDaemonClientSession(a[0], Integer.parseInt(a[1]), a[2], a[3], a[4], false);
  }

  private static JSONArray history(NiagaraDaemonClientSession session) throws Exception
  {
    // With no setMethod call the session's default GET is sent; the body is a JSON object whose
    // history array lists the recorded logins.
    session.setURI("/userLoginHistory");
    HttpConnection c = session.connect();
    try
    {
      c.checkOk();
      return new JSONObject(new JSONTokener(c.getInputStream())).getJSONArray("history");
    }
    finally
    {
      c.close();
    }
  }

  @Test
  void sessionLogsInOnFirstConnectAndAgainAfterClose() throws Exception
  {
    NiagaraDaemonClientSession session = session("secret");
    session.setUserAgent("agent-1");
    session.connect().checkOk();
    JSONArray history = history(session);
    // One entry after connect and then history: the first connect logged in, and history reused
    // its cookie, so no second login was recorded.
    assertEquals(1, history.length());
    assertTrue(history.getJSONObject(0).getBoolean("success"));
    assertEquals("agent-1", history.getJSONObject(0).getString("client"));

    session.close();
    // close clears the cookie, so this connect sends Basic credentials again and a second login is
    // recorded.
    assertEquals(2, history(session).length());
  }

  @Test
  void sessionRefusedLoginIsRecordedAndTriedAgain() throws Exception
  {
    NiagaraDaemonClientSession refused = session("wrong");
    refused.setUserAgent("bad-agent");
    assertThrows(NPSDKTestException.class, () -> refused.connect().checkOk());
    // A refused login leaves no cookie, so the second connect sends the credentials again and a
    // second refusal is recorded.
    assertThrows(NPSDKTestException.class, () -> refused.connect().checkOk());

    JSONArray history = history(session("secret"));
    // Two refusals plus this new session's own successful login make three entries, with the
    // refusals expected at indexes 0 and 1.
    assertEquals(3, history.length());
    for (int i = 0; i < 2; i++)
    {
      assertFalse(history.getJSONObject(i).getBoolean("success"));
      assertEquals("bad-agent", history.getJSONObject(i).getString("client"));
    }
  }

  private HttpServer daemon;
}
