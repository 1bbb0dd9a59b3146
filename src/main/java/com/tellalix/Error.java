package com.tellalix;

/**
 * One error reported in a reply.
 */
public class Error implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final ErrorCode m_code;

	Error(ErrorCode code)
	{
		m_code = code;
	}

	public ErrorCode getCode()
	{
		return m_code;
	}
}
