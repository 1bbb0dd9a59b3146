package com.tellalix.internal;

/**
 * A growing list of bytes, used to collect a reply body of unknown length.
 */
public class ByteList
{
	private byte[] m_bytes = new byte[1024];
	private int m_count = 0;

	public void add(byte[] buffer, int offset, int length)
	{
		if (m_count + length > m_bytes.length)
		{
			m_bytes = java.util.Arrays.copyOf(m_bytes, Math.max(m_bytes.length * 2, m_count + length));
		}
		System.arraycopy(buffer, offset, m_bytes, m_count, length);
		m_count += length;
	}

	public byte[] toArray()
	{
		return java.util.Arrays.copyOf(m_bytes, m_count);
	}
}
