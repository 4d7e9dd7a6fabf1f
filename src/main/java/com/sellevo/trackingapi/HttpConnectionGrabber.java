package com.sellevo.trackingapi;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections that the carriers and the app read their pages from.
 * Every method returns a connection that is ready to read, or null when the
 * site could not be contacted or did not answer with status 200.
 */
public class HttpConnectionGrabber
{
	public static HttpURLConnection getConnection(String url)
	{
		return getConnection(url, null, null);
	}
	
	public static HttpURLConnection getConnection(String url, String postData)
	{
		return getConnection(url, postData, null);
	}
	
	/**
	 * @param url The page to open
	 * @param postData Form encoded data to POST, or null to GET the page
	 * @param userAgent The user agent to send, or null for the default one
	 */
	public static HttpURLConnection getConnection(String url, String postData, String userAgent)
	{
		try
		{
			// openConnection does not connect yet. The user agent and the POST settings must be
			// set before getOutputStream or getResponseCode opens the connection.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (userAgent != null)
				connection.setRequestProperty("User-Agent", userAgent);
			if (postData != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Getting the output stream sends the request, so request properties can no longer
				// be changed after this line.
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
				writer.write(postData);
				writer.close();
			}
			// Any status other than 200 gives null, even another 2xx. The caller never sees an
			// error page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				connection.disconnect();
				return null;
			}
			return connection;
		}
		catch (IOException e)
		{
			// A malformed URL is also an IOException (MalformedURLException), so it gives null as
			// well.
			return null;
		}
	}
}
