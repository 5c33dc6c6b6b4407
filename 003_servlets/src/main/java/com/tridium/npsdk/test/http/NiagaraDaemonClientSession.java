package com.tridium.npsdk.test.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A client of the platform daemon. Its first connect logs in (HTTP Basic credentials) and keeps
 * the session cookie the daemon answers with; later connects carry the cookie. After close, the
 * next connect logs in again.
 */
public class NiagaraDaemonClientSession
{
    /**
     * Logging in does not need the system passphrase.
     */
    public NiagaraDaemonClientSession(String host, int port, String user, String password,
                                                                        String systemPassphrase, boolean secure)
    {
        this.base = (secure ? "https://" : "http://") + host + ":" + port;
        this.credentials = "Basic " +
            Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public void setURI(String uri)
    {
        this.uri = uri;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * Sends the request set by setMethod and setURI, logging in first when not logged in.
     */
    public HttpConnection connect()
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create(base + uri).toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", userAgent);
        if (cookie == null)
        {
            connection.setRequestProperty("Authorization", credentials);
        }
        else
        {
            connection.setRequestProperty("Cookie", cookie);
        }
        HttpConnection result = new HttpConnection(connection);
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null)
        {
            cookie = setCookie.split(";", 2)[0];
        }
        return result;
    }

    /**
     * Ends the login: the next connect logs in again.
     */
    public void close()
    {
        cookie = null;
    }

    private final String base;
    private final String credentials;
    private String method = "GET";
    private String uri = "/";
    private String userAgent = "NPSDKTestClient";
    private String cookie;
}
