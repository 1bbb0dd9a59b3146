package com.tellalix;

/**
 * How an ICC tag's value is written.
 */
public enum ICCTagValueType
{
	AsciiHex
}
