/*
 * Wraps the platform's default HTTPS socket factory. Cipher suite queries pass straight through to
 * it. Each of the five createSocket forms builds its socket with the delegate and passes it to
 * enableTLS before returning it. enableTLS only ever adds TLSv1.2 and TLSv1.3, and only where the
 * socket reports them as supported.
 */
package com.tellalix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default socket factory with every current TLS version (1.2, 1.3) that the socket supports
 * enabled, including on platforms that leave them off by default.
 */
public class TLSSocketFactory extends SSLSocketFactory
{
	private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.2", "TLSv1.3");

	private final SSLSocketFactory m_delegate;

	public TLSSocketFactory()
	{
		// Read once here, so a default factory set on HttpsURLConnection later does not reach an
		// existing instance.
		m_delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return m_delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return m_delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return enableTLS(m_delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return enableTLS(m_delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTLS(m_delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTLS(m_delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTLS(m_delegate.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTLS(Socket socket)
	{
		// A socket that is not an SSLSocket is returned unchanged.
		if (socket instanceof SSLSocket)
		{
			SSLSocket sslSocket = (SSLSocket) socket;
			// Starts from the protocols already enabled, so none is switched off. For example,
			// enabled [TLSv1.2] with supported [TLSv1.1, TLSv1.2, TLSv1.3] gives [TLSv1.2,
			// TLSv1.3].
			List<String> enabled = new ArrayList<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
			for (String protocol : sslSocket.getSupportedProtocols())
			{
				// The contains test on enabled keeps a protocol that is already on from being
				// listed twice.
				if (PROTOCOLS.contains(protocol) && !enabled.contains(protocol))
				{
					enabled.add(protocol);
				}
			}
			sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
		}
		return socket;
	}
}
