/*
 * A checked exception that carries only a TMS configuration error code, with no message or cause;
 * callers read the code through getErrorCode.
 */
package com.tellalix.cardeasemobile;

class TmsConfigurationException extends Exception
{
	private static final long serialVersionUID = -5922248736618111741L;
	private final CardEaseMobileErrorCode.TmsConfigurationErrorCode errorCode;
	
	TmsConfigurationException(CardEaseMobileErrorCode.TmsConfigurationErrorCode errorCode)
	{
		this.errorCode = errorCode;
	}

	CardEaseMobileErrorCode.TmsConfigurationErrorCode getErrorCode() 
	{
		return errorCode;
	}
}
