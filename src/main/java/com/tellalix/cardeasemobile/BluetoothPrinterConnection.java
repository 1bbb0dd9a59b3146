/*
 * Connects to a paired Bluetooth printer, found by its exact name, and prints text through it. The
 * constructor looks up the address on the calling thread, so a missing, disabled or unpaired
 * adapter fails at once with an exception. It then opens the socket, protocol adapter and printer
 * on a background thread and reports the outcome to the listener, with the shared state at
 * Connecting meanwhile and Idle after. disconnect sets a flag that the connect thread checks after
 * publishing each resource, so a disconnect during connecting makes that thread fail and release
 * what it built. print and finishPrinting treat a missing printer or an I/O error as a lost link:
 * they disconnect and throw.
 */
package com.tellalix.cardeasemobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.tellalix.cardeasemobile.CardEaseMobileErrorCode.BluetoothConnectionErrorCode;
import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

class BluetoothPrinterConnection implements PrinterConnection {

	/**
	 * The connect thread writes these fields while other threads read them, hence volatile; each
	 * write happens under the instance lock that disconnect also holds, so disconnect never misses
	 * a resource.
	 */
	private volatile BluetoothSocket socket;
	private volatile ProtocolAdapter protocol;
	private volatile Printer printer;
	/**
	 * Set by disconnect and never cleared, so an instance cannot connect again once it has been
	 * disconnected.
	 */
	private boolean disconnected;
	
	BluetoothPrinterConnection(final IPrinterConnectionListener connectionListener, String deviceName) throws BluetoothConnectionException {
		
		// Runs before the thread starts, so lookup failures reach the caller as
		// BluetoothConnectionException rather than through the listener.
		final String address = findPairedAddress(deviceName);
		ConnectionStateHolder.setState(ConnectionState.Connecting);
		Thread connectThread = new Thread(){
			public void run() {
				BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
				defaultAdapter.cancelDiscovery();

				try
				{
					// This is the well-known Serial Port Profile service UUID used for RFCOMM
					// links.
					UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
					BluetoothDevice remoteDevice = defaultAdapter.getRemoteDevice(address);
					BluetoothSocket s;
					// Publishing the socket before connect lets a concurrent disconnect close it;
					// if disconnect already ran, throwing sends the thread to the cleanup path.
					synchronized (BluetoothPrinterConnection.this) {
						s = socket = remoteDevice.createRfcommSocketToServiceRecord(uuid);
						if (disconnected)
							throw new IOException();
					}

					s.connect();

					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					ProtocolAdapter p = new ProtocolAdapter(in, out);
					synchronized (BluetoothPrinterConnection.this) {
						protocol = p;
						if (disconnected)
							throw new IOException();
					}
					Printer pr;

					// With the framed protocol active the printer talks over channel 1; otherwise
					// it uses the raw streams directly.
					if (p.isProtocolEnabled())
					{
						ProtocolAdapter.Channel channel = p.getChannel(1);
						pr = new Printer(channel.getInputStream(), channel.getOutputStream());
					}
					else
					{
						pr = new Printer(p.getRawInputStream(), p.getRawOutputStream());
					}
					synchronized (BluetoothPrinterConnection.this) {
						printer = pr;
						if (disconnected)
							throw new IOException();
					}
					ConnectionStateHolder.setState(ConnectionState.Idle);
					if(connectionListener != null) {
						connectionListener.connectionSuccessful();
					}
				}
				catch (IOException e) {
					// Releases whatever was published so far; the listener gets ConnectionFailed
					// even when the failure came from a user disconnect.
					disconnect();
					ConnectionStateHolder.setState(ConnectionState.Idle);
					if(connectionListener != null)
						connectionListener.connectionFailed(BluetoothConnectionErrorCode.ConnectionFailed);
				}
				
			}
			
		};
		connectThread.start();
	}
	
	/**
	 * Only bonded devices are searched, the first exact name match wins, and devices with a null
	 * name are skipped.
	 */
	private String findPairedAddress(String printerName) throws BluetoothConnectionException {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if(defaultAdapter == null)
			throw new BluetoothConnectionException(BluetoothConnectionErrorCode.BluetoothNotSupported);
		
		if (!defaultAdapter.isEnabled())
			throw new BluetoothConnectionException(BluetoothConnectionErrorCode.BluetoothNotEnabled);

		boolean pinPadPaired = false;
		String address = null;
		Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				if (device.getName() != null && device.getName().equals(printerName)) {
					pinPadPaired = true;
					address = device.getAddress();
					break;
				}
			}
		}
		if(!pinPadPaired) {
			throw new BluetoothConnectionException(BluetoothConnectionErrorCode.DeviceNotPaired);
		}
		
		return address;
	}
	

	/**
	 * Releases in reverse order of creation; repeat calls are harmless because each field is
	 * nulled after release.
	 */
	public synchronized void disconnect() {
		disconnected = true;
		if (printer != null) {
			printer.release();
			printer = null;
		}
		
		if (protocol != null) {
			protocol.release();
			protocol = null;
		}
		
		if (socket != null) {
			
			// The field is cleared before the close, so isConnected() and disconnect() no longer see
			// the socket even if closing throws.
			BluetoothSocket s = socket;
			socket = null;
			
			try {
				s.close();
			}
			catch (IOException e) { }
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellalix.cardeasemobile.PrinterConnection#print(java.lang.String)
	 */
	@Override
	public void print(String text) throws PrinterConnectionException {
		if (text == null) {
			return;
		}
		
		// A null printer means connecting has not finished or the link was dropped; disconnect
		// still runs so partly built resources are released.
		if (printer == null) {
			disconnect();
			throw new PrinterConnectionException();
		}
		else {
			try {
				printer.printText(text);
				// Each call ends the text with a newline and flushes so it is sent before
				// returning.
				printer.printText("\n");
				printer.flush();
			}
			catch (IOException e) {
				disconnect();
				throw new PrinterConnectionException();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellalix.cardeasemobile.PrinterConnection#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// The printer is published last while connecting, so its presence means every step
		// succeeded.
		return (printer != null);
	}
	
	/* (non-Javadoc)
	 * @see com.tellalix.cardeasemobile.PrinterConnection#finishPrinting()
	 */
	@Override
	public void finishPrinting() throws PrinterConnectionException {
		if (printer == null) {
			disconnect();
			throw new PrinterConnectionException();
		}
		else {
			try {
				printer.feedPaper(110);
				printer.flush();
			}
			catch (IOException e) {
				disconnect();
				throw new PrinterConnectionException();
			}
		}
	}

}
