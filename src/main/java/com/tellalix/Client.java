package com.tellalix;

import android.util.Log;

import com.tellalix.internal.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Performs transactions and parses responses.
 *
 * <p>Communicates with the CardEaseV2 WebService using the XML format.</p>
 *
 * <p><strong>Notes</strong></p>

 * <p>A request is validated before it is sent, if this is costly this may
 * be undesirable behaviour. You may write a boolean wrapper that validates
 * the request itself and guarantees that valid data is being sent.</p>
 */
@SuppressWarnings("deprecation")
public class Client
{
	public class ConfigOptions
	{
		public static final String OperationHeadTimeout = "OperationHeadTimeout";
		public static final String OperationPath = "OperationPath";
		public static final String OperationPostTimeout = "OperationPostTimeout";
		public static final String ReliabilityMode = "ReliabilityMode";
		public static final String TransferMode = "TransferMode";
		public static final String TransferModePullIntervalTimeout = "TransferModePullIntervalTimeout";
	}

	private static String SDK_NAME = "CardEaseXMLClient-Android";

	private static String SDK_VERSION = "1.6.0.0";

	/**
	 * Static, so options set through any Client apply to every Client; keys are stored lowercased.
	 */
	static HashMap<String, Object> m_configOptions = new HashMap<String, Object>();

	private java.util.List<ServerURL> m_serverURLs = new java.util.ArrayList<ServerURL>();

	private Request m_request = new Request();

	private Response m_response = null;

	private XMLEncoding m_xmlEncoding = XMLEncoding.UTF_8;

	private KevlarState m_kevlarState = KevlarState.None;

	/**
	 * Set by the processRequest overloads before sending; getRequestInfo reads it to choose
	 * between m_request and parsing the XML string.
	 */
	private Boolean usingClientRequest;

	/**
	 * Get the default SDK name.
	 * @return Gets the SDK name used.
	 */
	public static String getCardEaseXMLSDKName()
	{
		return SDK_NAME;
	}

	/**
	 * Get the default SDK version.
	 * @return Gets the SDK version used.
	 */
	public static String getCardEaseXMLSDKVersion()
	{
		return SDK_VERSION;
	}

	/**
	 * Add a ServerURL to the server URLs that can be tried. ServerURLs are tried in the order that they are added.
	 * @param serverURL The server URL object to add.
	 */
	public void addServerURL(ServerURL serverURL)
	{
		if(null == m_serverURLs)
		{
			m_serverURLs = new java.util.ArrayList<ServerURL>();
		}
		m_serverURLs.add(serverURL);
	}

	/**
	 * Add a ServerURL to the server URLs that can be tried. ServerURLs are tried in the order that they are added.
	 * @param url The full URL of the server.
	 * @param timeout The timeout in milliseconds to use when communicating with this host.
	 * @throws CardEaseXMLCommunicationException
	 */
	public void addServerURL(String url, int timeout) throws CardEaseXMLCommunicationException
	{
		if(null == m_serverURLs)
		{
			m_serverURLs = new java.util.ArrayList<ServerURL>();
		}
		m_serverURLs.add(new ServerURL(url, timeout));
	}

	/**
	 * Add a ServerURL to the server URLs that can be tried. ServerURLs are tried in the order that they are added.
	 * @param serverURL The URL to use.
	 * @param timeout The timeout to use when communicating with this host.
	 * @throws CardEaseXMLCommunicationException
	 */
	public void addServerURL(URL serverURL, int timeout) throws CardEaseXMLCommunicationException
	{
		if (null == m_serverURLs)
		{
			m_serverURLs = new java.util.ArrayList<ServerURL>();
		}
		m_serverURLs.add(new ServerURL(serverURL, timeout));
	}

	/**
	 * In order to perform a transaction you first need to add the URL of the server you are contacting. If you have multiple URLs they will be tried in order.
	 * @return List of server URL objects.
	 */
	public java.util.List<ServerURL> getServerURLs()
	{
		return m_serverURLs;
	}

	/**
	 * Get the request object. This contains the request to perform.
	 * @return The built-up request object.
	 */
	public Request getRequest()
	{
		return m_request;
	}

