/*
 * Drives CallProcessor through call setup and floor control against a real loopback UDP socket,
 * which reads the client's packets and answers with hand-built ones. setUp hands the processor an
 * offer that points at that socket, and the listener proxy starts the VoiceDataPath when the
 * processor offers media, so every test begins in TRYING with the data path open. Timers never run
 * by themselves: Clock only records them, and each test expires them by name, so resends and
 * supervision happen exactly when the test says. Listener callbacks come on other threads, so they
 * are logged as strings and polled.
 */
package app.call.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.eventqueue.EventQueue;
import app.floor.proto.PacketId;
import app.floor.proto.TimerConfig;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;
import app.voice.datapath.VoiceDataPath;

import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.jcommon.RealNetwork;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A group call's floor control on CallProcessor and VoiceDataPath, with a UDP socket on the
 * loopback address playing the server's side of the data path.
 */
public class CallProcessorTest {

	/** Timers fire when the test says so, through the event queue like the scheduler's. */
	private static final class Clock implements TimerService {
		/**
		 * Maps each scheduled task to the delay it asked for; the delay is only recorded, since
		 * nothing here counts it down.
		 */
		final Map<TimerTask2, Long> pending = new ConcurrentHashMap<>();
		/**
		 * Set by the event queue through registerListener; fire hands expired tasks to it.
		 */
		TimerServiceListener listener;

		public void registerListener(TimerServiceListener l) { listener = l; }
		public void stopTimer(TimerTask2 task) { pending.remove(task); }
		public boolean schedule(TimerTask2 task, long ms) { pending.put(task, ms); return true; }
		public boolean isScheduled(TimerTask2 task) { return pending.containsKey(task); }
		/**
		 * Only this time query follows the real clock; expiry happens through fire and nowhere
		 * else.
		 */
		public long currentTime() { return System.currentTimeMillis(); }

		void fire(String name) {
			// Iterates over a copy so removals don't disturb the key set, and the remove result
			// gates onExpired, so a task already stopped or fired never expires twice; matching is
			// on the end of the task's toString, such as "floor" or "supervision".
			for (TimerTask2 t : List.copyOf(pending.keySet()))
				if (t.toString().endsWith(name) && pending.remove(t) != null)
					listener.onExpired(t);
		}
	}

