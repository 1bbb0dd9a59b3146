/*
 * Sends a bodiless HEAD request through the connection set up by CardEaseCallable and copies two
 * response headers into a new OperationResponse. The terminal id and CardEase reference go out as
 * request headers only when they are non-null and non-empty. A status other than 200, or an I/O
 * failure, ends in CardEaseXMLCommunicationException. The connection is closed on every path.
 * Nothing here changes m_kevlarState, so it keeps the value set by the base class.
 */
package com.tellalix;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Announces an operation to the server with a HEAD request; the server answers with the
 * operation's reference and token in the CardEaseV2-OperationGUID and CardEaseV2-OperationToken
 * headers.
 */
class PerformHead extends CardEaseCallable<OperationResponse>
{
	private URL m_url;
	private int m_timeout;

	PerformHead(URL url, int timeout, RequestInfo requestInfo, XMLEncoding xmlEncoding)
	{
		super(xmlEncoding, requestInfo);
		m_url = url;
		m_timeout = timeout;
	}

	@Override
	public OperationResponse call() throws CardEaseXMLCommunicationException
	{
		// False because a HEAD carries no body, so no output stream or Content-Type is set up.
		HttpsURLConnection connection = getHttpsURLConnection(m_url, m_timeout, false);
		OperationResponse response = new OperationResponse();
		try
		{
			connection.setRequestMethod("HEAD");
			if (null != m_requestInfo.terminalId && m_requestInfo.terminalId.length() > 0)
			{
				connection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
			}
			if (null != m_requestInfo.cardEaseReference && m_requestInfo.cardEaseReference.length() > 0)
			{
				connection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
			{
				// Thrown inside the try but not an IOException, so it passes the catch below
				// unchanged and keeps its status-code message.
				throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
			}
			// getHeaderField returns null for a missing header, so either field can be null even
			// after a 200.
			response.operationGuid = connection.getHeaderField("CardEaseV2-OperationGUID");
			response.operationToken = connection.getHeaderField("CardEaseV2-OperationToken");
		}
		catch (IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to announce operation", e);
		}
		finally
		{
			connection.disconnect();
		}
		return response;
	}
}
