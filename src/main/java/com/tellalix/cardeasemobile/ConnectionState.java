package com.tellalix.cardeasemobile;

enum ConnectionState {
	/** Default connection state, no ongoing connection actions */
	Idle, 
	/** A connection is being established */
	Connecting
}
