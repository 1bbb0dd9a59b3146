package com.tellalix;

import android.util.Log;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Wrapper class to perform the sending of a request to the server
 */
class PerformRequest extends CardEaseCallable{
	
	/**
	 * XML request to send
	 */
	private String xmlRequest;
	
	/**
	 * Server URL information
	 */
	private ServerURL url;
	
	private Integer reliabilityMode = 0;
	private Integer transferMode = 0;
	
	
	/**
	 * Constructor
	 * @param url server URL info e.g. address, port etc
	 * @param xmlRequest XML request to send to the server
	 * @param xmlEncoding format to use when transmitting the XML request
	 */
	PerformRequest(ServerURL url, String xmlRequest, XMLEncoding xmlEncoding,Integer reliabilityMode,Integer transferMode, KevlarState m_kevlarState, RequestInfo requestInfo, String operationToken, URL pullUrl, int pullIntervalTimeout)
	{
		super(xmlEncoding, requestInfo);
    this.url = url;
		this.xmlRequest = xmlRequest;
		this.reliabilityMode = reliabilityMode;
		this.m_kevlarState = m_kevlarState; 
		this.operationToken = operationToken;
		this.transferMode = transferMode;
		this.pullIntervalTimeout = pullIntervalTimeout;
		this.pullUrl = pullUrl;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Response call() 
			throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException
	{
	  // A null request is rejected before any connection is opened, so no state changes and
	  // nothing is sent.
	  if (xmlRequest == null)
	  {
	    throw new CardEaseXMLRequestException();
	  }
	  
    // Open connection with the specified timeout
    HttpsURLConnection urlConnection = getUrlConnection(url.getURL(), url.getTimeout(), true);
    	
    // Specify that we are sending a POST request, see the Javadoc for
  	// HttpURLConnection.setRequestMethod as to the allowable request 
  	// methods.
    try
    {
  	  urlConnection.setRequestMethod("POST");
    }
  	catch (ProtocolException e)
  	{
  		throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", e);
  	}
	      	      
  	// Specify the format we will use to encode the XML content before 
  	// transmission (as well as for decoding the XML response) 
  	String encoding = "UTF-8";
  	// Any other encoding value falls back to UTF-8.
  	if (m_xmlEncoding == XMLEncoding.UTF_8)
  		encoding = "UTF-8";
  	else if (m_xmlEncoding == XMLEncoding.UTF_16)
  		encoding = "UTF-16";
  	else if (m_xmlEncoding == XMLEncoding.US_ASCII)
  		encoding = "US-ASCII";
  	  	
  	// Be sure to set the state before the request is sent as IP communication may have occurred before the possible exception
  	if(reliabilityMode == 1)
  	{
    	// Only Kevlar message types have their delivery state tracked.
    	if(Client.isKevlarMessageType(m_requestInfo.requestType))
    	{
    		m_kevlarState = KevlarState.TransactionRequestSent;
    	}
  	}
  	String responseString = "";
  	// Polled transfer applies only when both modes are 1 and the message is a Kevlar type; every
  	// other request takes the single POST path below.
  	if(reliabilityMode == 1 && transferMode == 1 && Client.isKevlarMessageType(m_requestInfo.requestType))
	{
  		try
  		{
  			// The POST waits at most one pull interval for its answer; a slower reply is then
  			// fetched by polling pullUrl.
  			urlConnection.setReadTimeout(pullIntervalTimeout); 
  			int contentLen = -1;
  			InputStream input = null;
			int responseCode = -1;
			try {
			    OutputStream out = urlConnection.getOutputStream();
			    if (xmlRequest == null)
			    {
			      throw new CardEaseXMLRequestException();
			    }
			    out.write(xmlRequest.getBytes(encoding));
			    
			    //check the response code
			    input = urlConnection.getInputStream();
				responseCode = urlConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK)
				{
					throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
				}
			}
			catch(Exception ioe)
			{
				if(input != null)
				{
					Log.d("CardEaseXML", "Exception on post: " + responseCode + ", " + input.available());
				}
				else
				{
					Log.d("CardEaseXML", "Exception on post: " + responseCode);
				}
			}
			
			// Overall deadline for polling, e.g. a 30000 ms timeout gives up 30 s after the POST.
			long giveupTime = System.currentTimeMillis()+url.getTimeout();
			
			Exception needWakeUp = null;
			// Starting at 0 means the first pull does not wait.
			long prevPull = 0;

			if(urlConnection != null)
			{
				// If the POST already returned content, the loop is skipped and that stream is
				// read.
				contentLen = urlConnection.getContentLength();
			}
			
			// Poll for the response until it has content or the overall timeout expires
			while (System.currentTimeMillis() < giveupTime && contentLen <1)
			{
				if (System.currentTimeMillis() < (prevPull + this.pullIntervalTimeout))
				{
					// less than the wait interval has passed since last pull
					try
					{
						// Keeps pulls at least one interval apart, e.g. interval 5000 ms, last
						// pull 1200 ms ago: sleep 3800 ms.
						Thread.sleep((prevPull + this.pullIntervalTimeout) - System.currentTimeMillis());
					} 
					catch (InterruptedException e) 
					{
						Thread.currentThread().interrupt();
						throw new CardEaseXMLCommunicationException("Unable to read HTTP response", e);
					}
			 	}
				needWakeUp = null;
				try
				{
					// Each pull opens a fresh connection, using the pull interval as its timeout
					// and carrying the same headers.
					urlConnection = getUrlConnection(pullUrl, pullIntervalTimeout, false);
					urlConnection.setRequestMethod("GET");
					responseCode = urlConnection.getResponseCode();
					
					input = urlConnection.getInputStream();
					if(input != null)
					{
						contentLen = urlConnection.getContentLength();
					}
							
					// Only an empty successful answer means the response is not ready yet
					if(responseCode != HttpURLConnection.HTTP_OK || input == null || contentLen > 0)
					{  
						// Leaving the loop here keeps input open so the response can be read
						// below.
						break;
					}
			
				}
				catch(Exception e)
				{
					// Only the failure of the last attempt survives, because the next attempt
					// clears it.
					needWakeUp = e;
					try
					{
						Thread.sleep(10);
					}
					catch (InterruptedException e3)
					{
						Log.d("CardEaseXML", "Interrupted when waiting to resending GET");
						//Ignore
					}
				}
				finally
				{
					prevPull = System.currentTimeMillis();
					// Only a pull with no content is closed; one with content stays open for
					// reading.
					if(contentLen <1)
					{
						if(input != null)
		         	    {
		         	    	input.close();
		         	    }
						urlConnection.disconnect();
					}
				}
			}

			// Fails when the last pull threw or when the deadline passed without any content.
			if(needWakeUp != null  || contentLen < 1)
			{
				throw new CardEaseXMLCommunicationException("Unable to read HTTP response", needWakeUp);
			}

			responseString = getResponse(input);
			urlConnection.disconnect();
  		}
  		catch (IOException e)
  		{
  			throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", e);
  		}
	}
  	else
	{
	  	try 
	  	{
		    OutputStream out = urlConnection.getOutputStream();
		    if (xmlRequest == null)
		    {
		      throw new CardEaseXMLRequestException();
		    }
		    out.write(xmlRequest.getBytes(encoding));
	    }
	    catch (UnknownHostException e)
	    {
	    	// Only in reliability mode 1 is the underlying cause kept.
	    	if(reliabilityMode == 1)
	    		throw new CardEaseXMLCommunicationException("Unable to send request", e);
	    	else
	    		throw new CardEaseXMLCommunicationException("Unable to connect to host");
	    }
	    catch (IOException e)
	    {
	      	throw new CardEaseXMLCommunicationException("Unable to send request", e);
	    }
		    	  
	    // Check to see if we got a valid response or not
	    try
	  	{
	  		int responseCode = urlConnection.getResponseCode();
	  		if (responseCode != HttpURLConnection.HTTP_OK)
	  		{
	  			throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
	  		}
	  	}
	  	catch (IOException e)
	  	{
	  		throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", e);
	    }
	  
	    // Get the response...
	    try 
	    {
			responseString = getResponse(urlConnection.getInputStream());
			urlConnection.disconnect();
	    }
	    catch (IOException e)
	    {
	      	throw new CardEaseXMLCommunicationException("Unable to read HTTP response", e);
	    }
	}
    
    // At this point if responseString is null or empty then an HTTP error has occurred...
    if ((responseString == null) || (responseString.length() == 0))
  	{
  		throw new CardEaseXMLCommunicationException("Unable to retrieve server response");
  	}
	// Parse the response
  	Response response;
	try
	{
		response = new Response();
		response.parseResponseXML(responseString.toString());
	}
	catch (CardEaseXMLResponseException x)
	{
		throw x;
	}
    	
    // Record that the response has been received
  	if(reliabilityMode == 1 && Client.isKevlarMessageType(m_requestInfo.requestType))
  	{
      	// Reached only after a successful parse; a parse failure leaves the state at
      	// TransactionRequestSent.
      	m_kevlarState = KevlarState.TranasctionResponseReceived;
  	}
    	
    return response;
	}

