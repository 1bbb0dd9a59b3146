package com.tellalix.cardeasemobile;

/**
 * The image format of a captured signature.
 */
public enum SignatureFormatEnum {
	MONO
}