	/**
	 * Get the response if the transaction was successful.
	 * @return The response from the server if the transaction has completed, or null if either no request has been processed yet or an exception has been thrown.
	 */
	public Response getResponse()
	{
		return m_response;
	}

	/**
	 * Get the XML encoding that is used. Defaults to UTF-8.
	 * @return The encoding to use.
	 */
	public XMLEncoding getXMLEncoding()
	{
		return m_xmlEncoding;
	}

	/**
	 * Perform a payment transaction. V2 protocol.
	 * @param request The request object to process.
	 * @return The response from the server if the transaction was successful.
	 * @throws CardEaseXMLCommunicationException Thrown if an error was encountered communicating with the host. This may mean the transaction was performed
	 * @throws CardEaseXMLRequestException Thrown if the request is invalid.
	 * @throws CardEaseXMLResponseException Thrown if there was an error parsing the response XML.
	 */
	public Response processRequest(Request request) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException
	{
		m_request = request;
		return processRequest();
	}

	/**
	 * Have the client run the request object. V2 protocol.
	 * @return The response from the server if the transaction was successful.
	 * @throws CardEaseXMLCommunicationException Thrown if an error was encountered communicating with the host. This may mean the transaction was performed
	 * @throws CardEaseXMLRequestException Thrown if the request is invalid.
	 * @throws CardEaseXMLResponseException Thrown if there was an error parsing the response XML.
	 */
	public Response processRequest() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException
	{
		// Clear the response.
		m_response = null;
		m_kevlarState = KevlarState.None;

		// Check that this request is valid, if it is valid then it will be sent, if it is an invalid request it will throw a CardEaseXMLRequestException and halt the request.
		if (null == m_request)
		{
			throw new CardEaseXMLRequestException("No request to process");
		}
		// Validation also runs again inside getRequestAsString for each server tried.
		m_request.validate();

		// Now try sending the request to the servers until one succeeds.
		CardEaseXMLCommunicationException ex = null;

		if (null == m_serverURLs || m_serverURLs.size() == 0)
		{
			throw new CardEaseXMLCommunicationException("No servers to contact");
		}

		usingClientRequest = true;
		// Servers are tried in list order and null entries are skipped. Only a communication
		// failure moves on to the next server; request and response exceptions propagate at once.
		// After all servers fail, the last communication failure is thrown.
		for (final ServerURL url : m_serverURLs)
		{
			if (null == url)
			{
				continue;
			}

			try
			{
				// Send the request and get the response.
				m_response = getResponse(url, getRequestAsString());

				// If the transaction was a success then the request was complete.
				return m_response;
			}
			catch(CardEaseXMLCommunicationException e)
			{
				// There was problem in connecting to this URL, try the next one.
				ex = e;
			}
		}

		// If we didn't get the transaction performed after processing then there was a problem.
		if (null != ex)
		{
			throw ex;
		}

		// Reached only when every entry was null, so the result is null.
		return m_response;
	}

	/**
	 * Carry out the request using the given request XML and the set connection
	 * details.
	 * @param request The XML to be sent.
	 * @return The response from the server.
	 * @throws CardEaseXMLCommunicationException Thrown if an error occurs
	 * encountered while communicating with the host.
	 * @throws CardEaseXMLRequestException
	 * @throws CardEaseXMLResponseException
	 */
	public Response processRequest(String request) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException
	{
		m_response = null;
		// Each processing call resets the state before sending.
		m_kevlarState = KevlarState.None;

		if (null == request)
		{
			throw new CardEaseXMLRequestException("No request to process");
		}

		// We will not set a request object, if one was previously set
		// outside of the processRequest call the request object will not be
		// applied.

		// Now try sending the request to the servers until one succeeds.
		CardEaseXMLCommunicationException ex = null;

		if (null == m_serverURLs || m_serverURLs.size() == 0)
		{
			throw new CardEaseXMLCommunicationException("No servers to contact");
		}

		// Header information is parsed from the XML string below, not taken from m_request.
		usingClientRequest = false;
		for (final ServerURL url : m_serverURLs)
		{
			if (null == url)
			{
				continue;
			}

			try
			{
				// Send the request and get the response.
				m_response = getResponse(url, request);

				// If the transaction was a success then the request was complete.
				return m_response;
			}
			catch (CardEaseXMLCommunicationException e)
			{
				// There was problem in connecting to this URL, try the next one.
				ex = e;
			}
		}

		// If we didn't get the transaction performed after processing then there was a problem.
		if (null != ex)
		{
			throw ex;
		}

		return m_response;
	}