	/**
	 * read the stream and return it as a String
	 * @return XML
	 */
	private String getResponse(InputStream response) 	
		throws CardEaseXMLCommunicationException, IOException
	{ 	
		// Reads in 1 KB chunks until read returns 0 or -1, then closes the stream.
		byte[] buffer = new byte[1024];
		ByteList bytes = new ByteList();
		int read;
        while ((read = response.read(buffer, 0, buffer.length)) > 0)
        {
        	bytes.add(buffer, 0, read);
        }
        response.close();
    
	return new String(bytes.toArray(), getCharsetName());
	}
	
  /**
   * Opens a connection and adds the CardEase headers; null or empty values are not sent.
   */
  private HttpsURLConnection getUrlConnection(URL url, int timeout, Boolean initial) 
  	throws CardEaseXMLCommunicationException
  {
    HttpsURLConnection urlConnection = getHttpsURLConnection(url, timeout, initial);

    if (m_requestInfo != null)
    {
    	if (m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0)
    	{
    		urlConnection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
    	}
    	if (m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0)
    	{
    		urlConnection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
    	}
    }
    if(operationToken != null && operationToken.length() > 0)
    {
    	urlConnection.setRequestProperty("CardEaseV2-OperationToken", operationToken);
    }
    if(reliabilityMode == 1 && transferMode == 1)
    {
    	// Tells the server to use polled transfer and how long each pull may wait.
    	urlConnection.setRequestProperty("CardEaseV2-TransferMode", "polled");
    	urlConnection.setRequestProperty("CardEaseV2-TransferModePullIntervalTimeout", Integer.toString(pullIntervalTimeout));
    	urlConnection.setReadTimeout(pullIntervalTimeout);
    }
    return urlConnection;
  }

private int pullIntervalTimeout;

private String operationToken;

private URL pullUrl;
}
