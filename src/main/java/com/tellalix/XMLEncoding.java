package com.tellalix;

/**
 * The character encodings a request can be sent in.
 */
public enum XMLEncoding
{
	UTF_8("UTF-8"),
	UTF_16("UTF-16"),
	US_ASCII("US-ASCII");

	private final String m_charsetName;

	XMLEncoding(String charsetName)
	{
		m_charsetName = charsetName;
	}

	/**
	 * @return The name written in the XML declaration.
	 */
	public String getCharsetName()
	{
		return m_charsetName;
	}
}
