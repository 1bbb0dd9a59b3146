package com.tellalix.cardeasemobile;

/**
 * A command could not be sent to the pin pad.
 */
class PinPadCommsException extends ChannelException {

	private static final long serialVersionUID = 1L;
}
