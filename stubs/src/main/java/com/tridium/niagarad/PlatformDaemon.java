// Stand-in for the platform daemon: an HTTP server that logs users in and keeps their login history.
package com.tridium.niagarad;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings (system properties): daemon.port (default 8011), daemon.users
 * (user:password[,user:password...]), daemon.authScheme (the /auth type, default basic),
 * daemon.hostId (the /auth host id header, default LNX-STANDIN: a host without account lockout).
 * <p>
 * A client logs in with HTTP Basic credentials on its first request and gets a session cookie
 * that its later requests carry. Each login attempt of a known user is recorded.
 */
public final class PlatformDaemon
{
  public static void main(String[] args) throws IOException
  {
    Map<String, String> users = new LinkedHashMap<>();
    for (String user : System.getProperty("daemon.users", "").split(","))
    {
      String[] nameAndPassword = user.split(":", 2);
      if (nameAndPassword.length == 2) users.put(nameAndPassword[0], nameAndPassword[1]);
    }
    if (users.isEmpty())
    {
      System.err.println("set -Ddaemon.users=user:password[,user:password...]");
      System.exit(2);
    }
    HttpServer server = start(Integer.getInteger("daemon.port", 8011), users,
      System.getProperty("daemon.authScheme", "basic"), System.getProperty("daemon.hostId", "LNX-STANDIN"));
    System.out.println("daemon on " + server.getAddress() + ", users " + users.keySet());
  }

  /**
   * Starts the daemon on the loopback address; port 0 picks a free port.
   */
  public static HttpServer start(int port, Map<String, String> users, String authScheme, String hostId)
    throws IOException
  {
    PlatformDaemon daemon = new PlatformDaemon(users);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", x -> reply(x, "text/plain", "platform daemon " + hostId))
      .setAuthenticator(daemon.login);
    server.createContext("/auth", x ->
    {
      x.getResponseHeaders().set("Niagara-HostId", hostId);
      reply(x, "text/xml", "<authInfo><auth type=\"" + authScheme + "\"/></authInfo>");
    }).setAuthenticator(daemon.login);
    server.createContext("/userLoginHistory", daemon::history).setAuthenticator(daemon.login);
    server.start();
    return server;
  }

  private PlatformDaemon(Map<String, String> users)
  {
    this.users = users;
    users.keySet().forEach(user -> histories.put(user, new ArrayDeque<>()));
  }

  // The server's one dispatcher thread handles every exchange, so the maps need no locking.

  private final Authenticator login = new Authenticator()
  {
    public Result authenticate(HttpExchange x)
    {
      String cookie = x.getRequestHeaders().getFirst("Cookie");
      String user = cookie != null && cookie.startsWith(COOKIE) ? sessions.get(cookie.substring(COOKIE.length())) : null;
      if (user != null) return new Success(new HttpPrincipal(user, REALM));

      String authorization = x.getRequestHeaders().getFirst("Authorization");
      if (authorization != null && authorization.startsWith("Basic "))
      {
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
          StandardCharsets.UTF_8).split(":", 2);
        boolean success = credentials.length == 2 && credentials[1].equals(users.get(credentials[0]));
        record(x, credentials[0], success);
        if (success)
        {
          String session = UUID.randomUUID().toString();
          sessions.put(session, credentials[0]);
          x.getResponseHeaders().set("Set-Cookie", COOKIE + session + "; Path=/; HttpOnly");
          return new Success(new HttpPrincipal(credentials[0], REALM));
        }
      }
      x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
      return new Retry(401);
    }
  };

  private void record(HttpExchange x, String user, boolean success)
  {
    Deque<JSONObject> history = histories.get(user);
    if (history == null) return;
    String client = x.getRequestHeaders().getFirst("User-Agent");
    history.addLast(new JSONObject()
      .put("success", success)
      .put("secure", x instanceof HttpsExchange)
      .put("client", client == null ? "" : client)
      .put("location", x.getRemoteAddress().getAddress().getHostAddress())
      .put("timestamp", System.currentTimeMillis()));
    if (history.size() > HISTORY_SIZE) history.removeFirst();
  }

  private void history(HttpExchange x)
    throws IOException
  {
    String user = x.getPrincipal().getUsername();
    Deque<JSONObject> entries = histories.get(user);
    reply(x, "application/json", new JSONObject()
      .put("username", user)
      .put("lastLoginEntry", entries.peekLast())
      .put("history", new JSONArray(entries))
      .toString());
  }

  private static void reply(HttpExchange x, String contentType, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
    x.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = x.getResponseBody())
    {
      out.write(bytes);
    }
  }

  private static final int HISTORY_SIZE = 20;
  private static final String REALM = "daemon";
  private static final String COOKIE = "session=";

  private final Map<String, String> users;
  private final Map<String, Deque<JSONObject>> histories = new HashMap<>();
  private final Map<String, String> sessions = new HashMap<>();
}