	private Response getResponse(ServerURL serverURL, String request) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException
	{
		// collect the request header information
		RequestInfo requestInfo = getRequestInfo(request);
		// Config values are cast to Integer, so setConfigOption must be given Integer values for
		// these keys; any other type throws ClassCastException here.
		int reliabilityMode = (Integer)getConfigOption(ConfigOptions.ReliabilityMode, 0);

		String operationGuid = null;
		String operationToken = null;
		OperationResponse headResponse = null;

		// reliability mode 1 announces the operation to the server first
		if (reliabilityMode == 1
			&& isKevlarMessageType(requestInfo.requestType))
		{
			PerformHead head = new PerformHead(
				getOperationUrl(serverURL.getURL()),
				(Integer)getConfigOption(ConfigOptions.OperationHeadTimeout, 10 * 1000),
				requestInfo,
				m_xmlEncoding
				);
			// The head response supplies the guid and token; the token goes to both PerformRequest
			// and PerformPost. Default timeout is 10 * 1000 = 10,000 ms.
			headResponse = getResponse(head, (Integer)getConfigOption(ConfigOptions.OperationHeadTimeout, 10 * 1000), requestInfo.requestType, null, OperationResponse.class);

			operationGuid = headResponse.operationGuid;
			operationToken = headResponse.operationToken;
		}

		// generate the request Task
		PerformRequest performRequest = new PerformRequest(
			serverURL,
			request,
			m_xmlEncoding,
			(Integer)getConfigOption(ConfigOptions.ReliabilityMode, 0),
			(Integer)getConfigOption(ConfigOptions.TransferMode, 0),
			m_kevlarState,
			requestInfo,
			operationToken,
			getOperationUrl(serverURL.getURL()),
			(Integer)getConfigOption(ConfigOptions.TransferModePullIntervalTimeout, 5 * 1000)
			);

		// Uses the per-server timeout; the guid is attached to any exception so the caller can
		// recover the operation.
		m_response = getResponse(performRequest, serverURL.getTimeout(), requestInfo.requestType, (headResponse != null) ? headResponse.operationGuid : operationGuid, Response.class);

		// notify for Kevlar
		if (reliabilityMode == 1
			&& isKevlarMessageType(requestInfo.requestType))
		{
			// The notification needs a head response with a non-empty token and guid; otherwise
			// this throws with a recovery action built from the current response and state.
			if (headResponse == null 
				|| operationToken == null || operationToken.length() == 0 
				|| headResponse.operationGuid == null || headResponse.operationGuid.length() == 0)
			{
				throw new CardEaseXMLCommunicationException("Unable to notify server of response", headResponse.operationGuid, RecoveryAction.getRecoveryAction(requestInfo.requestType, m_response, m_kevlarState));
			}

			PerformPost post = new PerformPost(
				getOperationUrl(serverURL.getURL()),
				(Integer)getConfigOption(ConfigOptions.OperationPostTimeout, 10 * 1000),
				m_xmlEncoding,
				requestInfo,
				m_kevlarState,
				operationToken
				);

				Boolean resp = null;

			resp = getResponse(post, (Integer)getConfigOption(ConfigOptions.OperationPostTimeout, 10 * 1000), requestInfo.requestType, headResponse.operationGuid, Boolean.class);

			// False means the server answered 200 but the body was not exactly "OK".
			if (!resp)
			{
				throw new CardEaseXMLCommunicationException("Server rejected notification", headResponse.operationGuid, RecoveryAction.getRecoveryAction(requestInfo.requestType, m_response, m_kevlarState));
			}
		}

		return m_response;
	}

