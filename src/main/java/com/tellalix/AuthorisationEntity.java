package com.tellalix;

/**
 * Who authorised a transaction.
 */
public enum AuthorisationEntity
{
	Acquirer,
	CardAcceptor
}
