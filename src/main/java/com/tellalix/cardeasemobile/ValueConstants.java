/*
 * Defines one package-visible integer constant, VALUE, set to 4044.
 */
package com.tellalix.cardeasemobile;

class ValueConstants
{
	static final int VALUE = 4044;
}