	/**
	 * Runs the callable on a new single-thread executor and waits at most timeout milliseconds. On
	 * timeout, interruption or failure the task is cancelled and the recovery action uses the
	 * callable's state at that moment, which shows how far it got. m_kevlarState is updated only
	 * when a result arrives.
	 */
	private <V, T extends CardEaseCallable<V>> V getResponse(T callable, int timeout, RequestType requestType, String operationGuid, Class<V> returnType) throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException
	{
		V ret = null;
		ExecutorService requestThread = Executors.newSingleThreadExecutor();

		Future<V> futureResponse = requestThread.submit(callable);
		try
		{
			ret = futureResponse.get(timeout, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException e)
		{
			futureResponse.cancel(true);
			throw new CardEaseXMLCommunicationException("Unable to send request", operationGuid, RecoveryAction.getRecoveryAction(requestType, m_response, callable.getKevlarState()));
		}
		catch (InterruptedException e)
		{
			futureResponse.cancel(true);
			throw new CardEaseXMLCommunicationException("Unable to send request", operationGuid, RecoveryAction.getRecoveryAction(requestType, m_response, callable.getKevlarState()));
		}
		catch (ExecutionException e)
		{
			futureResponse.cancel(true);

			if (e.getCause() != null)
			{
				if (e.getCause() instanceof CardEaseXMLCommunicationException)
				{
					// A communication cause keeps its message and gains the guid and recovery
					// action; request and response causes are rethrown as they are; any other
					// cause becomes a communication exception below.
					throw new CardEaseXMLCommunicationException(e.getCause().getMessage(), operationGuid, RecoveryAction.getRecoveryAction(requestType, m_response, callable.getKevlarState()));
				}
				else if (e.getCause() instanceof CardEaseXMLRequestException)
				{
					throw (CardEaseXMLRequestException)e.getCause();
				}
				else if (e.getCause() instanceof CardEaseXMLResponseException)
				{
					throw (CardEaseXMLResponseException)e.getCause();
				}
			}

			// throw a CardEaseXMLCommunicationException if we don't know what to do with the exception
			throw new CardEaseXMLCommunicationException("Unable to send request", operationGuid, RecoveryAction.getRecoveryAction(requestType, m_response, callable.getKevlarState()));
		}
		finally
		{
			requestThread.shutdownNow();
		}

		// Carries the callable's final state forward so the next callable, the notification post,
		// starts from it.
		m_kevlarState = callable.getKevlarState();

		return returnType.cast(ret);
	}

	static URL getOperationUrl(URL request)
	{
		try
		{
			return new URL(request.getProtocol(),
						   request.getHost(),
						   request.getPort(),
						   (String)getConfigOption(ConfigOptions.OperationPath, "/operation.cex"));
		}
		catch (MalformedURLException ex)
		{
			// Callers receive null when the URL cannot be built.
			return null;
		}
	}

	RequestInfo getRequestInfo(String requestData) throws CardEaseXMLCommunicationException
	{
		RequestInfo requestInfo = new RequestInfo();
		if (usingClientRequest)
		{
			requestInfo.terminalId = m_request.getTerminalID();
			requestInfo.cardEaseReference = m_request.getCardEaseReference();
			requestInfo.requestType = m_request.getRequestType();
		}
		else if(null != requestData)
		{
			// Follows m_xmlEncoding so the bytes match the encoding the string is read in; any
			// other value falls back to UTF-8.
			String encodingString = "UTF-8";
			if(m_xmlEncoding == XMLEncoding.UTF_8)
				encodingString = "UTF-8";
			else if(m_xmlEncoding == XMLEncoding.UTF_16)
				encodingString = "UTF-16";
			else if(m_xmlEncoding == XMLEncoding.US_ASCII)
				encodingString = "US-ASCII";

			//convert string request to a byte stream since Document.parse requires it
			ByteArrayInputStream inputStream;
			try
			{
				inputStream = new ByteArrayInputStream(requestData.getBytes(encodingString));
			}
			catch ( IOException e)
			{
				throw new CardEaseXMLCommunicationException("Unable to send request", e);
			}

			Document doc;
			try
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// refuse DOCTYPE declarations where the parser supports it
				try
				{
					// Parsers that lack this feature throw ParserConfigurationException, which is
					// ignored so parsing still goes ahead.
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException e)
				{
					// feature not supported by this parser
				}
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				//parse the document contents
				doc =  dBuilder.parse(inputStream);

				NodeList nodeList;
				Node node;
				NodeList nodeList2;
				Node node2;

				// dig out CardEaseReference
				nodeList = doc.getElementsByTagName("CardEaseReference");
				if(null != nodeList && nodeList.getLength() > 0)
				{
					node = nodeList.item(0);
					nodeList2 = node.getChildNodes();
					if(null != nodeList2 && nodeList2.getLength() > 0)
					{
						node2 = nodeList2.item(0);
						requestInfo.cardEaseReference = node2.getNodeValue();
					}
				}

				// dig out terminalId
				nodeList = doc.getElementsByTagName("TerminalID");
				if(null != nodeList && nodeList.getLength() > 0)
				{
					node = nodeList.item(0);
					nodeList2 = node.getChildNodes();
					if(null != nodeList2 && nodeList2.getLength() > 0)
					{
						node2 = nodeList2.item(0);
						requestInfo.terminalId = node2.getNodeValue();
					}
				}

				// dig out messageType
				nodeList = doc.getElementsByTagName("MessageType");
				if(null != nodeList && nodeList.getLength() > 0)
				{
					node = nodeList.item(0);
					nodeList2 = node.getChildNodes();
					if(null != nodeList2 & nodeList2.getLength() > 0)
					{
						node2 = nodeList2.item(0);
						// valueOf needs the exact enum constant name; an unknown name throws
						// IllegalArgumentException, caught below, leaving requestType null.
						requestInfo.requestType = RequestType.valueOf(node2.getNodeValue());
					}
				}
			}
			catch (Exception e)
			{
				// Any parse failure is only logged; fields not yet read stay null and the partly
				// filled info is returned.
				Log.d("CardEaseXMLClient", "Failed to retrieve CardEaseV2 request header information");
			}
		}

		return requestInfo;
	}

