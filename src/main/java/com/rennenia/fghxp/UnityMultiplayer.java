package com.rennenia.fghxp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bridges Unity and a Bluetooth link: it finds devices, connects as client or server, syncs
 * clocks, and queues fixed-size bit-packed messages for Unity to collect.
 */
public class UnityMultiplayer implements ActivityHook, ConnectionThreadObserver, SessionListener {
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_ENABLE_DISCOVERY = 2;
	private static final int DISCOVERABILITY_DURATION = 300;
	
	/**
	 * Each message is a header of a 4-bit type, a 16-bit index and a 24-bit time, followed by
	 * type-specific fields. A header takes 44 bits, so one message fits in MESSAGE_SIZE bytes.
	 */
	private static final int IDX_BITS = 16;
	private static final int TIME_BITS = 24;
	private static final int TYPE_BITS = 4;
	private static final int USER_INPUT_BITS = 4;
	
	// Key configuration constants.
	private static final int KEY_PUNCH = 0;
	private static final int KEY_KICK = 1;
	private static final int KEY_GRAB = 2;
	private static final int KEY_BLOCK = 3;
	private static final int KEY_LEFT = 4;
	private static final int KEY_RIGHT = 5;
	private static final int KEY_UP = 6;
	private static final int KEY_DOWN = 7;
	private static final int KEY_SELECT = 8;
	private static final int KEY_START = 9;
	private static final int KEY_MENU = 10;
	
	/**
	 * 9 bytes is 72 bits. The largest layout here is the final sync message at 4+16+24+24 = 68
	 * bits, so every layout fits.
	 */
	private static final int MESSAGE_SIZE = 9;
	private static final int UNKNOWN_MESSAGE_TYPE = 0;
	private static final int CONNECTION_STATE_MESSAGE_TYPE = 1;
	private static final int INPUT_MESSAGE_TYPE = 2;
	private static final int SYNC_FINAL_MESSAGE_TYPE = 14;
	private static final int SYNC_MESSAGE_TYPE = 15;
	
	/**
	 * Input is stamped 100 ms ahead, so both devices can apply it at the same game time despite
	 * the link delay.
	 */
	private static final int INPUT_DELAY = 100;
	
	private boolean _enableRequestDone = false;
	private boolean _discoveryRequestDone = false;
	private boolean _discoveryAllowed = false;
	private boolean _isServer = false;
	private boolean _stopDiscovering = false;
	
	private long _msgIdx;
	private long _T0;
	
	private int _avgDiff;
	private int _nRoundTrips;
	
	private String _appName;
	private String _uuid;
	
	private ArrayList<BluetoothDevice> _devices;
	private BluetoothAdapter _bluetoothAdapter;
	private BluetoothServerAcceptThread _serverAcceptThread;
	private BluetoothClientConnectThread _clientConnectThread;
	private BluetoothSocket _connectedSocket;
	private SessionBluetooth _connectionThread;
	private Intent _enableBtIntent;
	private BroadcastReceiver _broadCastReceiver;
	
	private HashMap<Integer, Integer> _sendSyncMessageTimes;
	private HashMap<Integer, Integer> _receiveSyncMessageTimes;
	private HashMap<Integer, Integer> _connectedDeviceReceivedTimes;
	private byte [] _messages;
	private HashMap<Integer, Boolean> _keyStates;
	private HashMap<Integer, Integer> _buttonConfig;
	
