package com.tellalix;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A server to send requests to, with the time allowed for each exchange.
 */
public class ServerURL
{
	private final URL m_url;
	private final int m_timeout;

	/**
	 * @param url The full URL, e.g. https://host/path.
	 * @param timeout The timeout in milliseconds.
	 */
	public ServerURL(String url, int timeout) throws CardEaseXMLCommunicationException
	{
		try
		{
			m_url = new URL(url);
		}
		catch (MalformedURLException e)
		{
			throw new CardEaseXMLCommunicationException("Invalid server URL", e);
		}
		m_timeout = timeout;
	}

	public ServerURL(URL url, int timeout) throws CardEaseXMLCommunicationException
	{
		if (null == url)
		{
			throw new CardEaseXMLCommunicationException("Invalid server URL");
		}
		m_url = url;
		m_timeout = timeout;
	}

	public URL getURL()
	{
		return m_url;
	}

	/**
	 * @return The timeout in milliseconds.
	 */
	public int getTimeout()
	{
		return m_timeout;
	}
}
