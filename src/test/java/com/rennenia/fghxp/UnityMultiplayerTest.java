/*
 * Tests UnityMultiplayer's Bluetooth sessions on Robolectric's shadow adapter. Discovery answers
 * arrive through the activity's result callback, and found devices arrive as ACTION_FOUND
 * broadcasts. Two sides are joined by Pump threads that copy bytes between shadow sockets. Queued
 * messages come back from GetMessages as 9-byte records, the first being the connection state, and
 * Field picks them apart. Connecting, clock sync and reading run on the plug-in's own threads, so
 * the tests poll with WaitFor instead of idling alone.
 */
package com.rennenia.fghxp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UnityMultiplayerTest {
	/**
	 * The service UUID every side passes to StartDeviceDiscovery; ClientEnd builds its socket from
	 * it too.
	 */
	private static final String GAME_UUID = "5d1f7e2a-3b4c-4d5e-8f60-718293a4b5c6";
	/**
	 * The address the client finds and connects to, and the remote device ClientEnd asks for its
	 * socket.
	 */
	private static final String SERVER_ADDRESS = "00:11:22:33:44:55";

	/**
	 * The radio between two sides: copies what one socket writes into the other socket's input.
	 */
	private static class Pump extends Thread {
		/**
		 * Bytes written to the 'from' socket collect in this sink.
		 */
		private final InputStream _from;
		/**
		 * Writing here makes the bytes readable from the 'to' socket's input stream.
		 */
		private final OutputStream _to;
		/**
		 * volatile so that a flag set on the test thread is seen by the pump thread's loop.
		 */
		private volatile boolean _stopped = false;

		Pump(BluetoothSocket from, BluetoothSocket to) {
			_from = shadowOf(from).getOutputStreamSink();
			_to = shadowOf(to).getInputStreamFeeder();
			// The pump runs as soon as it is built; callers only keep it so StopPumps can end it.
			start();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[64];
			try {
				// Polled: a socket's writes don't wake a pipe's blocked reader, which then waits up to a second.
				while (!_stopped) {
					if (_from.available() > 0) {
						// available() > 0 means read returns at least one byte without blocking,
						// at most 64, and exactly that many are forwarded.
						_to.write(buffer, 0, _from.read(buffer));
						_to.flush();
					} else {
						Thread.sleep(1);
					}
				}
			} catch (IOException | InterruptedException err) {
				// The exception ends only this thread; the test sees it as bytes that never
				// arrive.
				throw new RuntimeException(err);
			}
		}
	}

	/**
	 * The pumps of the running test. They are stopped after each test and also mid-test to cut a
	 * link.
	 */
	private final ArrayList<Pump> _pumps = new ArrayList<Pump>();

	@After
	public void StopPumps() {
		for (Pump pump : _pumps) {
			// Each loop ends at its next check of the flag, within about a millisecond. The
			// threads are not joined.
			pump._stopped = true;
		}
	}

	private static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void WaitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times 10 ms, about ten seconds, then asserts, so a condition never met
		// fails the test instead of hanging.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Reads a field of a 9-byte message, most significant bit first. */
	private static int Field(byte[] messages, int message, int startBit, int bits) {
		int value = 0;
		for (int i = startBit; i < startBit + bits; i++) {
			// Bit i lives in byte message*9 + i/8, counted from that byte's top bit. Example:
			// startBit 44, bits 4 reads the low nibble of byte 5; startBit 0, bits 4 on a first
			// byte of 0x30 gives 3.
			value = (value << 1) | ((messages[message * 9 + i / 8] >> (7 - i % 8)) & 1);
		}
		return value;
	}

	/** The user accepts the discoverability prompt: discovery and the accept thread start. */
	private static void Discover(AndroidPluginActivity activity, UnityMultiplayer side) {
		// The request to become discoverable is posted, so the idle is needed before the started
		// intent can be taken.
		side.StartDeviceDiscovery("Fighters", GAME_UUID);
		Idle();
		ShadowActivity shadow = shadowOf(activity);
		// For a discoverable request the platform returns the granted duration in seconds as
		// resultCode, so 300 means accepted.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 300, null);
	}

	private static BluetoothDevice Found(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The broadcast reaches the receiver UnityMultiplayer registered once the looper runs.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Idle();
		return device;
	}

	private static int SyncResults() {
		int results = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bluetooth")) {
			if (item.msg.startsWith("clock synchronization resulted in")) {
				results++;
			}
		}
		return results;
	}

	/** Collects the queued messages that follow the connection-state message until there are count. */
	private static byte[] Receive(UnityMultiplayer side, int count) throws InterruptedException {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		WaitFor(() -> {
			byte[] messages = side.GetMessages();
			// Each poll skips the first 9 bytes, the connection-state record, and appends the
			// rest, e.g. count 2 waits for 18 bytes.
			received.write(messages, 9, messages.length - 9);
			return received.size() >= count * 9;
		});
		return received.toByteArray();
	}

	/** A side that found the server and connected to it as a client. */
	private static UnityMultiplayer ConnectedClient(AndroidPluginActivity activity) throws InterruptedException {
		UnityMultiplayer client = new UnityMultiplayer();
		Idle();
		Discover(activity, client);
		BluetoothDevice server = Found(SERVER_ADDRESS, "Server");
		// Neither the repeated address nor the device without a name is expected to be added, so
		// the count stays 1.
		Found(SERVER_ADDRESS, "Server");
		Found("00:11:22:33:44:56", null);
		assertEquals(1, client.GetDeviceCount());
		assertEquals(server, client.GetDevice(0));
		client.ConnectToDevice(SERVER_ADDRESS);
		// ConnectToDevice connects on a thread of its own, so the test waits for the result.
		WaitFor(client::IsConnected);
		return client;
	}

	/** The client's end of the link: every RFCOMM socket a device makes under Robolectric is this one. */
	private static BluetoothSocket ClientEnd() throws IOException {
		// ScriptMessagesFramingAndStartingOver and the clock test use this shared socket to read
		// and feed the client's side; the retry test clears it to get a new one.
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SERVER_ADDRESS).createRfcommSocketToServiceRecord(UUID.fromString(GAME_UUID));
	}

	@Test
	public void TwoSidesConnectSyncClocksAndExchangeInput() throws Exception {
		AndroidPluginActivity serverActivity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		long serverStart = SystemClock.elapsedRealtime();
		UnityMultiplayer server = new UnityMultiplayer();
		Idle();
		assertTrue(server.IsBluetoothSupported());
		server.EnableBluetooth();
		Idle();
		ShadowActivity shadow = shadowOf(serverActivity);
		Intent enable = shadow.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// The shadow adapter is enabled before the result is delivered, so IsBluetoothEnabled
		// reads true once the callback runs.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadow.receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(server.IsDoneEnabling());
		assertTrue(server.IsBluetoothEnabled());
		Discover(serverActivity, server);
		assertTrue(server.IsDiscoveryAllowed());

		// The client's clock starts a second later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AndroidPluginActivity clientActivity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		// Milliseconds of SystemClock that passed between the two sides starting, which the
		// one-second idle advances.
		int clientLater = (int) (SystemClock.elapsedRealtime() - serverStart);
		UnityMultiplayer client = ConnectedClient(clientActivity);

		// The client's device reaches the server's listening socket.
		BluetoothDevice clientDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
		shadowOf(clientDevice).setName("Client");
		Object acceptThread = ReflectionHelpers.getField(server, "_serverAcceptThread");
		BluetoothServerSocket listening = ReflectionHelpers.getField(acceptThread, "_serverSocket");
		// Taken from the server's accept thread, the listening socket's deviceConnected gives the
		// server-side socket of a client that reached it.
		BluetoothSocket serverEnd = shadowOf(listening).deviceConnected(clientDevice);
		_pumps.add(new Pump(serverEnd, ClientEnd()));
		// One pump in each direction makes the two shadow sockets a two-way link.
		_pumps.add(new Pump(ClientEnd(), serverEnd));

		// Clock sync runs on both sides in turn, so the test waits until both have logged a
		// result.
		WaitFor(() -> SyncResults() == 2);
		assertTrue(server.IsServer());
		assertFalse(client.IsServer());
		assertEquals("Client", server.GetConnectedDeviceName());
		// The two differences are expected equal and opposite: the client started clientLater ms
		// after the server.
		assertEquals(-clientLater, server.GetTimeDifference());
		assertEquals(clientLater, client.GetTimeDifference());
		assertEquals(server.GetServerElapsedTime(), client.GetServerElapsedTime());

		serverActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		byte[] local = server.GetMessages();
		// Two records: the connection state and the local DPAD_LEFT press.
		assertEquals(18, local.length);
		// Bit 49 is 0 in the server's own copy and 1 in the copy the client received.
		assertEquals(0, Field(local, 1, 49, 1));
		byte[] input = Receive(client, 1);
		// The received input record: bits 0-3 read 2, bits 44-47 read 4 for DPAD_LEFT, bit 48
		// reads 1 for a press. Bits 20-43, the 24-bit time field, match the local copy.
		assertEquals(2, Field(input, 0, 0, 4));
		assertEquals(4, Field(input, 0, 44, 4));
		assertEquals(1, Field(input, 0, 48, 1));
		assertEquals(1, Field(input, 0, 49, 1));
		assertEquals(Field(local, 1, 20, 24), Field(input, 0, 20, 24));

		// The link is lost: each side's session ends.
		StopPumps();
		WaitFor(() -> !server.IsConnected() && !client.IsConnected());
		// Once disconnected, the state record's bits 0-3 read 1 and bit 44 reads 0.
		assertEquals(1, Field(server.GetMessages(), 0, 0, 4));
		assertEquals(0, Field(server.GetMessages(), 0, 44, 1));
	}

	@Test
	public void ScriptMessagesFramingAndStartingOver() throws Exception {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		UnityMultiplayer client = ConnectedClient(activity);
		BluetoothSocket link = ClientEnd();

		// A script's message, bit-packed, as the peer reads it.
		int idx = client.SendMessage(new int[] {5, 0, 0, 300, 1}, new int[] {4, 16, 24, 12, 1});
		byte[] sent = new byte[9];
		// No pump runs in this test, so the client's written bytes wait in the sink, and readFully
		// blocks until all 9 are there.
		new DataInputStream(shadowOf(link).getOutputStreamSink()).readFully(sent);
		assertEquals(5, Field(sent, 0, 0, 4));
		assertEquals(idx, Field(sent, 0, 4, 16));
		assertEquals(client.GetWrappedTime(), Field(sent, 0, 20, 24));
		assertEquals(300, Field(sent, 0, 44, 12));
		assertEquals(1, Field(sent, 0, 56, 1));
		// Each sent message takes the next index.
		assertEquals(idx + 1, client.SendMessage(new int[] {5, 0, 0}, new int[] {4, 16, 24}));

		// The peer's bytes: one message split across two reads, the second read ending with another.
		OutputStream peer = shadowOf(link).getInputStreamFeeder();
		// Only the first 5 bytes of a 9-byte record.
		peer.write(new byte[] {0x30, 1, 2, 3, 4});
		peer.flush();
		// Waits until the client's reader has taken those 5 bytes, so the rest comes as a separate
		// read.
		WaitFor(() -> {
			try {
				return link.getInputStream().available() == 0;
			} catch (IOException err) {
				return false;
			}
		});
		// 4 bytes finish the first record and 9 more form a second; Receive expects both whole, 18
		// bytes in the order sent.
		peer.write(new byte[] {5, 6, 7, 8, 0x40, 9, 10, 11, 12, 13, 14, 15, 16});
		peer.flush();
		assertArrayEquals(new byte[] {0x30, 1, 2, 3, 4, 5, 6, 7, 8, 0x40, 9, 10, 11, 12, 13, 14, 15, 16}, Receive(client, 2));

		client.DeclineInvite();
		// DeclineInvite is expected to empty the found-device list and, after an idle, ask again
		// for discoverability.
		assertEquals(0, client.GetDeviceCount());
		Idle();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		client.Reset();
		// Reset is expected to clear the earlier discoverability answer.
		assertFalse(client.IsDiscoveryAnswered());
	}

	@Test
	public void ClientRetriesAfterAFailedConnect() throws Exception {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		UnityMultiplayer client = new UnityMultiplayer();
		Idle();
		Discover(activity, client);
		Found(SERVER_ADDRESS, "Server");

		// The server is out of reach: the socket is closed before the client connects.
		ClientEnd().close();
		client.ConnectToDevice(SERVER_ADDRESS);
		// A failed connect changes no visible state, so the test waits for the connect thread to
		// end.
		WaitFor(() -> ((Thread) ReflectionHelpers.getField(client, "_clientConnectThread")).getState() == Thread.State.TERMINATED);
		assertFalse(client.IsConnected());

		// In reach again, with a new socket: the retry connects.
		ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
		client.ConnectToDevice(SERVER_ADDRESS);
		WaitFor(client::IsConnected);
	}

	@Test
	public void DisposeAfterDiscoveringTwiceLeavesNoReceiver() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		UnityMultiplayer server = new UnityMultiplayer();
		Idle();
		Discover(activity, server);
		// Discovering twice, dispose is still expected to leave no ACTION_FOUND receiver
		// registered.
		Discover(activity, server);

		server.dispose();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
	}

	@Test
	public void DisposeWithoutBluetooth() {
		// A static shadow setting, made before the activity and the UnityMultiplayer are built so
		// both see an adapter without Bluetooth.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Robolectric.buildActivity(AndroidPluginActivity.class).setup();
		UnityMultiplayer side = new UnityMultiplayer();
		Idle();
		assertFalse(side.IsBluetoothSupported());

		side.dispose();
		// curActivity is the activity launched above; dispose is expected to remove the side from
		// its hooks even without Bluetooth.
		assertFalse(AndroidPluginActivity.curActivity.hooks.contains(side));
	}

	@Test
	public void KeysSendOnChangeThroughTheButtonConfig() {
		AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
		UnityMultiplayer side = new UnityMultiplayer();
		Idle();

		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0));
		// Same key down again with repeat count 1; the expected 27 bytes mean this repeat and
		// KEYCODE_A queue nothing.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 1));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// Button config 3 changes the action of BUTTON_X before its release.
		side.SetButtonConfig(3);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X));

		byte[] messages = side.GetMessages();
		assertEquals(27, messages.length);
		// Default config: X blocks (3); config 3: X punches (0).
		assertEquals(3, Field(messages, 1, 44, 4));
		assertEquals(1, Field(messages, 1, 48, 1));
		assertEquals(0, Field(messages, 2, 44, 4));
		assertEquals(0, Field(messages, 2, 48, 1));
	}
}
