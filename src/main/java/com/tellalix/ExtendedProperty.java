package com.tellalix;

/**
 * A name/value pair sent with a request or returned with a reply.
 */
public class ExtendedProperty implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_name;
	private final String m_value;

	public ExtendedProperty(String name, String value)
	{
		m_name = name;
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	public String getValue()
	{
		return m_value;
	}
}
