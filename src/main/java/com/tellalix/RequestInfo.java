package com.tellalix;

/**
 * The request details sent as headers with every step of an exchange.
 */
class RequestInfo
{
	String terminalId;
	String cardEaseReference;
	RequestType requestType;
}
