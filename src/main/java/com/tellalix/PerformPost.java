/*
 * Tells the server that the response arrived, for reliability mode 1: call() POSTs the body "OK"
 * over HTTPS to the operation URL, with the terminal ID, transaction reference and operation token
 * as headers. It returns true only when the server answers 200 with the body "OK". Client runs it
 * within OperationPostTimeout and throws when it returns false. m_kevlarState tracks progress so a
 * failure maps to a recovery action.
 */
package com.tellalix;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("deprecation")
class PerformPost extends CardEaseCallable<Boolean>
{
	private URL m_url;
	private int m_timeout;
	private String m_operationToken;

	PerformPost(
		URL url,
		int timeout,
		XMLEncoding xmlEncoding,
		RequestInfo requestInfo,
		KevlarState state,
		String operationToken
		)
	{
		super(xmlEncoding, requestInfo);
		// Starts from the state left by the main request, so a failure before sending still
		// reports that state.
		m_kevlarState = state;
		m_operationToken = operationToken;
		m_url = url;
		m_timeout = timeout;
	}

	@Override
	public Boolean call() throws CardEaseXMLCommunicationException
	{
		HttpsURLConnection httpsURLConnection = getHttpsURLConnection(m_url, m_timeout, true);
		try
		{
			httpsURLConnection.setRequestMethod("POST");
		}
		catch (ProtocolException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", e);
		}

		if (null != m_requestInfo.terminalId && m_requestInfo.terminalId.length() > 0)
		{
			httpsURLConnection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
		}

		if (null != m_requestInfo.cardEaseReference && m_requestInfo.cardEaseReference.length() > 0)
		{
			httpsURLConnection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
		}

		if (null != m_operationToken && m_operationToken.length() > 0)
		{
			httpsURLConnection.setRequestProperty("CardEaseV2-OperationToken", m_operationToken);
		}

		// Set before writing, so a failed write or timeout reports that the notification may have
		// reached the server.
		m_kevlarState = KevlarState.ResponseNotificationSent;

		try
		{
			httpsURLConnection.getOutputStream().write("OK".getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to send HTTP request");
		}

		String responseBody;
		InputStream inputStream = null;
		try
		{
			// Anything other than a 200 means the notification was not accepted.
			int responseCode = httpsURLConnection.getResponseCode();
			// For example, a 500 throws here and the body is never read.
			if (responseCode != 200)
			{
				throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
			}

			byte[] receiveBuffer = new byte[1024];
			
			ByteList byteList = new ByteList();
			//get the input stream and read it
			inputStream = httpsURLConnection.getInputStream();
			int bytesRead = 0;
			while((bytesRead = inputStream.read(receiveBuffer, 0, receiveBuffer.length)) > 0)
			{
				byteList.add(receiveBuffer, 0, bytesRead);
			}
			inputStream.close();

			responseBody = new String(byteList.toArray());
		}
		catch (IOException e)
		{
			throw new CardEaseXMLCommunicationException("Unable to read HTTP response", e);
		}
		finally
		{
			if (null != inputStream)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
			httpsURLConnection.disconnect();
		}

		if (responseBody.equals("OK"))
		{
			// Only an exact "OK" reaches Complete; "ok" or "OK\n" returns false and leaves
			// ResponseNotificationSent.
			m_kevlarState = KevlarState.ResponseNotificationComplete;
			return true;
		}

		return false;
	}
}
