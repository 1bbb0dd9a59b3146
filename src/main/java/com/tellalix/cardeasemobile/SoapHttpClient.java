package com.tellalix.cardeasemobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Manages execution of HTTP requests to the web service using the Android HTTP libraries
 */
class SoapHttpClient
{
	//region Constants (private)
	private static final boolean DEBUG_ENABLED = false;
	/**
	 * Up to 10 s to connect and 45 s waiting for data on the socket. Since post blocks and one
	 * sendRequest can make three posts, a caller can block for several minutes in the worst case.
	 */
	private static final int CONNECTION_TIMEOUT_MS = 10000;
	private static final int SOCKET_TIMEOUT_MS = 45000;
	//endregion

	//region Fields (private)
	private String username;
	private String password;
	private String endpointUrl;
	private DefaultHttpClient httpClient;
	//endregion

	//region Constructor (package-local)
	/**
	 * Set-up the SoapHttpClient with the endpoint and credentials; the HTTP client itself
	 * is only created on first use.
	 */
	SoapHttpClient(String endpointUrl, String username, String password) {
		this.endpointUrl = endpointUrl;
		this.username = username;
		this.password = password;
	}
	//endregion

	//region Methods (internal)
	/**
	 * Simple getter
	 */
	boolean isConnected()
	{
		// "Connected" only means a client object exists. No network check is made.
		return httpClient != null;
	}

	/**
	 * Resets the HTTP client so that session and cookie will have to be renewed
	 */
	void resetClient()
	{
		//Destroy the existing http client if it exists
		if (isConnected())
		{
			httpClient.getCookieStore().clear();
			httpClient.getConnectionManager().shutdown();
			// With the reference dropped, getHttpClient builds a fresh client with an empty cookie
			// store on the next post.
			httpClient = null;
		}
	}

	/**
	 * Get the HttpClient, creating it with the timeouts and credentials if it doesn't exist yet
	 *
	 * @return The HttpClient
	 */
	private DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			//Create with default values
			BasicHttpParams connParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(connParams, CONNECTION_TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(connParams, SOCKET_TIMEOUT_MS);

			//Set up username and password for request
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			// ANY_HOST with port -1 offers these credentials to any host and port the client
			// contacts.
			AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1);
			credProvider.setCredentials(authScope, new UsernamePasswordCredentials(username, password));

			//Supply HTTP Protocol information
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			// The thread-safe manager lets the single shared client run requests from more than
			// one thread.
			ThreadSafeClientConnManager connMgr = new ThreadSafeClientConnManager(connParams, supportedSchemes);

			//Create an HttpClient with the ThreadSafeClientConnManager.
			//The manager's HTTP parameters are used as our defaults.
			httpClient = new DefaultHttpClient(connMgr, connParams);
			httpClient.setCredentialsProvider(credProvider);
		}
		return httpClient;
	}

	/**
	 * Execute a blocking HTTP POST request to the web service and pass the result to the callback
	 *
	 * @param request
	 * 		  The SOAP request to be sent to the web service
	 * @param responseCallback
	 * 		  The SoapHttpClient will call the response callback once the POST request has finished
	 */
	void post(String request, ResponseCallback responseCallback) {
		//Creating the entity
		StringEntity entity;
		try {
			// The body is encoded as UTF-8. The setContentType call below replaces the content
			// type set by this constructor, so the header carries no charset parameter.
			entity = new StringEntity(request, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
			responseCallback.onResponse(null, CardEaseMobileErrorCode.SOAPErrorCode.SOAPError);
			return;
		}
		entity.setContentType("text/xml");

		//Creating the HTTP POST Request
		HttpPost httpPost = new HttpPost(endpointUrl);
		httpPost.setEntity(entity);

		//Execute request
		HttpResponse httpResponse;
		try {
			DefaultHttpClient client = getHttpClient();
			httpResponse = client.execute(httpPost);
		} catch (ClientProtocolException e) {
			responseCallback.onResponse(null, CardEaseMobileErrorCode.ConnectionErrorCode.UnableToSpecifyCommunicationProtocol);
			return;
		} catch (IOException e) {
			responseCallback.onResponse(null, CardEaseMobileErrorCode.ConnectionErrorCode.UnableToSendRequest);
			return;
		}

		//Report an error unless the request was successful
		if (httpResponse.getStatusLine().getStatusCode() != 200) {
			try {
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
			} catch (IOException e) {
			}
			responseCallback.onResponse(null, CardEaseMobileErrorCode.ConnectionErrorCode.UnsuccessfulHttpRequest);
		} else {
			//Convert the response to a plain text XML string
			InputStream inStream;
			try {
				inStream = httpResponse.getEntity().getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				responseCallback.onResponse(null, CardEaseMobileErrorCode.SOAPErrorCode.SOAPError);
				return;
			} catch (IOException e) {
				responseCallback.onResponse(null, CardEaseMobileErrorCode.ConnectionErrorCode.UnableToSendRequest);
				return;
			}
			StringBuilder responseBuilder = new StringBuilder();
			try {
			    BufferedReader reader;
			    try {
			        reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
			    } catch (UnsupportedEncodingException e) {
			        e.printStackTrace();
			        responseCallback.onResponse(null, CardEaseMobileErrorCode.SOAPErrorCode.SOAPError);
			        return;
			    }
			    String line;
			    try {
			        while ((line = reader.readLine()) != null) {
			        	// readLine strips line breaks, so the lines are joined with no separator.
			        	responseBuilder.append(line);
			        }
			    } catch (IOException e) {
			            responseCallback.onResponse(null, CardEaseMobileErrorCode.ConnectionErrorCode.UnableToReadResponse);
			            return;
			    } 
			} finally {  
		        // Runs on every path after the stream was obtained, including the early returns
		        // above. A close failure is ignored.
		        try {
					inStream.close();
				} catch (IOException e) { 
				}
		    }

			//Process the callback
			responseCallback.onResponse(responseBuilder.toString(), null);
		}
	}
	//endregion

	//region Interface
	/**
	 * Get the HTTP response as a plain text XML string, plus an error code if one of the steps
	 * failed
	 */
	interface ResponseCallback
	{
		/**
		 * Each call has either a response and a null error, or a null response and an error. It
		 * runs on the thread that called post.
		 */
		public void onResponse(String response, CardEaseMobileErrorCode error);
	}
	//endregion
}
