package com.tellalix.cardeasemobile;

/**
 * Simple exception class.
 * 
 *
 */
class ChannelException extends Exception {

	private static final long serialVersionUID = -5706397692108797836L;

	/**
	 * Constructor
	 */
	public ChannelException() {
		super();
	}

	/**
	 * Constructor
	 * @param inner exception to be wrapped
	 */
	public ChannelException(ChannelException inner) {
		super(inner);
	}
}
