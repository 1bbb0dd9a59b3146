package com.tellalix.cardeasemobile;

/**
 * The pin pad link failed to acknowledge a message.
 */
class PinPadLinkException extends ChannelException {

	private static final long serialVersionUID = 1L;
}
