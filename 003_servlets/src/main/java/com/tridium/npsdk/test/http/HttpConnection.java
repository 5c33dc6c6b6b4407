package com.tridium.npsdk.test.http;

import com.tridium.npsdk.test.NPSDKTestException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * One request sent by a {@link NiagaraDaemonClientSession} and its response.
 */
public class HttpConnection
{
    /** When true, each request is printed as it is sent. */
    public static boolean echoRequest = true;

    /**
     * Sends the request set up on the given connection and reads the response status.
     */
    HttpConnection(HttpURLConnection connection)
        throws IOException
    {
        if (echoRequest)
        {
            System.out.println(connection.getRequestMethod() + " " + connection.getURL());
        }
        this.connection = connection;
        connection.getResponseCode();
    }

    /**
     * @throws NPSDKTestException unless the response is 200 OK
     */
    public void checkOk()
        throws IOException, NPSDKTestException
    {
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            throw new NPSDKTestException(connection.getRequestMethod() + " " + connection.getURL() + ": " +
                code + " " + connection.getResponseMessage());
        }
    }

    public InputStream getInputStream()
        throws IOException
    {
        return connection.getInputStream();
    }

    public String getResponseHeader(String name)
    {
        return connection.getHeaderField(name);
    }

    public void close()
    {
        connection.disconnect();
    }

    private final HttpURLConnection connection;
}
