package com.tellalix;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * One step of an exchange with the server, run by the Client on a thread of its own. The state
 * tells the Client how far the step got when it failed or timed out.
 */
abstract class CardEaseCallable<V> implements Callable<V>
{
	protected XMLEncoding m_xmlEncoding;
	protected RequestInfo m_requestInfo;
	protected KevlarState m_kevlarState = KevlarState.None;

	CardEaseCallable(XMLEncoding xmlEncoding, RequestInfo requestInfo)
	{
		m_xmlEncoding = xmlEncoding;
		m_requestInfo = requestInfo;
	}

	KevlarState getKevlarState()
	{
		return m_kevlarState;
	}

	/**
	 * Opens an HTTPS connection with the given timeout for connecting and reading.
	 * @param initial True for a step that sends a body.
	 */
	protected HttpsURLConnection getHttpsURLConnection(URL url, int timeout, boolean initial) throws CardEaseXMLCommunicationException
	{
		HttpsURLConnection connection;
		try
		{
			connection = (HttpsURLConnection) url.openConnection();
		}
		catch (IOException | ClassCastException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to open URL", e);
		}
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setUseCaches(false);
		if (initial)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=" + getCharsetName());
		}
		return connection;
	}

	/**
	 * The charset the XML is sent and read in: UTF-8 when no encoding is set.
	 */
	String getCharsetName()
	{
		return (m_xmlEncoding == null ? XMLEncoding.UTF_8 : m_xmlEncoding).getCharsetName();
	}
}
