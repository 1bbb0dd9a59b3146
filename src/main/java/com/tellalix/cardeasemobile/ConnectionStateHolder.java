/*
 * Keeps one process-wide connection state; reads and writes synchronize on the class so threads
 * see updates.
 */
package com.tellalix.cardeasemobile;

class ConnectionStateHolder {

	private static ConnectionState state = ConnectionState.Idle;
	
	
	synchronized static ConnectionState getState() {
		return state;
	}
	
	synchronized static void setState(ConnectionState state) {
		ConnectionStateHolder.state = state;
	}
	
}