	public UnityMultiplayer() {
		AndroidPluginActivity.curActivity.hooks.add(this);
		
		// Starts empty; GetMessages relies on this array never being null.
		_messages = new byte[0];
		
		// The adapter is fetched on the activity's handler thread, so it may still be null right
		// after construction.
		AndroidPluginActivity.curActivity.runnableHandler.post(new Runnable() {
			@Override
			public void run() {
				_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
		});
		
		_T0 = SystemClock.elapsedRealtime();
		_msgIdx = 0;
		// Sync stops once this many sync messages have been sent by this side.
		_nRoundTrips = 63;
		_sendSyncMessageTimes = new HashMap<Integer, Integer>();
		_receiveSyncMessageTimes = new HashMap<Integer, Integer>();
		_connectedDeviceReceivedTimes = new HashMap<Integer, Integer>();
		
		_keyStates = new HashMap<Integer, Boolean>();
		_buttonConfig = new HashMap<Integer, Integer>();
		SetButtonConfig(0);
	}
	
	public void dispose() {
		Reset();
		
		if (_broadCastReceiver != null) {
			AndroidPluginActivity.curActivity.unregisterReceiver(_broadCastReceiver);
			_broadCastReceiver = null;
		}
		
		AndroidPluginActivity.curActivity.hooks.remove(this);
	}
	
	/* Discovers bluetooth devices and stores the found devices in an ArrayList.
	 * Discovery is restarted whenever it finishes, until it is stopped.
	 */
	private void StartDeviceDiscovery() {
		_stopDiscovering = false;
		_devices = new ArrayList<BluetoothDevice>();
		
		// A receiver from an earlier discovery is replaced, so it must not stay registered.
		if (_broadCastReceiver != null) {
			AndroidPluginActivity.curActivity.unregisterReceiver(_broadCastReceiver);
		}
		
		// Keeps devices with a name, one entry per name and address pair. When discovery finishes
		// it restarts until _stopDiscovering is set.
		_broadCastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (context == null) {
					Log.e("AndroidPlugin", "context is null");
					return;
				}
				if (intent == null) {
					Log.e("AndroidPlugin", "intent is null");
					return;
				}
				
				String action = intent.getAction();
				if (action == null) {
					Log.e("AndroidPlugin", "action is null");
					return;
				}
				
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get bluetooth device object from the intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					
					if (device == null) {
						Log.w("AndroidPlugin", "device is null");
					}
					else {
						if (_devices == null) {
							Log.w("AndroidPlugin", "_devices is null");
						}
						if (_devices.size() == 0) {
							Log.w("AndroidPlugin", "_devices.size() is 0");
						}
						
						String name = device.getName();
						// Devices without a name are never listed.
						if (name == null) {
							Log.w("AndroidPlugin", "device.getName() returns null");
							return;
						}
						String adress = device.getAddress(); // MAC address
						
						boolean isNewDevice = true;
						for (BluetoothDevice dev : _devices) {
							if (dev == null) {
								Log.w("AndroidPlugin", "dev is null");
								continue;
							}
							
							String devName = dev.getName();
							if (devName == null) {
								Log.w("AndroidPlugin", "dev.getname() returns null");
								continue;
							}
							String devAdress = dev.getAddress();
							if (devAdress == null) {
								Log.w("AndroidPlugin", "dev.getAddress() returns null");
								continue;
							}
							
							if (devName.compareTo(name) == 0 && devAdress.compareTo(adress) == 0) {
								isNewDevice = false;
							}
						}
						
						if (isNewDevice) {
							_devices.add(device);
						}
					}
				}
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) &&
						!_stopDiscovering) {
					Log.i("AndroidPlugin", "discovery finished");
					_bluetoothAdapter.startDiscovery();
				}
			}
		};
		
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		AndroidPluginActivity.curActivity.registerReceiver(_broadCastReceiver, filter);
		
		// Start Discovering
		_bluetoothAdapter.startDiscovery();
	}
	
	/**
	 * A Java thread can be started only once, so start is skipped unless the thread is still NEW.
	 */
	private void EnableServerAcceptThread() {
		if (_serverAcceptThread == null) {
			_serverAcceptThread = new BluetoothServerAcceptThread(_bluetoothAdapter, _appName, _uuid, this);
		}
		if (_serverAcceptThread.getState() == Thread.State.NEW) {
			_serverAcceptThread.start();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			Log.i("AndroidPlugin", "Bluetooth enable request, data: " + data);
			if (resultCode == Activity.RESULT_CANCELED) {
				_enableRequestDone = true;
				Log.i("AndroidPlugin", "Bluetooth enabling was declined");
			}
			else if(resultCode == Activity.RESULT_OK){
				_enableRequestDone = true;
				Log.i("AndroidPlugin", "Bluetooth enabling was accepted");
			}
			_enableBtIntent = null;
		}
		else if (requestCode == REQUEST_ENABLE_DISCOVERY) {
			// For a discoverability request, Android reports acceptance by returning the requested
			// duration as the result code, not RESULT_OK.
			if (resultCode == DISCOVERABILITY_DURATION) {
				// Searching and accepting both start, so whichever side connects first becomes the
				// client or the server.
				StartDeviceDiscovery();
				EnableServerAcceptThread();
				
				_discoveryAllowed = true;
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				_discoveryAllowed = false;
			}
			_discoveryRequestDone = true;
		}
	}
	
	@Override
	public void ConnectionEstablished(BluetoothConnectionStarter connector) {
		// Any connection ends the automatic discovery restarts done by the receiver.
		_stopDiscovering = true;
		
		// The first connector to succeed wins, and the other is stopped so only one socket is ever
		// used.
		if (connector == _clientConnectThread) {
			Log.i("AndroidPlugin", "Client has connection established.");
			_connectedSocket = _clientConnectThread.GetBtSocket();
			
			if (_serverAcceptThread != null) {
				_serverAcceptThread.StopConnecting();
				_serverAcceptThread = null;
			}
		}
		else if (connector == _serverAcceptThread) {
			Log.i("AndroidPlugin", "Server received incomming connection.");
			_connectedSocket = _serverAcceptThread.GetBtSocket();
			_isServer = true;
			
			if (_clientConnectThread != null) {
				_clientConnectThread.StopConnecting();
				_clientConnectThread = null;
			}
		}
		else {
			Log.i("AndroidPlugin", "Something connected (not client or server).");
		}
		
		//This Part is also done by client and server same way
		if (_connectedSocket != null) {
			if (_bluetoothAdapter.isDiscovering()){
				Log.i("AndroidPlugin", "ConnectionEstablished(): Cancel discovery.");
				_bluetoothAdapter.cancelDiscovery();
			}
			
			_connectionThread = new SessionBluetooth(_connectedSocket);
			_connectionThread.Attach(this);
			_connectionThread.start();
			
			// Only the server starts the clock sync; index 0 with isReply false marks the opening
			// message.
			if (IsServer())
				SendSyncMessage(0, false, false);
		}
	}
	
	@Override
	public void ConnectionFailed(BluetoothConnectionStarter connector) {
		// Only log the failure if no socket has been obtained yet.
		if (_connectedSocket == null) {
			if (connector == _clientConnectThread) {
				Log.i("AndroidPlugin", "Client has connection failed.");
			}
			else if (connector == _serverAcceptThread) {
				Log.i("AndroidPlugin", "Server accepting failed.");
			}
			else {
				Log.i("AndroidPlugin", "Some connection failed (not client or server).");
			}
		}
	}
	
	// Called from session when a message is received. We can find out which type it is and
	// add it to the _messages byte-list or handle it as a sync-message.
	@Override
	public synchronized void MessageReceived(Session session, byte[] message) {
		// some checks (callback must come from our session)
		if (session != _connectionThread) {
			Log.i("AndroidPlugin", "Message callback was called by someone other than our session.");
			return;
		}
		
		int type = GetMessageType(message);
		int idx = GetMessageIdx(message);
		int timestamp = GetMessageTime(message);
		
		switch(type) {
			case UNKNOWN_MESSAGE_TYPE:
				break; // totally ignore
			case SYNC_MESSAGE_TYPE:
				HandleSyncMessage(idx, timestamp, message);
				break;
			case SYNC_FINAL_MESSAGE_TYPE:
				HandleFinalSyncMessage(idx, timestamp, message);
				break;
			default:
				AddMessage(message);
				break;
		}
	}
	
	// Add message to the byte list.
	private synchronized void AddMessage(byte[] message) {
		byte [] newList = new byte[_messages.length + message.length];
		System.arraycopy(_messages, 0, newList, 0, _messages.length);
		System.arraycopy(message, 0, newList, _messages.length, message.length);
		_messages = newList;
	}
	
	@Override
	public void Disconnected(Session session) {
		if (session == _connectionThread) {
			Log.i("AndroidPlugin", "Session disconnected.");
		}
		else {
			Log.i("AndroidPlugin", "Some session (not ours) disconnected.");
		}
	}
	
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		// Ignores key auto-repeat: a message is sent only on a change from up to down.
		if (!_keyStates.containsKey(keyCode) || !_keyStates.get(keyCode)) {
			_keyStates.put(keyCode, true);
			SendKeyMessage(keyCode, true);
		}
	}
	
	@Override
	public void onKeyUp(int keyCode, KeyEvent event) {
		// Sends a release for a key never seen down, or one recorded as down.
		if (!_keyStates.containsKey(keyCode) || _keyStates.get(keyCode)) {
			_keyStates.put(keyCode, false);
			SendKeyMessage(keyCode, false);
		}
	}
	
	/* Synchronisation:
	 * When a reply to one of our sync-messages is received, we store our received-time and the
	 * connected device's received-time. Unless the message was the last one, a reply is sent.
	 * When all round trips are done, or the last message was received, the time difference will be computed.
	 */
	private void HandleSyncMessage(int idx, int timestamp, byte[] message) {
		// Sync fields follow the 44-bit header: the index being answered at bit 44, the isReply
		// flag at bit 60 and the isLast flag at bit 61.
		int wasReplyTo = GetValueFromMessage(message, TYPE_BITS+IDX_BITS+TIME_BITS, IDX_BITS);
		boolean isReply = GetValueFromMessage(message, TYPE_BITS+IDX_BITS+TIME_BITS+IDX_BITS, 1) == 1;
		boolean wasLast = GetValueFromMessage(message, TYPE_BITS+IDX_BITS+TIME_BITS+IDX_BITS+1, 1) == 1;
		
		// A reply only counts if it answers a sync message this side actually sent. The local
		// receive time and the peer's timestamp are stored under that index.
		if (isReply && _sendSyncMessageTimes.containsKey(wasReplyTo)) {
			_receiveSyncMessageTimes.put(wasReplyTo, GetWrappedTime());
			_connectedDeviceReceivedTimes.put(wasReplyTo, timestamp);
		}
		
		boolean allRoundTripsDone = _sendSyncMessageTimes.size() == _nRoundTrips;
		
		// Ping-pong continues until one side marks its message as last. Each side then computes
		// its own difference.
		if (!wasLast)
			SendSyncMessage(idx, true, allRoundTripsDone);
		if (allRoundTripsDone || wasLast)
			ComputeTimeDifference();
	}
	
	/* Set the time difference between the client and the server. The server get the difference from
	 * client and the client get the server difference.
	 */
	private void HandleFinalSyncMessage(int idx, int timestamp, byte[] message) {
		// The difference is sent as an unsigned 24-bit magnitude. Each side keeps the sign of its
		// own estimate.
		int opponentsDiff = GetValueFromMessage(message, TYPE_BITS+IDX_BITS+TIME_BITS, TIME_BITS);
		
		if (IsServer()) {
			// final synchronisation, both have to synchronise their time at the same time
			// server correct his time, client correct his own time and return his received 
			// time difference
			int myDiff = Math.abs(_avgDiff);
			int avg = Math.round((opponentsDiff + myDiff) / 2.0f);
			_avgDiff =  Math.round(Math.signum(_avgDiff)) * avg;
			
			int wrappedTime = GetWrappedTime();
			int wrappedIdx = GetWrappedIdx();
			
			// Build Send-Message
			int [] values = {SYNC_FINAL_MESSAGE_TYPE, wrappedIdx, wrappedTime, Math.abs(_avgDiff)};
			int [] sizes = {TYPE_BITS, IDX_BITS, TIME_BITS, TIME_BITS};
			byte [] msg = CreateMessage(values, sizes);
			SendMessage(msg);
			// syncMessage is a sent message which is not added to the messages-list
			_msgIdx++;
			
			Log.i("bluetooth", "clock synchronization resulted in " + _avgDiff + "ms time difference");
		}
		else {
			// The client adopts the server's averaged magnitude, keeping its own sign.
			_avgDiff = Math.round(Math.signum(_avgDiff)) * opponentsDiff;
			Log.i("bluetooth", "clock synchronization resulted in " + _avgDiff + "ms time difference");		
		}
	}
	
	
	/**
	 * Reads nBits starting at bit startIdx, most significant bit first within each byte. Example:
	 * 4 bits at bit 0 of 0xF3 give 0xF. The caller must keep startIdx+nBits inside the array.
	 */
	private int GetValueFromMessage(byte [] message, int startIdx, int nBits) {
		int val = 0;
		int byteIdx = startIdx / 8;
		int nBitsRead = 0;
		while (nBitsRead < nBits) {
			int cur = message[byteIdx] & 0xff;
			
			int bitIdx = (startIdx + nBitsRead) % 8;
			int nBitsFromByte = Math.min(8 - bitIdx, nBits - nBitsRead);
			// Drops the bits right of the wanted run, then masks to its width.
			cur = cur >> (8 - (bitIdx + nBitsFromByte));
			cur = cur & ((1 << nBitsFromByte) - 1);
			
			int shift = nBits - (nBitsRead + nBitsFromByte);
			val = val | (cur << shift);
			
			nBitsRead += nBitsFromByte;
			++byteIdx;
		}
		return val;
	}
	
	/**
	 * Packs values back to back, most significant bit first, into a zeroed MESSAGE_SIZE buffer.
	 * Example: a type of 15 in 4 bits sets byte 0 to 0xF0. A value wider than its field keeps only
	 * its low bits.
	 */
	private byte[] CreateMessage(int [] values, int [] bitsPerValue) {
		byte message[] = new byte[MESSAGE_SIZE];
		for (int i = 0; i < MESSAGE_SIZE; ++i) {
			message[i] = 0;
		}
		
		int byteIdx = 0;
		int bitIdx = 0;
		for (int i = 0; i < values.length; ++i) {
			int val = values[i]; // has up to 32 bit
			int bitsToWrite = bitsPerValue[i]; // allowed between 1 and 32
			while (bitsToWrite > 0) {
				int nBits = Math.min(bitsToWrite, 8 - bitIdx);
				int leftShift = 8 - bitIdx - nBits;
				// Trims to the bits still to be written, so already-written high bits don't spill
				// into this byte.
				val = val & ((1 << bitsToWrite) - 1);
				int rightShift = bitsToWrite - nBits;
				message[byteIdx] |= (val >>> rightShift) << leftShift;
				bitsToWrite -= nBits;
				bitIdx += nBits;
				
				if (bitIdx == 8) {
					bitIdx = 0;
					byteIdx += 1;
				}
			}
		}
		
		return message;
	}
	
	private int GetMessageType(byte [] message) {
		return GetValueFromMessage(message, 0, TYPE_BITS);
	}
	
	private int GetMessageIdx(byte [] message) {
		return GetValueFromMessage(message, TYPE_BITS, IDX_BITS);
	}
	
	private int GetMessageTime(byte [] message) {
		return GetValueFromMessage(message, TYPE_BITS+IDX_BITS, TIME_BITS);
	}
	
	// Compute average time difference from times stored in the sync-message-lists.
	private void ComputeTimeDifference() {
		float avgDiff; 
		
		// The average divides by the smallest table size, and only fully recorded round trips add
		// to the sum.
		int nRoundTrips = Math.min(_sendSyncMessageTimes.size(), 
				Math.min(_receiveSyncMessageTimes.size(), _connectedDeviceReceivedTimes.size()));
		
		float diffSum = 0;
		long maxLatency = 0;
		long minLatency = 10000;
		for(Integer idx : _sendSyncMessageTimes.keySet()) {
			if (_receiveSyncMessageTimes.containsKey(idx) && _connectedDeviceReceivedTimes.containsKey(idx)) {
				// Round trip = local receive time - local send time. Half of it is taken as the
				// one-way delay.
				long latency = _receiveSyncMessageTimes.get(idx) - _sendSyncMessageTimes.get(idx);
				if (latency > maxLatency)
					maxLatency = latency;
				if (latency < minLatency)
					minLatency = latency;
				float oneWayLatency = latency / 2.0f;
				// Example: sent at 1000 and answered at 1100, with the peer stamped at 5050.
				// Latency is 100, so the difference is 5050 - (1000 + 50) = 4000.
				float diff = _connectedDeviceReceivedTimes.get(idx) - (_sendSyncMessageTimes.get(idx) + oneWayLatency);
				diffSum += diff;
			}
		}
		
		// average
		avgDiff = diffSum / nRoundTrips;
		
		_avgDiff = Math.round(avgDiff);
		
		// Only the client sends its result. The server answers from HandleFinalSyncMessage after
		// combining both values.
		if (!IsServer()) {
			// send the final message to the server
			int wrappedTime = GetWrappedTime();
			int wrappedIdx = GetWrappedIdx();
			
			// Build Send-Message
			int [] values = {SYNC_FINAL_MESSAGE_TYPE, wrappedIdx, wrappedTime, Math.abs(_avgDiff)};
			int [] sizes = {TYPE_BITS, IDX_BITS, TIME_BITS, TIME_BITS};
			byte [] msg = CreateMessage(values, sizes);
			SendMessage(msg);
		}
	}
	
	// Sends sync message with information which other sync-message received and the time.
	private void SendSyncMessage(int isReplyToMsgId, boolean isReply, boolean isLast) {
		int wrappedTime = GetWrappedTime();
		int wrappedIdx = GetWrappedIdx();
		
		// Build Send-Message
		int [] values = {SYNC_MESSAGE_TYPE, wrappedIdx, wrappedTime, isReplyToMsgId, isReply ? 1 : 0, isLast ? 1 : 0};
		int [] sizes = {TYPE_BITS, IDX_BITS, TIME_BITS, IDX_BITS, 1, 1};
		byte [] msg = CreateMessage(values, sizes);
		SendMessage(msg);
		// The send time is recorded under the wrapped index that the peer echoes back in its
		// reply.
		_sendSyncMessageTimes.put(wrappedIdx, wrappedTime);
		
		// syncMessage is a sent message which is not added to the messages-list
		_msgIdx++;
	}
	
	// Sends the mapped input to the connected device and queues a local copy of it.
	private void SendKeyMessage(int keyCode, boolean keyDown) {
		// Keys without a mapping produce no message.
		if (_buttonConfig.containsKey(keyCode)) {
			int wrappedTime = GetWrappedTime();
			int wrappedIdx = GetWrappedIdx();
			
			int inputCode = _buttonConfig.get(keyCode);
			boolean isSendToConnectedDevice = true;
			
			// One copy goes to the peer with the flag set.
			int [] values = {INPUT_MESSAGE_TYPE, wrappedIdx, wrappedTime + INPUT_DELAY, inputCode, keyDown ? 1 : 0, isSendToConnectedDevice ? 1 : 0};
			int [] sizes = {TYPE_BITS, IDX_BITS, TIME_BITS, USER_INPUT_BITS, 1, 1};
			byte [] msg = CreateMessage(values, sizes);
			SendMessage(msg);
			
			isSendToConnectedDevice = false;
			// The local copy carries index 0 and a cleared flag. It is queued directly so both
			// players see the same scheduled time.
			values = new int[] {INPUT_MESSAGE_TYPE, 0, wrappedTime + INPUT_DELAY, inputCode, keyDown ? 1 : 0, isSendToConnectedDevice ? 1 : 0};
			sizes = new int[] {TYPE_BITS, IDX_BITS, TIME_BITS, USER_INPUT_BITS, 1, 1};
			msg = CreateMessage(values, sizes);
			AddMessage(msg);
			
			_msgIdx++;
		}
	}
	
	
	
	/**
	 * Index 0 is used here; this message is only queued locally and never sent.
	 */
	private byte[] GetConnectionStateMessage() {
		int wrappedTime = GetWrappedTime();
		int [] values = {CONNECTION_STATE_MESSAGE_TYPE, 0, wrappedTime, IsConnected() ? 1 : 0};
		int [] sizes = {TYPE_BITS, IDX_BITS, TIME_BITS, 1};
		return CreateMessage(values, sizes);
	}
	
	public int GetWrappedTime() {
		// Wraps every 2^24 ms (16,777,216 ms, about 4.7 hours), matching the 24-bit time field.
		return (int)((SystemClock.elapsedRealtime() - _T0) % (1 << TIME_BITS));
	}

	public int GetTimeOverflows() {
		return (int)((SystemClock.elapsedRealtime() - _T0)/(1 << TIME_BITS));
	}
	
	public int GetWrappedIdx() {
		// Wraps every 65,536 messages, matching the 16-bit index field.
		return (int)(_msgIdx % (1 << IDX_BITS));
	}
	
	public int GetMsgIdxOverflows() {
		return (int)(_msgIdx / (1 << IDX_BITS));
	}
	
	// Returns true if this device supports bluetooth.
	public boolean IsBluetoothSupported() {
		return _bluetoothAdapter != null;
	}

	// Called from Unity. Enable Bluetooth if its not.
	public void EnableBluetooth() {
		if (_bluetoothAdapter != null) {
			if (_bluetoothAdapter.isEnabled()) {
				// Already-enabled Bluetooth counts as an answered request, without showing a
				// prompt.
				_enableRequestDone = true;
			}
			else if (_enableBtIntent == null){
				_enableRequestDone = false;
				_enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				AndroidPluginActivity.curActivity.runnableHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.i("AndroidPlugin", "Running bluetooth enable intent");
						AndroidPluginActivity.curActivity.startActivityForResult(_enableBtIntent, REQUEST_ENABLE_BT);
					}
				});
			}
		}
	}
	
	// Called from Unity. Returns true, if the enable-request was answered.
	public boolean IsDoneEnabling() {
		return _enableRequestDone;
	}
	
	// Called from Unity. Returns true, if the user granted bluetooth.
	public boolean IsBluetoothEnabled() {
		return IsBluetoothSupported() && _bluetoothAdapter.isEnabled();
	}
	
	// Requests discoverability; discovery starts once the user accepts.
	public void StartDeviceDiscovery(String appName, String uuid) {
		_stopDiscovering = false;
		
		_appName = appName;
		_uuid = uuid;

		final Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVERABILITY_DURATION);
		
		AndroidPluginActivity.curActivity.runnableHandler.post(new Runnable(){
			@Override
			public void run() {
				AndroidPluginActivity.curActivity.startActivityForResult(discoverableIntent, REQUEST_ENABLE_DISCOVERY);				
			}
		});	
	}
	
	// True, if the user answered the discovery request.
	public boolean IsDiscoveryAnswered() {
		return _discoveryRequestDone;
	}
	
	// True, if the user granted discovery.
	public boolean IsDiscoveryAllowed() {
		return _discoveryAllowed;
	}
	
	// Returns number of discovered devices.
	public int GetDeviceCount() {
		return _devices.size();
	}
	
	// Returns the discovered device at index idx. 
	public BluetoothDevice GetDevice(int idx) {
		return _devices.get(idx);
	}
	
	/* Connects as a client to the discovered device with the given address.
	 * Stops discovery and starts the client connect thread.
	 */
	public void ConnectToDevice(String address) {
		BluetoothDevice targetDevice = null;
		// Only devices found by discovery can be targeted, matched by address.
		for (int i = 0; i < _devices.size(); ++i) {
			if (_devices.get(i).getAddress().equals(address)) {
				targetDevice = _devices.get(i);
				break;
			}
		}
		
		if (targetDevice != null) {
			// unregister receiver; a retry finds it already gone
			if (_broadCastReceiver != null) {
				AndroidPluginActivity.curActivity.unregisterReceiver(_broadCastReceiver);
				_broadCastReceiver = null;
			}
			if (_bluetoothAdapter.isDiscovering()) {
				Log.i("AndroidPlugin", "ConnectToDevice(), cancel discovery");
				_bluetoothAdapter.cancelDiscovery();
			}
			
			// A thread that failed to connect has ended and cannot start again, so a retry gets a new one.
			if (_clientConnectThread == null || (_clientConnectThread.getState() == Thread.State.TERMINATED && !_clientConnectThread.IsConnected()))
				_clientConnectThread = new BluetoothClientConnectThread(targetDevice, _uuid, this);
			if (_clientConnectThread.getState() == Thread.State.NEW)
				_clientConnectThread.start();
		}
	}
	
	public boolean IsConnected() {
		// Has a side effect: a finished session is forgotten, so later calls report it as
		// disconnected.
		if (_connectionThread != null && _connectionThread.getState() == Thread.State.TERMINATED) {
			_connectionThread = null; // drop a finished session
		}
		return _connectionThread != null;
	}
	
	public boolean IsServer() {
		return _isServer;
	}
	
	/**
	 * Returns the connection state message followed by all queued messages, then empties the
	 * queue. This is synchronized with AddMessage so no message is lost between copy and clear.
	 */
	public synchronized byte[] GetMessages() {
		byte [] connectionStateMessage = GetConnectionStateMessage();
		
		byte[] oldMessages = new byte[connectionStateMessage.length + _messages.length];
		System.arraycopy(_messages, 0, oldMessages, connectionStateMessage.length, _messages.length);
		System.arraycopy(connectionStateMessage, 0, oldMessages, 0, connectionStateMessage.length);
		
		_messages = new byte[0];
		
		return oldMessages;
	}

	/**
	 * Overwrites values[1] and values[2] with the index and time. Returns -1 when nothing was
	 * sent, and the index only advances on success.
	 */
	public int SendMessage(int [] values, int [] bitsPerValue) {
		int idx = GetWrappedIdx();
		int timestamp = GetWrappedTime();
		
		values[1] = idx;
		values[2] = timestamp;
		byte [] msg = CreateMessage(values, bitsPerValue);
		if (SendMessage(msg)) {
			// the following parts are only called if the message was send successfully
			_msgIdx++;
		}
		else {
			idx = -1;
		}

		return idx;
	}
	
	private boolean SendMessage(byte[] message) {
		if (!IsConnected()) {
			return false;
		}
		else {
			return _connectionThread.SendMessage(message);
		}
	}
	
	// Stops all connection threads and resets the request state.
	public void Reset() {
		_isServer = false;
		// Keeps a still registered receiver from restarting the discovery cancelled below.
		_stopDiscovering = true;
		
		if (_serverAcceptThread != null) {
			_serverAcceptThread.StopConnecting();
			_serverAcceptThread = null;
		}
		if (_clientConnectThread != null) {
			_clientConnectThread.StopConnecting();
			_clientConnectThread = null;
		}
		if (IsConnected()) {
			_connectionThread.CloseSocket();
		}
		if (_bluetoothAdapter != null && _bluetoothAdapter.isDiscovering()) {
			_bluetoothAdapter.cancelDiscovery();
		}
		
		_enableRequestDone = false;
		_discoveryRequestDone = false;
		_discoveryAllowed = false;
	}
	
	/**
	 * Drops the current peer and all sync state, then restarts from a fresh clock origin and
	 * searches again with the last app name and UUID.
	 */
	public synchronized void DeclineInvite() {
		_isServer = false;
		_T0 = SystemClock.elapsedRealtime();
		_avgDiff = 0;
		_msgIdx = 0;
		_sendSyncMessageTimes = new HashMap<Integer, Integer>();
		_receiveSyncMessageTimes = new HashMap<Integer, Integer>();
		_connectedDeviceReceivedTimes = new HashMap<Integer, Integer>();
		_devices = new ArrayList<BluetoothDevice>();
		
		if (_serverAcceptThread != null) {
			_serverAcceptThread.StopConnecting();
			_serverAcceptThread = null;
		}
		if (_clientConnectThread != null) {
			_clientConnectThread.StopConnecting();
			_clientConnectThread = null;
		}
		if (IsConnected()) {
			_connectionThread.CloseSocket();
		}
		
		StartDeviceDiscovery(_appName, _uuid);
	}
	
	public String GetConnectedDeviceName() {
		return _connectionThread.GetConnectedDeviceName();
	}
	
	// Returns devices elapsed time since t0.
	public int GetElapsedTime() {
		return (int)(SystemClock.elapsedRealtime() - _T0);
	}
	
	public int GetTimeDifference() {
		return _avgDiff;
	}
	
	// Returns the connected devices elapsed time since t0 with the applied time difference.
	public int GetConnectedDeviceElapsedTime() {
		// Subtracting _avgDiff from the origin shifts local time onto the peer's clock. Example:
		// with _avgDiff 4000 the result is local elapsed + 4000.
		return (int)(SystemClock.elapsedRealtime() - (_T0 - _avgDiff));
	}
	
	// Returns the servers elapsed time since t0 with the applied time difference.
	public int GetServerElapsedTime() {
		// The server's clock is the reference, so only the client shifts.
		if (_isServer) {
			return (int)(SystemClock.elapsedRealtime() - _T0);
		}
		else {
			return (int)(SystemClock.elapsedRealtime() - (_T0 - _avgDiff));
		}
	}
	
	/**
	 * Movement and menu keys are the same in every config. configId only picks the four action
	 * buttons, and unknown ids use the default.
	 */
	public void SetButtonConfig(int configId) {
		_buttonConfig.clear();
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_LEFT, KEY_LEFT); // dpad left
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_RIGHT, KEY_RIGHT); // dpad right
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_UP, KEY_UP); // dpad up
		_buttonConfig.put(KeyEvent.KEYCODE_DPAD_DOWN, KEY_DOWN); // dpad down
		_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_SELECT, KEY_SELECT); // button select
		_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_START, KEY_START); // button start
		_buttonConfig.put(KeyEvent.KEYCODE_MENU, KEY_MENU); // button menu
		switch(configId) {
			case(1):
				_buttonConfig.put(KeyEvent.KEYCODE_DPAD_CENTER, KEY_PUNCH); // button A
				_buttonConfig.put(KeyEvent.KEYCODE_BACK, KEY_KICK); // button B
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_X, KEY_BLOCK); // button X
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_Y, KEY_GRAB); // button Y
				break;
			case(2):
				_buttonConfig.put(KeyEvent.KEYCODE_DPAD_CENTER, KEY_PUNCH); // button A
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_X, KEY_KICK); // button X
				_buttonConfig.put(KeyEvent.KEYCODE_BACK, KEY_BLOCK); // button B
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_Y, KEY_GRAB); // button Y
				break;
			case(3):
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_X, KEY_PUNCH); // button X
				_buttonConfig.put(KeyEvent.KEYCODE_DPAD_CENTER, KEY_KICK); // button A
				_buttonConfig.put(KeyEvent.KEYCODE_BACK, KEY_BLOCK); // button B
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_Y, KEY_GRAB); // button Y
				break;
			default:
				_buttonConfig.put(KeyEvent.KEYCODE_BACK, KEY_PUNCH); // button B
				_buttonConfig.put(KeyEvent.KEYCODE_DPAD_CENTER, KEY_KICK); // button A
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_X, KEY_BLOCK); // button X
				_buttonConfig.put(KeyEvent.KEYCODE_BUTTON_Y, KEY_GRAB); // button Y
				break;
		}
	}
	
	public String GetThisDeviceName() {
		return _bluetoothAdapter.getName();
	}
}
