package com.tellalix.cardeasemobile;

import java.util.ArrayList;

/**
 * Base channel class. Provides a simple read/write interface to the connected device. Specific
 * implementations then subclass this class to provide the connection method.
 * 
 */
abstract class BaseChannel {
	/**
	 * Thread-safe FIFO of received bytes. Readers block on this object's monitor and writers
	 * notify it. Every public path reports a closed channel with ChannelException, even when bytes
	 * are still queued.
	 */
	class ByteQueue {
		private ArrayList<Integer> buffer = new ArrayList<Integer>();
		private int available;
		private boolean cancelled;

		/** wait for a byte until timeout, returns -1 if the timeout passed */
		synchronized int pollByteTimeout(int timeout) throws ChannelException {
			if (isOpen() && this.available == 0) {
				// This is a single wait, not a loop. Any notify or a swallowed interrupt ends it
				// early, and the method then returns -1 if no byte arrived.
				try {
					this.wait(timeout);
				} catch (InterruptedException e) {
				}
			}

			/*
			 * If the socket has been closed throw an exception, otherwise, if
			 * there is some data available then return it, otherwise the
			 * wait ended without data, so return with no data
			 */
			if (!isOpen()) {
				throw new ChannelException();
			} else if (this.available > 0) {
				// Removing index 0 keeps bytes in arrival order. The available count must fall
				// with every removal so it stays equal to buffer.size().
				int res = this.buffer.remove(0);
				available--;
				return res;
			} else {
				return -1;
			}
		}

		/* drain all available data from the buffer */
		ArrayList<Integer> drain() throws ChannelException {
			synchronized (this) {

				/* Perform a blocking wait for any bytes which might be ready */
				this.cancelled = false;
				while (isOpen() && !this.cancelled && this.available == 0) {

					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}

				/*
				 * If the socket has been closed throw an exception, otherwise,
				 * if there is some data available then return it, otherwise,
				 * cancel has been called, so return with no data
				 */
				if (!isOpen()) {
					throw new ChannelException();
				} else if (this.available > 0) {

					/* Get the available data to return and empty the buffer */
					ArrayList<Integer> result = (ArrayList<Integer>) this.buffer
							.clone();
					this.buffer.clear();
					this.available = 0;
					return result;
				} else {
					// Null, not an empty list, tells the caller the wait was cancelled.
					return null;
				}
			}
		}

		/* wait for a byte, returns -1 if cancel() is called */
		int pollByte() throws ChannelException {
			synchronized (this) {

				// As in drain(), a cancel() issued before this call is forgotten.
				this.cancelled = false;
				while (isOpen() && !this.cancelled && this.available == 0) {

					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}

				/*
				 * If the socket has been closed throw an exception, otherwise,
				 * if there is some data available then return it, otherwise,
				 * cancel has been called, so return with no data
				 */
				if (!isOpen()) {
					throw new ChannelException();
				} else if (this.available > 0) {
					int result = this.buffer.remove(0);
					available--;
					return result;
				} else {
					return -1;
				}
			}
		}

		/** add a byte */
		synchronized void offer(int x) {
			available++;
			this.buffer.add(x);
			this.notifyAll();
		}

		/*
		 * Add a byte array to the buffer
		 */
		void offerBytes(byte[] bytes, int length) {
			synchronized (this) {
				available += length;
				for (int i = 0; i < length; i++) {
					// Masking turns signed bytes into 0..255, so (byte) 0xF0 becomes 240 rather
					// than -16.
					int value = bytes[i] & 0xFF;
					value &= 0xFF;
					this.buffer.add(value);
				}

				this.notifyAll();
			}
		}

		/* wake up all threads waiting for data */
		synchronized void wakeWaiters() {
			this.notifyAll();
		}

		/* wake up any threads waiting for data, these will stop waiting and exit */
		synchronized void cancel() {
			this.cancelled = true;
			this.notifyAll();
		}
	}

	protected final ConnectionCallback listener;

	/**
	 * This one queue is shared by every reader of the channel, and stop() cancels all of them.
	 */
	protected final ByteQueue queue = new ByteQueue();

	/**
	 * Constructor, takes a callback to notify the caller of
	 * events
	 * @param listener ConnectionCallback to receive connection events
	 */
	BaseChannel(ConnectionCallback listener) {
		this.listener = listener;
	}

	/**
	 * Abstract methods to be implemented in an instantiable subclass
	 */
	abstract boolean isOpen();

	abstract int readByteTimeout(int timeoutMs) throws ChannelException;

	abstract int readByte() throws ChannelException;

	abstract void writeByte(int b) throws ChannelException;

	abstract void writeBytes(byte[] buffer) throws ChannelException;

	abstract void writeBytesCount(byte[] buffer, int nbytes)
			throws ChannelException;

	abstract void writeBytesRange(byte[] buffer, int offset, int nbytes)
			throws ChannelException;

	abstract ArrayList<Integer> readAvailable() throws ChannelException;

	abstract void abort();

	/**
	 * wake up threads waiting for data on the read stream, this will stop waiting and exit
	 */
	void stop() {
		this.queue.cancel();
	}
}
