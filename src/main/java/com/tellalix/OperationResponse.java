package com.tellalix;

/**
 * The server's answer to an operation announce: the reference the operation will carry and the
 * token that ties the later steps to it.
 */
class OperationResponse
{
	String operationGuid;
	String operationToken;
}