	private static final int CALL_ID = 7;
	private final Clock clock = new Clock();
	private final List<String> events = new CopyOnWriteArrayList<>();
	private DatagramSocket server;
	private SocketAddress client;
	private VoiceDataPath dataPath;
	private CallProcessor processor;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address; setUp puts that port
		// into the offer below.
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Every receive in expect gives up after 5 s with a SocketTimeoutException, which fails
		// the test instead of hanging it.
		server.setSoTimeout(5000);
		EventQueue queue = new EventQueue(clock, true);
		// The voice buffer answers every int method with 0 and every other method with null.
		VoiceBuffer voice = (VoiceBuffer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VoiceBuffer.class }, (p, m, a) -> m.getReturnType() == int.class ? 0 : null);
		dataPath = new VoiceDataPath(0, queue, new RealNetwork(), voice, null);
		processor = new CallProcessor(0, clock, new RealNetwork(), dataPath);
		// Each callback is logged by name, plus its argument after a colon when it has exactly
		// one, e.g. "onCpStateChanged:CONNECTED"; await matches these strings.
		processor.setListener((CallProcessor.CallListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CallProcessor.CallListener.class }, (p, m, a) -> {
					events.add(m.getName() + (a != null && a.length == 1 ? ":" + a[0] : ""));
					if (m.getName().equals("onMediaOffer"))
						return dataPath.start((PacketId) a[0], processor.getCallId(), false, false, 0, null);
					return null;
				}));

		// The offer's address bytes are the loopback address and its sequence field carries the
		// socket's port.
		PacketId offer = new PacketId();
		offer.idBytes = InetAddress.getLoopbackAddress().getAddress();
		offer.sequence = server.getLocalPort();
		TimerConfig timers = new TimerConfig();
		// Requests are resent after 500 ms at most 2 times, a limit the unanswered-request test
		// counts on; the supervision and ping timers matter only when a test fires them.
		timers.resendTimer = timers.floorResendTimer = 500;
		timers.supervisionTimer = 10000;
		timers.floorTakenPingTimer = 2000;
		timers.maxFloorResends = timers.maxResends = 2;
		processor.start();
		// Forwarding TRYING makes the client send a TryingAck whose sequence byte echoes the 3
		// passed here.
		processor.forwardTrying(3, CALL_ID, offer, timers, false);
		assertEquals(3, expect(6));	// TryingAck on the data path
		assertEquals(CallProcessor.CpState.TRYING, processor.getState());
	}

	@After
	public void tearDown() {
		processor.stop();
		server.close();
	}

	/** Waits for the client packet with this opcode and returns its sequence byte. */
	private int expect(int opcode) throws Exception {
		byte[] buf = new byte[1500];
		// Packets with another opcode are skipped, so the wait ends only at the named opcode or at
		// the socket timeout.
		while (true) {
			DatagramPacket d = new DatagramPacket(buf, buf.length);
			server.receive(d);
			// Every received packet updates the client's address, so send replies to wherever the
			// client last sent from; setUp's first expect sets it before any send.
			client = d.getSocketAddress();
			// uplink header: call id, voice sequence, audio length, then IE length and opcode
			if (d.getLength() > 5 && buf[4] == opcode)
				return buf[5] & 0xFF;
		}
	}

	/** Sends a signalling-only packet with one IE: opcode, sequence and body. */
	private void send(int opcode, int seq, int... body) throws Exception {
		// Byte 1 holds the call id, byte 4 the IE length covering opcode, sequence and body, and
		// every other header byte stays zero; e.g. send(14, seq, 0, 60) builds 9 bytes with byte 4
		// set to 4.
		byte[] b = new byte[7 + body.length];
		b[1] = CALL_ID;
		b[4] = (byte) (2 + body.length);
		b[5] = (byte) opcode;
		b[6] = (byte) seq;
		for (int i = 0; i < body.length; i++)
			b[7 + i] = (byte) body[i];
		server.send(new DatagramPacket(b, b.length, client));
	}

	private void await(String event) throws InterruptedException {
		// Polls every 50 ms for at most 100 rounds, about 5 s, and the failing assertion then
		// prints the whole event log.
		for (int i = 0; i < 100 && !events.contains(event); i++)
			Thread.sleep(50);
		assertTrue(event + " in " + events, events.contains(event));
	}

	@Test
	public void grantedFloorTalksAndReleaseReturnsToIdle() throws Exception {
		assertTrue(processor.requestFloor());
		int seq = expect(13);	// FloorRequest
		send(14, seq, 0, 60);	// FloorGrant, 60 s
		assertEquals(seq, expect(8));	// FloorGrantAck
		await("onFloorGranted:" + seq);
		assertEquals(FloorState.GRANTED, processor.getFloorState());
		assertEquals(CallProcessor.CpState.CONNECTED, processor.getState());
		assertTrue(processor.isInCall());

		// isInCall turns false as soon as the release is sent, before the server answers with
		// FloorIdle.
		processor.releaseFloor();
		int rel = expect(16);	// FloorRelease
		assertFalse(processor.isInCall());
		send(17, rel);	// FloorIdle
		assertEquals(rel, expect(18));	// FloorIdleAck
		await("onFloorIdle");
		assertEquals(FloorState.IDLE, processor.getFloorState());
		// Comparing the log from the first PTT change onward fixes the order: CONNECTED comes
		// after PTT turns true and before the grant callback.
		assertEquals("[onPttStateChanged:true, onCpStateChanged:CONNECTED, onFloorGranted:" + seq + ", onPttStateChanged:false, onFloorIdle]",
				events.subList(events.indexOf("onPttStateChanged:true"), events.size()).toString());
	}

	@Test
	public void deniedFloorReturnsToIdle() throws Exception {
		assertTrue(processor.requestFloor());
		// Both the denial and its ack carry the request's sequence byte.
		int seq = expect(13);
		send(2, seq);	// FloorDeny
		assertEquals(seq, expect(19));	// FloorDenyAck
		await("onFloorDenied");
		assertEquals(FloorState.IDLE, processor.getFloorState());
		await("onPttStateChanged:false");	// told after onFloorDenied, off the test's thread
	}

	@Test
	public void unansweredFloorRequestIsResentThenDenied() throws Exception {
		assertTrue(processor.requestFloor());
		int seq = expect(13);
		// With maxFloorResends at 2, the first two expiries each resend the request under its
		// original sequence, and the third gives up with a denial.
		clock.fire("floor");
		clock.fire("floor");
		assertEquals(seq, expect(13));
		assertEquals(seq, expect(13));
		clock.fire("floor");
		await("onFloorDenied");
		assertEquals(FloorState.IDLE, processor.getFloorState());
	}

	@Test
	public void silentServerFailsSupervisionAndEndsCall() throws Exception {
		events.clear();	// the start's own change to IDLE
		// With no server traffic, expiring supervision raises onError, then ends the call with 5
		// and stops the data path.
		clock.fire("supervision");
		await("onError");
		await("onCallEnded:5");
		await("onCpStateChanged:IDLE");	// the call ends on the event queue after onError
		assertEquals(CallProcessor.CpState.IDLE, processor.getState());
		assertFalse(dataPath.isStarted());
	}
}
