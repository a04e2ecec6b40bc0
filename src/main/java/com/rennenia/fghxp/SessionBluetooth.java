/*
 * Runs a session over a connected Bluetooth socket, reading a byte stream on its own thread and
 * splitting it into fixed 9-byte messages handed to every listener. ReadBytes appends each read to
 * _messageBuffer, then repeatedly copies out the first message and shifts the rest down. The loop
 * ends when a read fails or the socket or streams become null, and the listeners are then told
 * Disconnected. SendMessage writes outgoing messages of the same size.
 */
package com.rennenia.fghxp;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SessionBluetooth extends Session {

	private final int MESSAGE_SIZE = 9;
	private final int BUFFER_SIZE = 1024;
	private BluetoothSocket _btSocket = null;
	private InputStream _inStream = null;
	private OutputStream _outStream = null;
	private byte[] _readBuffer = null;
	private byte[] _messageBuffer = null;
	private int _bufferIndex;
	
	public SessionBluetooth(BluetoothSocket socket) {
		_btSocket = socket;
		try {
			_inStream = _btSocket.getInputStream();
			_outStream = _btSocket.getOutputStream();
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in SessionBluetooth.SessionBluetooth(BluetoothSocket)");
			_inStream = null;
			_outStream = null;			
		}

		_readBuffer = new byte[BUFFER_SIZE];
		// Sized as one read plus one message: after draining, fewer than 9 bytes remain, so at
		// most 8 + 1024 = 1032 bytes are ever held.
		_messageBuffer = new byte[_readBuffer.length + MESSAGE_SIZE];
		_bufferIndex = 0;		
	}
	
	public synchronized String GetConnectedDeviceName() {
		String name;
		if (_btSocket == null) {
			return "";
		}
		
		// An unnamed remote device yields an empty string, as does a closed session.
		if ((name = _btSocket.getRemoteDevice().getName()) == null) {
			return "";
		}
		
		return name;
	}
	
	public synchronized boolean SendMessage(byte[] message) {
		try {
			// Only messages of exactly MESSAGE_SIZE bytes are sent; for example, an 8-byte array
			// is logged and rejected with false.
			if (_btSocket == null || message.length != MESSAGE_SIZE) {
				if (_btSocket == null)
					Log.e("bluetooth", "socket is null in SessionBluetooth.SendMessage(byte[] message)");
				else if (message.length != MESSAGE_SIZE)
					Log.e("bluetooth", "message length (" + message.length + ") not equal to MESSAGE_SIZE (" + MESSAGE_SIZE + ") in SessionBluetooth.SendMessage(byte[] message)");
				else 
					Log.e("bluetooth", "other error in SessionBluetooth.SendMessage(byte[] message)");
				return false;
			}
			_outStream.write(message);
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in SessionBluetooth.SendMessage(byte[] message)");
			String tmp = DEBUG_ByteArrayToString(message);
			Log.e("bluetooth", "message[" + message.length + "] contents: " + tmp);
			return false;
		}			
		return true;
	}
	
	public synchronized void CloseSocket() {
		try {
			if (_btSocket != null) {
				_btSocket.close();
				_btSocket = null;
			}
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in SessionBluetooth.CloseSocket()");
		}
	}
	
	public void run() {

		do {
			if (!ReadBytes())  { 
				CloseSocket();
				_btSocket = null;
				_inStream = null;
				_outStream = null;
				break;
			}
			// CloseSocket called from another thread nulls _btSocket, which also ends the loop.
			if (_btSocket == null || _inStream == null || _outStream == null) break;
			Thread.yield();
		} while (true);
		// Listeners are told once, on this thread, whether the loop ended by a read error or by a
		// closed socket.
		for (SessionListener listener : _listeners) {
			listener.Disconnected(this);
		}
	}
	
	private boolean ReadBytes() {
		int numBytes;
		
		try {
			numBytes = _inStream.read(_readBuffer);
			
			if (numBytes != -1) { 
				for (int i = 0; i < numBytes; ++i) { 
					_messageBuffer[_bufferIndex + i] = _readBuffer[i];
				}
				_bufferIndex += numBytes;
			}
			
			// For example, 5 leftover bytes plus a 13-byte read give an index of 18: two messages
			// are dispatched and the index returns to 0.
			while (_bufferIndex >= MESSAGE_SIZE) {
				ConstructNewMessage();
				// We're going to remove the first MESSAGE_SIZE bytes from _messageBuffer
				// and shift everything down so that index 0 refers to the first byte of the
				// next message to construct.
				ShiftMessageBuffer();
				_bufferIndex -= MESSAGE_SIZE;
			}
		} catch (IOException err) {
			Log.e("bluetooth", "IOException: " + err.getLocalizedMessage() + " in SessionBluetooth.ReadBytes()");
			return false;
		}
		return true;
	}
	
	private synchronized void ConstructNewMessage() {
		// A fresh array is made per message, so listeners may keep it while the buffer is reused.
		byte[] message = new byte[MESSAGE_SIZE];
		
		// copy first MESSAGE_SIZE bytes into new message to pass along
		for (int i = 0; i < MESSAGE_SIZE; ++i) {
			message[i] = _messageBuffer[i];
		}
		
		for (SessionListener listener : _listeners) {
			listener.MessageReceived(this, message);
		}
	}
	
	private synchronized void ShiftMessageBuffer() {
		// Shifts the whole buffer, not only the filled part; bytes past _bufferIndex are stale and
		// ignored.
		for (int i = 0; i < _messageBuffer.length - MESSAGE_SIZE; ++i) {
			_messageBuffer[i] = _messageBuffer[i + MESSAGE_SIZE];
		}
	}
	
	private String DEBUG_ByteArrayToString(byte[] data) {
		String tmp = "";
		for (int outer = 0; outer < data.length; ++outer) {
			if (outer > 0) tmp += " ";
			// Writes each byte as eight bits, most significant first, with spaces between bytes;
			// for example, 5 becomes 00000101.
			for (int i = 0; i < 8; ++i) {
				tmp += ((data[outer] >> (7 - i)) & 0x1);
			}
		}
		return tmp;
	}
}