	public void setServerURLs(java.util.List<ServerURL> serverURLs)
	{
		m_serverURLs = serverURLs;
	}
	public void setRequest(Request request)
	{
		m_request = request;
	}
	public String getRequestAsString() throws CardEaseXMLRequestException
	{
		if (null == m_request)
		{
			throw new CardEaseXMLRequestException("No request to process");
		}
		m_request.validate();

		StringWriter stringWriter = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(stringWriter, m_xmlEncoding);
		m_request.generateRequestXml(xmlWriter);

		return stringWriter.toString();
	}

	public void setXMLEncoding(XMLEncoding encoding)
	{
		m_xmlEncoding = encoding;
	}

	/**
	 * Adds the config option to a static set of config options shared by all Client objects. Keys are case-insensitive; a null value removes the option.
	 * @param key The key to set to the config option
	 * @param value The value of the key to set
	 */
	public static void setConfigOption (String key, Object value)
	{
		if (null != key)
		{
			// Keys are lowercased on write and read, making them case-insensitive. A null key is
			// stored as is, but getConfigOption returns the default for null, so that value cannot
			// be read back.
			key = key.toLowerCase();
		}

		if (null == value)
		{
			m_configOptions.remove(key);
		}
		else
		{
			m_configOptions.put(key, value);
		}
	}

	static Object getConfigOption(String key, Object defaultValue)
	{
		if (null == key)
		{
			return defaultValue;
		}

		key = key.toLowerCase();

		if (m_configOptions.containsKey(key))
		{
			return m_configOptions.get(key);
		}

		return defaultValue;
	}

	public Object getConfigOption(String key)
	{
		return getConfigOption(key, null);
	}

	static Boolean isKevlarMessageType(RequestType messageType)
	{
		if (null == messageType)
		{
			// A null type, as left by a failed parse, is treated as needing the head and post
			// steps in reliability mode 1.
			return true;
		}

		switch (messageType)
		{
		case Auth:
		case Conf:
		case DeferredAuth:
		case Offline:
		case PartialConfirm:
		case PreAuth:
		case Recurring:
		case Refund:
		case Update:
		case VoiceReferralNotification:
		case Void:
			return true;
			default:
				return false;
		}
	}
}
