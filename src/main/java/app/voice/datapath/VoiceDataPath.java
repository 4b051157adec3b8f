/*
 * Runs one call's voice and signalling path over a UDP socket. Recorded voice blobs are packed,
 * optionally encrypted and signed, and sent with a rolling 8-bit sequence. Received packets are
 * checked for call id, their signalling elements are passed to a DataPathListener, and their audio
 * is reordered, concealed or dropped before playback. Callbacks from the voice buffer and the
 * socket only post events to the EventQueue, and each event's process() does the work after
 * checking the current state and socket. An integer state named by StateNames gates the flow, and
 * while voice is being sent some acks ride in the next voice packet as pooled elements instead of
 * separate packets.
 */
package app.voice.datapath;

import app.eventqueue.EventQueue;
import app.floor.proto.PacketId;
import app.ptt.network.CallService;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TransportSocket;
import app.ptt.network.UdpSocket;
import app.ptt.network.VoiceBuffer;

import codec.exception.CodecException;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;

import java.util.UUID;
import java.util.Vector;

public final class VoiceDataPath {
    /**
     * Sequence number for the next outgoing voice packet. flushVoiceBlobs advances it by one
     * modulo 256 for each packet, so 255 is followed by 0. Signalling-only packets carry 0 in that
     * position instead.
     */
    private int txSeq;
    /**
     * Call identifier passed to the voice listener. Recording callbacks on voiceListener happen
     * only while this field and voiceListener are both non-null.
     */
    private UUID sessionUuid;
    /**
     * Names indexed by signalling opcode, used only for log text. processSoDPacket shows index 0
     * and out-of-range opcodes as Unknown.
     */
    private String[] opcodeNames;
    private EventQueue eventQueue;
    /**
     * A single listener is registered on every socket this class creates, so socket events are
     * told apart by the socket recorded when each event is posted.
     */
    private SocketListener socketListener;
    private DataPathListener listener;
    private UdpSocket udpSocket;
    /**
     * Free signalling elements. The constructor fills it with 16, allocateSigPacket takes from it
     * and returnSigPacket gives back, each while synchronized on the vector itself.
     */
    private final Vector<SigPacket> sigPool;
    /**
     * Signalling elements waiting to ride in an outgoing voice packet, in FIFO order.
     * flushVoiceBlobs appends at most one of them to each packet.
     */
    private final Vector<SigPacket> sigQueue;
    private VoiceBuffer voiceBlobs;
    private NetworkInterface2 transport;
    /**
     * Recorded blobs waiting to be sent, first in, first out. It fills while recording and is
     * drained by flushVoiceBlobs, or emptied without sending by dropPendingVoice and stop.
     */
    private final Vector<VoiceBuffer.VoiceBlob> blobQueue;
    /**
     * Remote endpoint used by connectSocket. It is null until start and again after stop, and no
     * socket can be opened without it.
     */
    private PacketId descriptor;
    private CryptoService cipher;
    /**
     * Current state code as named by StateNames. Changing it through changeState makes the flush
     * and drop side effects run.
     */
    private int state;
    /**
     * Next expected incoming sequence number, modulo 256. The first audio packet after start sets
     * it, and handleAudioPacket and fillHole advance it.
     */
    private int rxSeq;
    /**
     * IP type-of-service value. connectSocket applies it only when it lies between 1 and 255.
     */
    private int tos;
    /**
     * When set, voice blobs are zero-padded and encrypted, the audio length includes a pad-count
     * byte, and location elements use the 32-byte encrypted form.
     */
    private boolean encrypted;
    /**
     * When set, outgoing packets get an HMAC signature element, and incoming packets with elements
     * after the audio must pass verifySignature.
     */
    private boolean signed;
    /**
     * At most one received packet that arrived ahead of rxSeq. It is held until the gap before it
     * is filled or given up.
     */
    private Packet queuedPacket;
    /**
     * Set from the annotate argument of start. It adds the vocoder-format marker and the optional
     * statistics elements to outgoing packets.
     */
    private boolean markerEnabled;
    /**
     * False until the first audio packet after start. That packet then sets rxSeq instead of being
     * judged as a gap.
     */
    private boolean seqStarted;
    /**
     * Numeric id of this data path. It is passed to the cipher and the voice buffer to select
     * per-session state, and it appears in log lines.
     */
    private int sessionId;
    /**
     * Written at the head of every outgoing packet and compared with the first 16 bits of every
     * incoming one. It is 65535 until start sets it.
     */
    private int callId;
    /**
     * Counter for outgoing location elements. It is written into the element and used as the
     * cipher sequence when the element is encrypted; start resets it to 0.
     */
    private int locSeq;
    /**
     * True between start and stop. Received packets and socket status and error events are ignored
     * while it is false.
     */
    private boolean started;
    private CallService voiceListener;

    /**
     * One signalling element in a reusable 8-byte buffer. The senders fill three bytes: element
     * length 2, opcode and sequence. hasSigOfType reads the opcode at index 1.
     */
    private static final class SigPacket {
        public byte[] data;
        public int length;

        public SigPacket() {
            this.data = new byte[8];
            this.length = 0;
        }
    }

    /**
     * Posted when the voice buffer reports a completed blob burst. In RECORDANDSEND or SEND it
     * sends blobQueue onto the network; in any other state it only logs and leaves the queue as it
     * is.
     */
    private final class FlowDisabledEvent extends EventQueue.Event {
        @Override
        public void process() {
            if (VoiceDataPath.this.state == 3 || VoiceDataPath.this.state == 4)
                VoiceDataPath.this.flushVoiceBlobs();
            else
                DebugLog.debug2(8, "DP[", VoiceDataPath.this.sessionId, "]: flow disabled");
        }
    }

    /**
     * Posted when a socket reports it is connected. The socket captured at posting must still be
     * current, otherwise the event of a replaced socket is discarded.
     */
    private final class SocketStatusEvent extends EventQueue.Event {
        private UdpSocket socket;

        public SocketStatusEvent(UdpSocket socket) {
            this.socket = socket;
        }

        @Override
        public void process() {
            if (this.socket != VoiceDataPath.this.udpSocket) {
                DebugLog.debug2(8, "DP[", VoiceDataPath.this.sessionId, "]: UDP Socket mismatch. Drop status event.");
                return;
            }
            // While started, a Hello goes out on every connect, including reconnects after errors,
            // and the listener gets code 0.
            if (VoiceDataPath.this.started) {
                VoiceDataPath.this.sendHello();
                VoiceDataPath.this.listener.onError(0);
            }
        }
    }

    /**
     * Posted on a socket error. An error from a stale socket is ignored. For the current socket,
     * while started, connectSocket closes it and opens a new one.
     */
    private final class SocketErrorEvent extends EventQueue.Event {
        private UdpSocket socket;
        private String errorText;
        private int errorCode;

        public SocketErrorEvent(UdpSocket socket, int errorCode, String errorText) {
            this.socket = socket;
            this.errorCode = errorCode;
            this.errorText = errorText;
        }

        @Override
        public void process() {
            if (this.socket != VoiceDataPath.this.udpSocket) {
                DebugLog.debug2(8, "DP[", VoiceDataPath.this.sessionId, "]: UDP Socket mismatch. Drop error event.");
                return;
            }
            DebugLog.debug4(1, "DP[", VoiceDataPath.this.sessionId, "]: Socket error: ", Integer.toString(this.errorCode) + ": ", this.errorText);
            if (VoiceDataPath.this.started)
                VoiceDataPath.this.connectSocket();
        }
    }

    /**
     * Posted for errors from the voice buffer, keyed by severity. Severity 0 is only logged.
     * Severity 2 ends recording by moving to IDLE and reporting onStopped. Severity 1 is an
     * underflow that triggers a flush while sending, or error code 1 otherwise. Other severities
     * do nothing.
     */
    private final class ErrorEvent extends EventQueue.Event {
        private String message;
        private int severity;

        public ErrorEvent(int severity, String message) {
            this.severity = severity;
            this.message = message;
        }

        @Override
        public void process() {
            if (this.severity == 0) {
                DebugLog.debug3(1, "DP[", VoiceDataPath.this.sessionId, "]: Player stopped error: ", this.message);
            } else if (this.severity == 2) {
                DebugLog.debug5(1, "DP[", VoiceDataPath.this.sessionId, "]: Recorder stopped error: ", StateNames.describe(VoiceDataPath.this.state), ": ", this.message);
                VoiceDataPath.this.changeState(0);
                VoiceDataPath.this.listener.onStopped();
            } else if (this.severity == 1) {
                DebugLog.debug2(2, "DP[", VoiceDataPath.this.sessionId, "]: Player Underflow");
                if (VoiceDataPath.this.state == 3 || VoiceDataPath.this.state == 4) {
                    VoiceDataPath.this.flushVoiceBlobs();
                } else {
                    VoiceDataPath.this.listener.onError(1);
                }
            }
        }
    }

    /**
     * Posted when recording has finished. RECORDANDSEND becomes SEND, so sending runs to the end
     * of the queue. RECORD becomes WAITTOSEND, so the blobs wait for startSending.
     */
    private final class RecordCompleteEvent extends EventQueue.Event {
        @Override
        public void process() {
            DebugLog.debug3(8, "DP[", VoiceDataPath.this.sessionId, "]: recordComplete in state ", StateNames.describe(VoiceDataPath.this.state));
            if (VoiceDataPath.this.state == 3) {
                VoiceDataPath.this.changeState(4);
            } else if (VoiceDataPath.this.state == 1) {
                VoiceDataPath.this.changeState(2);
            } else {
                DebugLog.debug4(2, "DP[", VoiceDataPath.this.sessionId, "]: Bad state(", StateNames.describe(VoiceDataPath.this.state), ") in recordComplete");
            }
        }
    }

    /**
     * Posted with raw samples from the recorder. Only RECORD and RECORDANDSEND accept them; in
     * other states they are logged and ignored.
     */
    private final class RecordedSamplesEvent extends EventQueue.Event {
        private short[] samples;

        public RecordedSamplesEvent(short[] samples) {
            this.samples = samples;
        }

        @Override
        public void process() {
            if (VoiceDataPath.this.state == 1 || VoiceDataPath.this.state == 3) {
                // The voice buffer returns null while it is still gathering samples for a blob,
                // and nothing is queued then.
                VoiceBuffer.VoiceBlob blob = VoiceDataPath.this.voiceBlobs.recordSamples(this.samples);
                if (blob != null)
                    VoiceDataPath.this.queueVoiceBlob(blob);
            } else {
                DebugLog.debug4(2, "DP[", VoiceDataPath.this.sessionId, "]: Wrong state(", StateNames.describe(VoiceDataPath.this.state), ") in recordedVoiceData");
            }
        }
    }

    /**
     * Posted with a blob the voice buffer has already encoded. Outside RECORD and RECORDANDSEND,
     * the blob is released back to the voice buffer instead of being queued.
     */
    private final class RecordedBlobEvent extends EventQueue.Event {
        private VoiceBuffer.VoiceBlob blob;

        public RecordedBlobEvent(VoiceBuffer.VoiceBlob blob) {
            this.blob = blob;
        }

        @Override
        public void process() {
            if (VoiceDataPath.this.state == 1 || VoiceDataPath.this.state == 3) {
                VoiceDataPath.this.queueVoiceBlob(this.blob);
            } else {
                DebugLog.debug4(2, "DP[", VoiceDataPath.this.sessionId, "]: Wrong state(", StateNames.describe(VoiceDataPath.this.state), ") in recordedVoiceBlob");
                VoiceDataPath.this.voiceBlobs.release(this.blob);
            }
        }
    }

    /**
     * Receives recorder callbacks from the voice buffer and turns each one into an event on the
     * queue. State checks and queue changes therefore happen when the event is processed, not
     * inside the callback.
     */
    private final class ProtocolListener implements VoiceBuffer.VoiceBufferListener {
        @Override
        public void recordedVoiceBlob(VoiceBuffer.VoiceBlob blob) {
            VoiceDataPath.this.eventQueue.post(new RecordedBlobEvent(blob));
        }

        @Override
        public void voiceBlobBurstComplete() {
            VoiceDataPath.this.eventQueue.post(new FlowDisabledEvent());
        }

        @Override
        public void recordedVoiceData(short[] samples) {
            VoiceDataPath.this.eventQueue.post(new RecordedSamplesEvent(samples));
        }

        @Override
        public void error(int severity, String message) {
            VoiceDataPath.this.eventQueue.post(new ErrorEvent(severity, message));
        }

        @Override
        public void recordComplete() {
            VoiceDataPath.this.eventQueue.post(new RecordCompleteEvent());
        }
    }

    /**
     * Carries one received packet to the event queue. process() checks the socket, the started
     * flag, the minimum length and the call id. It then handles the signalling elements first and
     * finally places the audio in sequence order.
     */
    private final class PacketEvent extends EventQueue.Event {
        private Packet packet;
        private UdpSocket socket;

        public PacketEvent(UdpSocket socket, Packet packet) {
            this.socket = socket;
            this.packet = packet;
        }

        @Override
        public void process() {
            if (this.socket != VoiceDataPath.this.udpSocket) {
                DebugLog.debug2(8, "DP[", VoiceDataPath.this.sessionId, "]: UDP Socket mismatch. Drop packet event.");
                return;
            }
            // Packets that arrive after stop are freed without being parsed.
            if (!VoiceDataPath.this.started) {
                DebugLog.debug2(2, "DP[", VoiceDataPath.this.sessionId, "]: not running in packet event");
                VoiceDataPath.this.transport.freePacket(this.packet);
                return;
            }
            // Four bytes are the minimum header: a 16-bit call id, a sequence byte and an audio
            // length byte.
            if (this.packet.len < 4) {
                DebugLog.debug3(2, "DP[", VoiceDataPath.this.sessionId, "]: invalid length packet ", Integer.toString(this.packet.len));
                VoiceDataPath.this.transport.freePacket(this.packet);
                return;
            }
            // Only the expected call id is accepted, and the comparison uses all 16 bits.
            int callid = this.packet.unpack16();
            if (callid != VoiceDataPath.this.callId) {
                DebugLog.debug5(2, "DP[", VoiceDataPath.this.sessionId, "]: Dropping packet with invalid callid: ", Integer.toString(callid), " != ", Integer.toString(VoiceDataPath.this.callId));
                VoiceDataPath.this.transport.freePacket(this.packet);
                return;
            }
            // Signalling elements are handled before the audio, even for packets whose audio is
            // later dropped. processSoDPacket moves the read position, so the header is re-read
            // from the start afterwards.
            VoiceDataPath.this.processSoDPacket(this.packet);
            this.packet.reset();
            this.packet.unpack16();
            int seq = this.packet.unpack8();
            int audiolen = this.packet.unpack8();
            // Sequence 0 with no audio marks a signalling-only packet, the way the send methods
            // build them. Nothing is played and rxSeq stays as it is.
            if (seq == 0 && audiolen == 0) {
                VoiceDataPath.this.transport.freePacket(this.packet);
                return;
            }
            // Audio is played only in PLAY. In other states the packet is freed once its
            // signalling has been handled.
            if (VoiceDataPath.this.state != 5) {
                DebugLog.debug3(2, "DP[", VoiceDataPath.this.sessionId, "]: Dropping audio packet in state ", StateNames.describe(VoiceDataPath.this.state));
                VoiceDataPath.this.transport.freePacket(this.packet);
                return;
            }
            VoiceDataPath.this.listener.onAudioReceived();
            DebugLog.debug7(4, "DP[", VoiceDataPath.this.sessionId, "]: RX ", Integer.toString(this.packet.pktNum), " DATA: ", Integer.toString(seq), ": ", Integer.toString(this.packet.len));
            // The first audio packet after start defines the expected number, so playback never
            // begins with a gap.
            if (!VoiceDataPath.this.seqStarted) {
                VoiceDataPath.this.seqStarted = true;
                VoiceDataPath.this.rxSeq = seq;
            }
            // In order: the packet plays, then the held packet is checked to see whether it is now
            // next. Example: with rxSeq 7, packet 7 plays and rxSeq becomes 8, so a held packet
            // numbered 8 plays right after it.
            if (VoiceDataPath.this.rxSeq == seq) {
                VoiceDataPath.this.handleAudioPacket(this.packet);
                if (VoiceDataPath.this.queuedPacket != null) {
                    VoiceDataPath.this.queuedPacket.reset();
                    VoiceDataPath.this.queuedPacket.unpack16();
                    if (VoiceDataPath.this.queuedPacket.unpack8() == VoiceDataPath.this.rxSeq) {
                        VoiceDataPath.this.handleAudioPacket(VoiceDataPath.this.queuedPacket);
                        VoiceDataPath.this.queuedPacket = null;
                    }
                }
            } else if ((seq < VoiceDataPath.this.rxSeq && VoiceDataPath.this.rxSeq - seq < 64) || (VoiceDataPath.this.rxSeq < 64 && 255 - seq + VoiceDataPath.this.rxSeq < 64)) {
                DebugLog.debug2(2, "DP[", VoiceDataPath.this.sessionId, "]: Dropping late packet");
                VoiceDataPath.this.transport.freePacket(this.packet);
            } else if ((seq > VoiceDataPath.this.rxSeq && seq - VoiceDataPath.this.rxSeq < 64) || (seq < 64 && 255 - VoiceDataPath.this.rxSeq + seq < 64)) {
                // When a packet is already held, a second early packet ends the wait, and the gap
                // is concealed up to the new packet.
                if (VoiceDataPath.this.queuedPacket != null) {
                    VoiceDataPath.this.queuedPacket.reset();
                    VoiceDataPath.this.queuedPacket.unpack16();
                    int firstSeq = VoiceDataPath.this.queuedPacket.unpack8();
                    int dropped = 0;
                    DebugLog.debug3(2, "DP[", VoiceDataPath.this.sessionId, "]: Filling hole and playing queued packet, seq=", Integer.toString(firstSeq));
                    // fillHole and handleAudioPacket each advance rxSeq by one modulo 256, so this
                    // loop walks rxSeq up to seq. Each missing number between them is concealed
                    // by fillHole and counted as dropped, and the queued packet is played when its
                    // number comes up.
                    while (VoiceDataPath.this.rxSeq != seq) {
                        if (VoiceDataPath.this.queuedPacket != null && VoiceDataPath.this.rxSeq == firstSeq) {
                            DebugLog.debug3(2, "DP[", VoiceDataPath.this.sessionId, "]: Play queued packet, seq=", Integer.toString(firstSeq));
                            VoiceDataPath.this.handleAudioPacket(VoiceDataPath.this.queuedPacket);
                            VoiceDataPath.this.queuedPacket = null;
                        } else {
                            VoiceDataPath.this.fillHole(VoiceDataPath.this.rxSeq);
                            dropped++;
                        }
                    }
                    // The count covers only the numbers concealed by fill blobs, not the held
                    // packet that was played.
                    VoiceDataPath.this.listener.onBlobsDropped(dropped);
                    VoiceDataPath.this.handleAudioPacket(this.packet);
                    // The held packet may come right after the new one. Example: rxSeq 5, held 10,
                    // new 9. Holes 5 to 8 are filled, 9 plays and rxSeq becomes 10, so the held 10
                    // plays here. A held number further ahead stays held.
                    if (VoiceDataPath.this.queuedPacket != null && VoiceDataPath.this.rxSeq == firstSeq) {
                        VoiceDataPath.this.handleAudioPacket(VoiceDataPath.this.queuedPacket);
                        VoiceDataPath.this.queuedPacket = null;
                    }
                } else {
                    // Only one packet is held at a time, so this first early packet waits here for
                    // the missing ones.
                    DebugLog.debug6(2, "DP[", VoiceDataPath.this.sessionId, "]: Seq gap ", Integer.toString(VoiceDataPath.this.rxSeq), " != ", Integer.toString(seq), ". Queueing for later");
                    VoiceDataPath.this.queuedPacket = this.packet;
                }
            } else {
                // The numbers are 64 or more apart in both directions. The path resynchronises to
                // the new number, reports 255 as dropped, plays the packet and frees any held
                // packet.
                DebugLog.debug2(2, "DP[", VoiceDataPath.this.sessionId, "]: Large sequence gap. Fixing...");
                VoiceDataPath.this.listener.onBlobsDropped(255);
                VoiceDataPath.this.rxSeq = seq;
                VoiceDataPath.this.handleAudioPacket(this.packet);
                if (VoiceDataPath.this.queuedPacket != null) {
                    VoiceDataPath.this.queuedPacket.reset();
                    int firstSeq = VoiceDataPath.this.queuedPacket.unpack8();
                    DebugLog.debug3(2, "DP[", VoiceDataPath.this.sessionId, "]: drop queued packet: ", Integer.toString(firstSeq));
                    VoiceDataPath.this.transport.freePacket(VoiceDataPath.this.queuedPacket);
                    VoiceDataPath.this.queuedPacket = null;
                }
            }
        }
    }

    /**
     * Registered on each socket. It posts events tagged with udpSocket as it is at posting time,
     * which lets process() ignore events that arrive after the socket was replaced.
     */
    private final class SocketListener implements TransportSocket.TransportSocketListener {
        @Override
        public void onConnected() {
            VoiceDataPath.this.eventQueue.post(new SocketStatusEvent(VoiceDataPath.this.udpSocket));
        }

        @Override
        public void onPacketReceived(Packet packet) {
            VoiceDataPath.this.eventQueue.post(new PacketEvent(VoiceDataPath.this.udpSocket, packet));
        }

        @Override
        public void error(int errorCode, String errorText) {
            VoiceDataPath.this.eventQueue.post(new SocketErrorEvent(VoiceDataPath.this.udpSocket, errorCode, errorText));
        }
    }

    /**
     * Receives parsed signalling, audio activity and error codes. The error codes raised in this
     * class are: 0 after a socket connects, 1 for a player underflow outside sending, 2 for an
     * encrypt or decrypt failure, and 3 when no packet could be allocated.
     */
    public static interface DataPathListener {
        void onAck(int seq);

        void onAudioReceived();

        void onBlobsDropped(int count);

        void onBye(int seq, boolean reasonFlag, int reason);

        void onByeAck(int seq);

        void onCancel(int seq, int reason);

        void onCancelAck(int seq);

        void onEmergencyState(int seq, EmergencyState emergencyState, int extra, int[] users);

        void onEmergencyStateAck(int seq);

        void onError(int code);

        void onFloorDeny(int seq);

        void onFloorGrant(int seq, int ttl);

        void onFloorIdle(int seq);

        void onFloorRevoke(int seq);

        void onFloorTaken(int seq, int silenceOk, int queuePosition, boolean sifted);

        void onFloorTakenName(int seq, int silenceOk, int queuePosition, String username, int type, boolean sifted);

        void onLocation(int sent, LocationInfo locationInfo);

        void onNotify(int seq, int extra, int[] codes);

        void onOk(int seq);

        void onPacketReceived();

        void onPacketSent();

        void onRinging(int seq);

        void onRingingAck(int seq);

        void onStopped();
    }

    /**
     * Maps state codes to log names. startRecording moves IDLE to RECORD. startSending moves
     * RECORD to RECORDANDSEND and WAITTOSEND to SEND. Record-complete moves RECORDANDSEND to SEND
     * and RECORD to WAITTOSEND. startPlaying moves IDLE to PLAY. The stop methods return to IDLE,
     * and SEND also returns to IDLE once its queue is drained.
     */
    public static final class StateNames {
        public static String describe(int state) {
            switch (state) {
                case 0:
                    return "IDLE";
                case 3:
                    return "RECORDANDSEND";
                case 1:
                    return "RECORD";
                case 2:
                    return "WAITTOSEND";
                case 4:
                    return "SEND";
                case 5:
                    return "PLAY";
            }
            return "UNKNOWN";
        }
    }

    /**
     * Takes the oldest free element from the pool. It returns null once all 16 are in use, and the
     * callers then send a standalone packet instead.
     */
    private SigPacket allocateSigPacket() {
        synchronized (this.sigPool) {
            if (!this.sigPool.isEmpty()) {
                SigPacket p = this.sigPool.firstElement();
                this.sigPool.removeElement(p);
                return p;
            }
            DebugLog.debug2(2, "DP[", this.sessionId, "]: Fail allocateSigPacket: SigPacket pool drained");
            return null;
        }
    }

    /**
     * Sets defaults, registers a ProtocolListener with the voice buffer under this id, and fills
     * the signalling pool with 16 elements. cipher may be null as far as the state methods go,
     * since they check it. listener is called without null checks, so setListener must come before
     * any traffic.
     */
    public VoiceDataPath(int id, EventQueue queue, NetworkInterface2 transport, VoiceBuffer voice, CryptoService cipher) {
        this.udpSocket = null;
        this.sigPool = new Vector();
        this.sigQueue = new Vector();
        this.queuedPacket = null;
        this.blobQueue = new Vector();
        this.started = false;
        this.state = 0;
        this.txSeq = 0;
        this.rxSeq = 0;
        this.callId = 65535;
        this.locSeq = 0;
        this.seqStarted = false;
        this.descriptor = null;
        this.tos = 0;
        this.encrypted = false;
        this.signed = false;
        this.markerEnabled = false;
        this.listener = null;
        this.voiceListener = null;
        this.sessionUuid = null;
        this.opcodeNames = new String[]{"Unknown", "Notify", "FloorDeny", "Hello", "FloorTaken", "NotifyAck", "TryingAck", "Ack", "FloorGrantAck", "FloorTakenName", "HelloAck", "HmacSignature", "FloorTakenPing", "FloorRequest", "FloorGrant", "FloorTakenAck", "FloorRelease", "FloorIdle", "FloorIdleAck", "FloorDenyAck", "FloorRevoke", "FloorRevokeAck", "Cancel", "CancelAck", "Bye", "ByeAck", "Ok", "Location", "Ringing", "RingingAck", "LocationV9", "NotifyV11", "FIXME", "FIXME", "FIXME", "FIXME", "FIXME", "EmergencyState", "EmergencyStateAck"};
        this.sessionId = id;
        this.eventQueue = queue;
        this.transport = transport;
        this.voiceBlobs = voice;
        voice.setRecorderObserver(id, new ProtocolListener());
        this.cipher = cipher;
        this.socketListener = new SocketListener();
        for (int i = 0; i < 16; i++)
            this.sigPool.addElement(new SigPacket());
    }

    public void setListener(DataPathListener listener) {
        this.listener = listener;
    }

    public void setVoiceListener(CallService listener) {
        this.voiceListener = listener;
    }

    /**
     * Works only from IDLE. The cipher's sequence start for this session is set before entering
     * RECORD; in other states the call logs and changes nothing.
     */
    public synchronized void startRecording(int seq) {
        if (this.state == 0) {
            if (this.cipher != null)
                this.cipher.setGlobalSequenceStart(this.sessionId, seq);
            changeState(1);
        } else {
            DebugLog.debug4(2, "DP[", this.sessionId, "]: Bad state(", StateNames.describe(this.state), ") in startRecording");
        }
    }

    /**
     * Any recording or sending state returns to IDLE, which discards the blobs still queued. PLAY
     * and IDLE are left unchanged.
     */
    public synchronized void stopRecording() {
        if (this.state == 1 || this.state == 3 || this.state == 2 || this.state == 4)
            changeState(0);
    }

    /**
     * RECORD becomes RECORDANDSEND and WAITTOSEND becomes SEND. Entering either state through
     * changeState immediately sends every blob recorded so far.
     */
    public synchronized void startSending(int seq) {
        if (this.state == 1) {
            if (this.cipher != null)
                this.cipher.setGlobalSequenceStart(this.sessionId, seq);
            changeState(3);
        } else if (this.state == 2) {
            if (this.cipher != null)
                this.cipher.setGlobalSequenceStart(this.sessionId, seq);
            changeState(4);
        } else {
            DebugLog.debug4(2, "DP[", this.sessionId, "]: Bad state(", StateNames.describe(this.state), ") in startSending");
        }
    }

    /**
     * Only WAITTOSEND and SEND are stopped here; RECORDANDSEND and the other states stay as they
     * are.
     */
    public synchronized void stopSending() {
        if (this.state == 2 || this.state == 4)
            changeState(0);
    }

    /**
     * Works only from IDLE. The cipher sequence start is set before PLAY, as in the other start
     * methods.
     */
    public synchronized void startPlaying(int globalSeq) {
        if (this.state == 0) {
            if (this.cipher != null)
                this.cipher.setGlobalSequenceStart(this.sessionId, globalSeq);
            changeState(5);
        } else {
            DebugLog.debug4(2, "DP[", this.sessionId, "]: Bad state(", StateNames.describe(this.state), ") in startPlaying");
        }
    }

    public synchronized void stopPlaying() {
        if (this.state == 5) {
            // This must run before changeState(0), because fillHole conceals nothing outside PLAY.
            // The held packet is then played behind one fill blob instead of being lost.
            flushQueuedPacket();
            changeState(0);
        } else {
            DebugLog.debug4(2, "DP[", this.sessionId, "]: Bad state(", StateNames.describe(this.state), ") in stopPlaying");
        }
    }

    private void flushQueuedPacket() {
        if (this.queuedPacket != null) {
            Packet p = this.queuedPacket;
            this.queuedPacket = null;
            // data[2] is the sequence byte that follows the 16-bit call id.
            fillHole(p.data[2] & 0xFF);
            handleAudioPacket(p);
        }
    }

    /**
     * Gives an element back to the pool. Returning the same element twice throws, so the pool
     * never holds duplicates.
     */
    private void returnSigPacket(SigPacket p) throws RuntimeException {
        synchronized (this.sigPool) {
            if (!this.sigPool.contains(p)) {
                this.sigPool.addElement(p);
            } else {
                throw new RuntimeException("Double Free SigPacket");
            }
        }
    }

    private void queueSigPacket(SigPacket p) {
        synchronized (this.sigQueue) {
            this.sigQueue.addElement(p);
        }
    }

    private SigPacket pollSigQueue() {
        synchronized (this.sigQueue) {
            if (!this.sigQueue.isEmpty()) {
                SigPacket p = this.sigQueue.firstElement();
                this.sigQueue.removeElement(p);
                return p;
            }
            return null;
        }
    }

    private void queueVoiceBlob(VoiceBuffer.VoiceBlob blob) {
        synchronized (this.blobQueue) {
            this.blobQueue.addElement(blob);
        }
    }

    private VoiceBuffer.VoiceBlob pollVoiceBlob() {
        synchronized (this.blobQueue) {
            if (!this.blobQueue.isEmpty()) {
                VoiceBuffer.VoiceBlob blob = this.blobQueue.firstElement();
                this.blobQueue.removeElement(blob);
                return blob;
            }
            return null;
        }
    }

    /**
     * Reads index 1, the opcode byte, of each queued element. The ack senders use it so that at
     * most one element of each ack type waits in the queue.
     */
    private boolean hasSigOfType(int type) {
        for (SigPacket p : this.sigQueue) {
            if (p.data[1] == type)
                return true;
        }
        return false;
    }

    /**
     * Conceals one missing sequence number in PLAY. The voice buffer makes a fill blob for that
     * number and plays it, then rxSeq moves on by one. Outside PLAY nothing is played and rxSeq is
     * not advanced.
     */
    private void fillHole(int seq) {
        if (this.state != 5) {
            DebugLog.debug3(2, "DP[", this.sessionId, "]: Incorrect state in fillHole: ", StateNames.describe(this.state));
            return;
        }
        VoiceBuffer.VoiceBlob blob = this.voiceBlobs.createFillBlob(this.sessionId, seq);
        this.voiceBlobs.playBlob(this.sessionId, blob);
        if (this.voiceListener != null && this.sessionUuid != null) {
            // The listener gets a copy under the missing number so its record has no gap,
            // encrypted as the received blobs are; the copy is released right after.
            VoiceBuffer.VoiceBlob dupes = blob.clone();
            if (this.encrypted)
                this.cipher.encryptVoiceBlob(this.sessionId, seq, dupes);
            this.voiceListener.recordVoiceBlob(this.sessionUuid, seq, dupes);
            this.voiceBlobs.release(dupes);
        }
        this.rxSeq = (this.rxSeq + 1) % 256;
    }

    /**
     * Appends a location element when loc is given: length, opcode 30, locSeq, a zero byte, then
     * 17 position bytes (valid 1, latitude 4, longitude 4, four 16-bit fields 8). Length 20 covers
     * the opcode, two header bytes and 17 bytes. The encrypted form adds 15 zero bytes to fill a
     * 32-byte block, which gives 35.
     */
    private boolean writeLocation(Packet pkt, LocationInfo loc) {
        if (loc != null) {
            if (this.encrypted) {
                pkt.pack8(35);
            } else {
                pkt.pack8(20);
            }
            pkt.pack8(30);
            pkt.pack8(this.locSeq);
            pkt.pack8(0);
            // Start of the position bytes, which are encrypted in place.
            int loc_index = pkt.len;
            pkt.pack8(loc.valid);
            pkt.pack32(loc.latitude);
            pkt.pack32(loc.longitude);
            pkt.pack16(loc.altitude);
            pkt.pack16(loc.heading);
            pkt.pack16(loc.speed);
            pkt.pack16(loc.accuracy);
            if (this.encrypted) {
                for (int i = 0; i < 15; i++)
                    pkt.pack8(0);
                // On failure pkt has already been freed here, so callers must return without
                // touching it. A null loc writes nothing and returns true.
                if (!this.cipher.encryptCallData(this.sessionId, this.locSeq, 30, pkt.data, loc_index, 32)) {
                    DebugLog.debug2(1, "DP[", this.sessionId, "]: Encrypt Failure in Location IE");
                    this.transport.freePacket(pkt);
                    this.listener.onError(2);
                    return false;
                }
            }
            // locSeq advances only after a successful write, so each element sent gets its own
            // cipher sequence.
            this.locSeq++;
        }
        return true;
    }

    /**
     * Appends a call statistics element (length 11, opcode 40) only when markers are on and stats
     * is given. The opcode, zero byte, mode, two 16-bit values and four single bytes add up to 11
     * bytes after the length byte.
     */
    private void writeVoiceInfo(Packet pkt, CallStats stats) {
        if (this.markerEnabled && stats != null) {
            pkt.pack8(11);
            pkt.pack8(40);
            pkt.pack8(0);
            pkt.pack8(stats.mode);
            pkt.pack16(stats.durationMs);
            pkt.pack16(stats.sampleCount);
            pkt.pack8(stats.codec);
            pkt.pack8(stats.jitter);
            pkt.pack8(stats.loss);
            pkt.pack8(stats.quality);
        }
    }

    /**
     * Appends a floor statistics element (length 12, opcode 39) only when markers are on and stats
     * is given. The opcode, zero byte, type, two 16-bit values, a 32-bit timestamp and a reason
     * byte add up to 12.
     */
    private void writeFloorInfo(Packet pkt, FloorStats stats) {
        if (this.markerEnabled && stats != null) {
            pkt.pack8(12);
            pkt.pack8(39);
            pkt.pack8(0);
            pkt.pack8(stats.type);
            pkt.pack16(stats.duration);
            pkt.pack16(stats.count);
            pkt.pack32(stats.timestamp);
            pkt.pack8(stats.reason);
        }
    }

    /**
     * Replaces the socket. Any current one is closed and freed first; then a new one is created,
     * given the listener and TOS, and connected to the descriptor. Returns false when there is no
     * descriptor or address, when no socket can be created, or when connect fails. In the last
     * case udpSocket is set to null, so the next send tries again.
     */
    private boolean connectSocket() {
        if (this.udpSocket != null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: Old socket still around. Cleaning up");
            this.udpSocket.close();
            this.transport.freeUdpSocket(this.udpSocket);
        }
        if (this.descriptor != null && this.descriptor.idBytes != null) {
            this.udpSocket = this.transport.createUdpSocket();
            if (this.udpSocket == null)
                return false;
            this.udpSocket.registerListener(this.socketListener);
            // Values outside 1 to 255, including the default 0, leave the socket's TOS untouched.
            if (this.tos > 0 && this.tos < 256)
                this.udpSocket.setTos(this.tos);
            DebugLog.debug7(8, "DP[", this.sessionId, "]: Connect data socket to addr=",
                    Helpers.toHexString(this.descriptor.idBytes), ", port=", Integer.toString(this.descriptor.sequence), ", callid=", Integer.toString(this.callId));
            // Connects using the descriptor's type, its address bytes and the sequence field that
            // is logged as the port. On success the new socket stays in udpSocket.
            if (this.udpSocket.connect(this.descriptor.type, this.descriptor.idBytes, this.descriptor.sequence, 5))
                return true;
            this.udpSocket.close();
            this.transport.freeUdpSocket(this.udpSocket);
            this.udpSocket = null;
            return false;
        }
        DebugLog.debug2(1, "DP[", this.sessionId, "]: desc==null in trySocketConnect");
        return false;
    }

    /**
     * Sends a signalling-only Hello: call id, zero sequence, zero audio length, then element
     * length 1 with opcode 3 and no payload. SocketStatusEvent sends it when the socket reports it
     * is connected.
     */
    private void sendHello() {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(1);
        pkt.pack8(3);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Sets the new state before running side effects, so the code called from here sees it.
     * Entering RECORDANDSEND or SEND sends the queued blobs. Entering IDLE discards them, and when
     * it leaves a sending or playing state it tells the voice listener the burst ended.
     */
    private void changeState(int newState) {
        int oldState = this.state;
        this.state = newState;
        DebugLog.debug5(4, "DP[", this.sessionId, "]: StateChange: ", StateNames.describe(oldState), "->", StateNames.describe(newState));
        if (newState == 3 || newState == 4) {
            flushVoiceBlobs();
        } else if (newState == 0) {
            // The state is already IDLE here, so dropPendingVoice takes its discard branch and
            // reports the count.
            dropPendingVoice();
            if (oldState == 3 || oldState == 4 || oldState == 5)
                if (this.voiceListener != null && this.sessionUuid != null)
                    this.voiceListener.stopVoiceBurst(this.sessionUuid);
        }
    }

    /**
     * In a sending state the queue is sent instead of dropped. Otherwise every queued blob is
     * released, and the count, possibly 0, goes to onBlobsDropped.
     */
    public void dropPendingVoice() {
        if (this.state == 3 || this.state == 4) {
            flushVoiceBlobs();
        } else {
            int droppedBlobs = 0;
            VoiceBuffer.VoiceBlob blob = pollVoiceBlob();
            while (blob != null) {
                DebugLog.debug4(8, "DP[", this.sessionId, "]: Drop ", Integer.toString(blob.length), " byte blob");
                this.voiceBlobs.release(blob);
                blob = pollVoiceBlob();
                droppedBlobs++;
            }
            this.listener.onBlobsDropped(droppedBlobs);
        }
    }

    /**
     * Sends each queued blob as one voice packet: call id, txSeq, audio length, audio, then
     * optionally one queued signalling element and the vocoder marker. The signature is added only
     * when an element or marker is present, so plain voice packets stay unsigned. When the queue
     * is empty in SEND, recording is over, so the path returns to IDLE and reports onStopped.
     */
    private void flushVoiceBlobs() {
        VoiceBuffer.VoiceBlob blob = pollVoiceBlob();
        while (blob != null) {
            int vocoderFormat = this.voiceBlobs.getVocoderFormat(blob);
            Packet pkt = this.transport.allocatePacket();
            // If no packet can be allocated, this flush stops early and the SEND-to-IDLE step
            // below is skipped.
            if (pkt == null) {
                DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
                return;
            }
            pkt.pack8(this.callId);
            pkt.pack8(this.txSeq);
            boolean signatureRequired = false;
            if (this.encrypted) {
                // pad the blob up to the 16-byte cipher block size
                blob.offset = 16 - blob.length % 16;
                // Example: length 33 gives 33 % 16 = 1, an offset of 15 and 48 encrypted bytes.
                // Length 32 gives an offset of 16, which is reset to 0.
                if (blob.offset == 16)
                    blob.offset = 0;
                for (int i = 0; i < blob.offset; i++)
                    blob.data[blob.length + i] = 0;
                try {
                    this.cipher.encryptVoiceBlob(this.sessionId, this.txSeq, blob);
                } catch (CodecException e) {
                    DebugLog.exception(e);
                    this.voiceBlobs.release(blob);
                    this.transport.freePacket(pkt);
                    this.listener.onError(2);
                    return;
                }
                // The voice listener gets the blob after encryption, the same form that fillHole
                // and the receive path hand it.
                if (this.voiceListener != null && this.sessionUuid != null)
                    this.voiceListener.recordVoiceBlob(this.sessionUuid, this.txSeq, blob);
                // The audio length counts the padded data plus the pad-count byte, so 48 encrypted
                // bytes give 49. The receiver subtracts both to get the real length.
                pkt.pack8(blob.length + blob.offset + 1);
                pkt.pack8(blob.offset);
                pkt.packData(blob.data, 0, blob.length + blob.offset);
            } else {
                if (this.voiceListener != null && this.sessionUuid != null)
                    this.voiceListener.recordVoiceBlob(this.sessionUuid, this.txSeq, blob);
                pkt.pack8(blob.length);
                pkt.packData(blob.data, 0, blob.length);
            }
            this.voiceBlobs.release(blob);
            // At most one queued element rides in each voice packet; the rest wait for later
            // packets.
            SigPacket sig = pollSigQueue();
            if (sig != null) {
                pkt.packData(sig.data, 0, sig.length);
                returnSigPacket(sig);
                signatureRequired = true;
            }
            if (this.markerEnabled) {
                pkt.pack8(2);
                pkt.pack8(41);
                // The marker keeps the low five bits of the vocoder format and sets the top bit.
                // Format 37 becomes 5 + 128 = 133.
                pkt.pack8((vocoderFormat & 0x1F) + 128);
                signatureRequired = true;
            }
            if (this.signed && signatureRequired)
                signPacket(pkt);
            DebugLog.debug7(4, "DP[", this.sessionId, "]: TX ", Integer.toString(pkt.pktNum), " DATA: ", Integer.toString(this.txSeq), ": ", Integer.toString(pkt.len));
            // txSeq advances before the send, so a failed send still uses up the number and the
            // receiver sees a gap.
            this.txSeq = (this.txSeq + 1) % 256;
            // A failed send reopens the socket. The packet itself is not retried and is freed
            // either way.
            if (this.udpSocket == null || !this.udpSocket.sendPacket(pkt))
                connectSocket();
            this.transport.freePacket(pkt);
            this.listener.onPacketSent();
            blob = pollVoiceBlob();
        }
        if (this.state == 4) {
            DebugLog.debug2(8, "DP[", this.sessionId, "]: done sending data");
            changeState(0);
            this.listener.onStopped();
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Resets the sequence counters and per-call options, marks the path started and opens the
     * socket. It returns true even when connectSocket fails; the socket is reopened later by
     * sends, socket errors or onLowerLayerUp. A second call while started changes nothing.
     */
    public boolean start(PacketId descriptor, int callid, boolean safe, boolean annotate, int tos, UUID sessionId) {
        if (this.started) {
            DebugLog.debug2(8, "DP[", this.sessionId, "]: Already started");
            return true;
        }
        this.txSeq = 0;
        this.rxSeq = 0;
        this.callId = callid;
        this.signed = safe;
        this.markerEnabled = annotate;
        this.locSeq = 0;
        this.seqStarted = false;
        this.descriptor = descriptor;
        this.tos = tos;
        this.started = true;
        this.sessionUuid = sessionId;
        connectSocket();
        return this.started;
    }

    /**
     * The order matters. changeState(0) runs first, so blobs are discarded and the voice listener
     * hears that the burst ended. Then the pending elements go back to the pool, leftover blobs
     * are released and counted, the held packet and the socket are freed, and the voice buffer
     * clears this session.
     */
    public void stop() {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: Stop");
        changeState(0);
        this.started = false;
        this.encrypted = false;
        this.descriptor = null;
        for (SigPacket p = pollSigQueue(); p != null; p = pollSigQueue())
            returnSigPacket(p);
        VoiceBuffer.VoiceBlob b = pollVoiceBlob();
        int numDrops = 0;
        while (b != null) {
            this.voiceBlobs.release(b);
            b = pollVoiceBlob();
            numDrops++;
        }
        this.listener.onBlobsDropped(numDrops);
        if (this.queuedPacket != null) {
            this.transport.freePacket(this.queuedPacket);
            this.queuedPacket = null;
        }
        // With udpSocket cleared, events still queued for the old socket fail the socket check and
        // are dropped.
        if (this.udpSocket != null) {
            this.udpSocket.close();
            this.transport.freeUdpSocket(this.udpSocket);
            this.udpSocket = null;
        }
        this.voiceBlobs.cleanupCall(this.sessionId);
    }

    public void onOnline() {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: online");
    }

    public void onOffline() {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: offline");
    }

    /**
     * Reopens the socket after the lower layer comes back, but only while started.
     */
    public void onLowerLayerUp() {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: lowerLayerUp");
        if (this.started)
            connectSocket();
    }

    public void onLowerLayerDown() {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: lowerLayerDown");
    }

    /**
     * Reopens the socket only when the new descriptor does not match the current one. Events still
     * queued for the closed socket are then dropped by the socket checks in the event classes.
     */
    public void updateDescriptor(PacketId descriptor) {
        if (!this.started) {
            DebugLog.debug2(8, "DP[", this.sessionId, "]: not running in update desc");
            return;
        }
        if (!descriptor.matches(this.descriptor)) {
            DebugLog.debug2(2, "DP[", this.sessionId, "]: desc changed. re-connect socket");
            if (this.udpSocket != null) {
                this.udpSocket.close();
                this.transport.freeUdpSocket(this.udpSocket);
                this.udpSocket = null;
            }
            this.descriptor = descriptor;
            connectSocket();
        }
    }

    public int getState() {
        return this.state;
    }

    /**
     * Zeroes both counters but leaves seqStarted as it is, so a receive side that has already
     * started expects 0 next.
     */
    public void resetSequence() {
        this.txSeq = 0;
        this.rxSeq = 0;
    }

    /**
     * Reads the opcode at index 4 and the sequence at index 5 of a packet built by the send
     * methods. The layout is call id, sequence, audio length, element length, opcode, sequence.
     */
    private void logTxPacket(Packet pkt) {
        String opcodeName = "Unknown";
        if (pkt.data[4] > 0 && pkt.data[4] < 48)
            opcodeName = this.opcodeNames[pkt.data[4]];
        DebugLog.debug9(4, "DP[", this.sessionId, "]: TX SIG ", opcodeName, "(", pkt.data[4], ") len=", pkt.len, ", seq=", pkt.data[5]);
    }

    /**
     * The signature element is 30 bytes: length, opcode, a 4-byte session id and a 24-byte HMAC,
     * as verifySignature reads it. Example: a signed 36-byte packet is cut back to 6 bytes before
     * it is signed again.
     */
    private void signPacket(Packet pkt) {
        // strip the previous signature before signing again
        if (pkt.signed)
            pkt.len -= 30;
        this.cipher.signSodPacketHmac(this.sessionId, pkt);
        pkt.signed = true;
    }

    /**
     * Logs, sends and frees the packet. A failed send or a missing socket triggers connectSocket,
     * but the packet is not retried.
     */
    private void sendPacket(Packet pkt) {
        logTxPacket(pkt);
        if (this.udpSocket == null || !this.udpSocket.sendPacket(pkt))
            connectSocket();
        this.transport.freePacket(pkt);
    }

    /**
     * Walks the elements after the audio without consuming them: the read position is saved and
     * restored, so processSoDPacket can parse the same elements. Each opcode 11 element is checked
     * by the cipher, and the last result wins; other elements are skipped by their length. A
     * truncated element ends the walk and keeps the result of any signature checked before it.
     */
    private boolean verifySignature(Packet pkt) {
        int end = pkt.loc;
        boolean verified = false;
        try {
            while (pkt.room()) {
                int len = pkt.unpack8();
                int opcode = pkt.unpack8();
                // Offset of this element's length byte, which the cipher needs to locate the
                // signature element in the packet.
                int start = pkt.loc - 2;
                switch (opcode) {
                    case 11:
                        int sessionId = pkt.unpack32();
                        byte[] sig = pkt.unpackData(24);
                        verified = this.cipher.verifySodHmacSignature(this.sessionId, pkt, start, sessionId, sig);
                        break;
                    default:
                        // The length byte counts the opcode, which has already been read, hence
                        // len - 1.
                        pkt.loc += len - 1;
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            DebugLog.exception(e);
        }
        pkt.loc = end;
        if (!verified)
            DebugLog.debug2(2, "DP[", this.sessionId, "]: Signature failed");
        return verified;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Re-signs packets that carried a signature; signPacket strips the old one first. use() is
     * called before sendPacket frees the packet, as in sendOk, sendCancel and sendBye.
     */
    public void resendPacket(Packet pkt) {
        if (pkt == null) {
            DebugLog.debug2(2, "DP[", this.sessionId, "]: packet was null in resendPacket");
            return;
        }
        if (pkt.signed) {
            DebugLog.debug2(8, "DP[", this.sessionId, "]: Re-signing packet");
            signPacket(pkt);
        }
        pkt.use();
        sendPacket(pkt);
    }

    /**
     * In RECORDANDSEND or SEND, the NotifyAck (opcode 5) is queued as a three-byte element for the
     * next voice packet. If one is already queued or the pool is empty, it goes out as a
     * standalone packet instead, the same as in any other state.
     */
    public void sendNotifyAck(int seqNum) {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: Send SoD NotifyAck");
        if ((this.state == 3 || this.state == 4) && !hasSigOfType(5)) {
            SigPacket sig = allocateSigPacket();
            if (sig != null) {
                sig.data[0] = 2;
                sig.data[1] = 5;
                // Only the low 8 bits of the sequence are stored, so 300 is written as 44.
                sig.data[2] = (byte) (seqNum & 0xFF);
                sig.length = 3;
                queueSigPacket(sig);
                return;
            }
        }
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(5);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendTryingAck(int seqNum) {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: Send SoD TryingAck");
        // Same queueing rule as sendNotifyAck, with opcode 6 (TryingAck).
        if ((this.state == 3 || this.state == 4) && !hasSigOfType(6)) {
            SigPacket sig = allocateSigPacket();
            if (sig != null) {
                sig.data[0] = 2;
                sig.data[1] = 6;
                sig.data[2] = (byte) (seqNum & 0xFF);
                sig.length = 3;
                queueSigPacket(sig);
                return;
            }
        }
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(6);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendAck(int seqNum) {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: Send SoD Ack");
        // Same queueing rule, with opcode 7 (Ack). Only the standalone packet gets the vocoder
        // marker, because a queued element holds just three bytes.
        if ((this.state == 3 || this.state == 4) && !hasSigOfType(7)) {
            SigPacket sig = allocateSigPacket();
            if (sig != null) {
                sig.data[0] = 2;
                sig.data[1] = 7;
                sig.data[2] = (byte) (seqNum & 0xFF);
                sig.length = 3;
                queueSigPacket(sig);
                return;
            }
        }
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(7);
        pkt.pack8(seqNum);
        if (this.markerEnabled) {
            pkt.pack8(2);
            pkt.pack8(41);
            // Same marker as in voice packets, but taken from the voice buffer's current format
            // instead of from a blob.
            pkt.pack8((this.voiceBlobs.getVocoderFormat() & 0x1F) + 128);
        }
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Element length 3: opcode 37, the sequence, and the EmergencyState ordinal. The receive side
     * treats the ordinal of EMERGENCY as emergency and any other value as none.
     */
    public void sendEmergencyState(int seqNum, EmergencyState state) {
        Packet pkt = this.transport.allocatePacket();
        // On allocation failure this sender, like the other void senders, reports error 3 and
        // sends nothing.
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(3);
        pkt.pack8(37);
        pkt.pack8(seqNum);
        pkt.pack8(state.ordinal());
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendEmergencyStateAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(38);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Always standalone, even while voice is being sent: element length 2 with opcode 13
     * (FloorRequest) and the sequence.
     */
    public void sendFloorRequest(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(13);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendFloorRelease(int seqNum, FloorStats fstats) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(16);
        pkt.pack8(seqNum);
        // Writes the same floor statistics element as writeFloorInfo, inline.
        if (this.markerEnabled && fstats != null) {
            pkt.pack8(12);
            pkt.pack8(39);
            pkt.pack8(0);
            pkt.pack8(fstats.type);
            pkt.pack16(fstats.duration);
            pkt.pack16(fstats.count);
            pkt.pack32(fstats.timestamp);
            pkt.pack8(fstats.reason);
        }
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendFloorTakenAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(15);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendFloorDenyAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(19);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Optional location, call statistics and marker elements follow the ack. If writeLocation
     * fails, the packet has already been freed and nothing is sent.
     */
    public void sendFloorIdleAck(int seqNum, LocationInfo loc, CallStats stats) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(18);
        pkt.pack8(seqNum);
        if (!writeLocation(pkt, loc))
            return;
        writeVoiceInfo(pkt, stats);
        if (this.markerEnabled) {
            pkt.pack8(2);
            pkt.pack8(41);
            pkt.pack8((this.voiceBlobs.getVocoderFormat() & 0x1F) + 128);
        }
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendFloorRevokeAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(21);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Unlike the void senders, it returns the packet, or null without an error callback when none
     * is free, so the caller can pass it to resendPacket. use() comes before sendPacket frees it.
     */
    public Packet sendOk(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            return null;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(26);
        pkt.pack8(seqNum);
        if (this.markerEnabled) {
            pkt.pack8(2);
            pkt.pack8(41);
            pkt.pack8((this.voiceBlobs.getVocoderFormat() & 0x1F) + 128);
        }
        if (this.signed)
            signPacket(pkt);
        pkt.use();
        sendPacket(pkt);
        return pkt;
    }

    /**
     * Element length 3 carries the sequence and a reason byte. The packet is returned for
     * resending, as in sendOk.
     */
    public Packet sendCancel(int seqNum, int reason) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            return null;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(3);
        pkt.pack8(22);
        pkt.pack8(seqNum);
        pkt.pack8(reason);
        if (this.signed)
            signPacket(pkt);
        pkt.use();
        sendPacket(pkt);
        return pkt;
    }

    public void sendCancelAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(23);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public Packet sendBye(int seqNum, int reason) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            return null;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(3);
        pkt.pack8(24);
        pkt.pack8(seqNum);
        // The receive side splits this byte: the low bit is a flag and the rest is the reason.
        // Example: 7 means flag true, reason 3.
        pkt.pack8(reason);
        if (this.signed)
            signPacket(pkt);
        pkt.use();
        sendPacket(pkt);
        return pkt;
    }

    public void sendByeAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(25);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendRinging(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(28);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendRingingAck(int seqNum) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(29);
        pkt.pack8(seqNum);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    public void sendFloorGrantAck(int seqNum, LocationInfo loc, FloorStats stats) {
        DebugLog.debug2(8, "DP[", this.sessionId, "]: Send SoD FloorGrantAck");
        // Queued only when there is no location, since a 21-byte location element does not fit an
        // 8-byte SigPacket.
        if (loc == null && (this.state == 3 || this.state == 4) && !hasSigOfType(8)) {
            SigPacket sig = allocateSigPacket();
            if (sig != null) {
                sig.data[0] = 2;
                sig.data[1] = 8;
                sig.data[2] = (byte) (seqNum & 0xFF);
                sig.length = 3;
                queueSigPacket(sig);
                return;
            }
        }
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(8);
        pkt.pack8(seqNum);
        if (!writeLocation(pkt, loc))
            return;
        // writeFloorInfo adds nothing unless markers are on and stats is given.
        writeFloorInfo(pkt, stats);
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Same layout as sendFloorIdleAck, with opcode 12 (FloorTakenPing).
     */
    public void sendFloorTakenPing(int seqNum, LocationInfo loc, CallStats stats) {
        Packet pkt = this.transport.allocatePacket();
        if (pkt == null) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: No more packets");
            this.listener.onError(3);
            return;
        }
        pkt.pack8(this.callId);
        pkt.pack8(0);
        pkt.pack8(0);
        pkt.pack8(2);
        pkt.pack8(12);
        pkt.pack8(seqNum);
        if (!writeLocation(pkt, loc))
            return;
        writeVoiceInfo(pkt, stats);
        if (this.markerEnabled) {
            pkt.pack8(2);
            pkt.pack8(41);
            pkt.pack8((this.voiceBlobs.getVocoderFormat() & 0x1F) + 128);
        }
        if (this.signed)
            signPacket(pkt);
        sendPacket(pkt);
    }

    /**
     * Turns one in-order packet into a played blob. Frames that fail the length check, find no
     * free blob, or have bad packing are freed and still advance rxSeq, so the sequence keeps
     * moving. Packets with zero audio length play nothing and leave rxSeq unchanged. The packet is
     * freed before every return.
     */
    private void handleAudioPacket(Packet pkt) {
        int len;
        this.listener.onPacketReceived();
        pkt.reset();
        pkt.unpack16();
        int seq = pkt.unpack8();
        int audioLen = pkt.unpack8();
        // The audioLen bytes must fit after the 4-byte header. Example: len 20 with audioLen 17
        // fails, since 21 > 20.
        if (pkt.len < 4 + audioLen) {
            DebugLog.debug5(2, "DP[", this.sessionId, "]: dropping invalid frame: ", Integer.toString(pkt.pktNum), ":", Integer.toString(pkt.len));
            this.transport.freePacket(pkt);
            this.rxSeq = (this.rxSeq + 1) % 256;
            return;
        }
        VoiceBuffer.VoiceBlob blob = null;
        if (audioLen > 0) {
            // The blob comes from the voice buffer, and each failure below releases it again.
            VoiceBuffer.VoiceBlob blob1 = this.voiceBlobs.allocateVoiceBlob();
            if (blob1 == null) {
                DebugLog.debug2(1, "DP[", this.sessionId, "]: out of voice blobs");
                this.transport.freePacket(pkt);
                this.rxSeq = (this.rxSeq + 1) % 256;
                return;
            }
            if (this.encrypted) {
                try {
                    // The first audio byte is the pad count and the rest is ciphertext. Example:
                    // audioLen 49 reads 48 bytes, and a pad of 15 leaves 33 bytes of voice.
                    blob1.offset = pkt.unpack8();
                    len = audioLen - 1;
                    blob1.readFrom(pkt, len);
                    blob1.length = len - blob1.offset;
                    // A pad count larger than the data would give a negative length, so it is
                    // turned into the same error as a short packet.
                    if (blob1.length < 0)
                        throw new IndexOutOfBoundsException("pad count exceeds voice data length");
                } catch (IndexOutOfBoundsException e) {
                    DebugLog.debug2(1, "DP[", this.sessionId, "]: voice data packing invalid");
                    DebugLog.exception(e);
                    this.voiceBlobs.release(blob1);
                    this.transport.freePacket(pkt);
                    this.rxSeq = (this.rxSeq + 1) % 256;
                    return;
                }
                // keep the still encrypted copy for the voice listener
                if (this.voiceListener != null && this.sessionUuid != null)
                    blob = blob1.clone();
                try {
                    this.cipher.decryptVoiceBlob(this.sessionId, seq, blob1);
                } catch (CodecException e) {
                    DebugLog.exception(e);
                    this.voiceBlobs.release(blob1);
                    this.transport.freePacket(pkt);
                    this.listener.onError(2);
                    return;
                }
                // After decryption the pad bytes must be zero, matching the zero fill in
                // flushVoiceBlobs.
                for (int i = 0; i < blob1.offset; i++) {
                    if (blob1.data[blob1.length + i] != 0) {
                        DebugLog.debug5(2, "DP[", this.sessionId, "]: pad failure @ ", Integer.toString(i), "=", Integer.toString(blob1.data[blob1.length + i]));
                        this.voiceBlobs.release(blob1);
                        this.transport.freePacket(pkt);
                        return;
                    }
                }
                // The frame count is kept in the blob's state field and copied to the encrypted
                // clone before that clone goes to the voice listener.
                int frameCount = this.voiceBlobs.getFrameCount(blob1, true);
                blob1.state = frameCount;
                if (this.voiceListener != null && this.sessionUuid != null && blob != null) {
                    blob.state = blob1.state;
                    this.voiceListener.recordVoiceBlob(this.sessionUuid, seq, blob);
                    this.voiceBlobs.release(blob);
                }
            } else {
                try {
                    blob1.readFrom(pkt, audioLen);
                    int frameCount = this.voiceBlobs.getFrameCount(blob1, true);
                    blob1.state = frameCount;
                } catch (IndexOutOfBoundsException e) {
                    DebugLog.debug2(1, "DP[", this.sessionId, "]: voice data packing invalid");
                    DebugLog.exception(e);
                    this.voiceBlobs.release(blob1);
                    this.transport.freePacket(pkt);
                    this.rxSeq = (this.rxSeq + 1) % 256;
                    return;
                }
                // Unencrypted blobs go to the voice listener as received, before playback.
                if (this.voiceListener != null && this.sessionUuid != null)
                    this.voiceListener.recordVoiceBlob(this.sessionUuid, seq, blob1);
            }
            blob = blob1;
        }
        // Only a packet with audio advances rxSeq here.
        if (blob != null) {
            this.voiceBlobs.playBlob(this.sessionId, blob);
            this.rxSeq = (this.rxSeq + 1) % 256;
        }
        this.transport.freePacket(pkt);
    }

    /**
     * Parses the signalling elements after the audio. Each element is a length byte counting the
     * opcode and payload, then an opcode byte, then the payload. Fixed-size elements must match
     * their length exactly, and a bad length ends parsing of this packet but not its audio. A
     * truncated element raises IndexOutOfBoundsException, which is logged and ends parsing.
     */
    private void processSoDPacket(Packet pkt) {
        try {
            pkt.reset();
            pkt.unpack16();
            pkt.unpack8();
            int audioLen = pkt.unpack8();
            // A packet too short for its audio yields no elements. handleAudioPacket rejects its
            // audio with the same check.
            if (pkt.len < audioLen + 4)
                return;
            pkt.unpackData(audioLen);
            // Packets with nothing after the audio skip the signature check, so audio-only packets
            // are accepted without a signature.
            if (this.signed && pkt.room() && !verifySignature(pkt)) {
                DebugLog.debug2(2, "DP[", this.sessionId, "]: Signature Failed");
                return;
            }
            while (pkt.room()) {
                String opcodeName;
                int len = pkt.unpack8();
                int opcode = pkt.unpack8();
                // Opcodes outside the table are logged as Unknown; only the switch below decides
                // what is handled.
                if (opcode <= 0 || opcode >= this.opcodeNames.length) {
                    opcodeName = "Unknown";
                } else {
                    opcodeName = this.opcodeNames[opcode];
                }
                DebugLog.debug7(4, "DP[", this.sessionId, "]: RX SIG ", opcodeName, "(", Integer.toString(opcode), ") len=", Integer.toString(len));
                // the length byte counts the opcode byte as well
                len--;
                switch (opcode) {
                    case 1: {
                        DebugLog.debug2(8, "DP[", this.sessionId, "]: Got SoD Notify");
                        // The payload is a sequence, one skipped byte, and 1 to 128 bytes of
                        // codes.
                        if (len < 3 || len > 130) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid notify length: ", Integer.toString(len));
                            return;
                        }
                        int seq = pkt.unpack8();
                        pkt.unpack8();
                        len -= 2;
                        // Each byte holds two 4-bit codes, low nibble first. Example: byte 0x3A
                        // gives codes 10 then 3, and 5 bytes give 10 codes.
                        int codesLen = len * 2;
                        int[] codes = new int[codesLen];
                        int code2byte = 0;
                        for (int i = 0; i < codesLen; i++) {
                            if (i % 2 == 0)
                                code2byte = pkt.unpack8();
                            codes[i] = code2byte >> i % 2 * 4 & 0xF;
                        }
                        this.listener.onNotify(seq, -1, codes);
                        break;
                    }
                    case 2:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid floor deny length: ", Integer.toString(len));
                            return;
                        }
                        int seq2 = pkt.unpack8();
                        this.listener.onFloorDeny(seq2);
                        break;
                    case 4: {
                        DebugLog.debug2(2, "DP[", this.sessionId, "]: Got SoD Floor Taken");
                        // Payload: the sequence, a silenceOk byte, a 16-bit queue position and, in
                        // the 5-byte form, a sifted flag that is read only if a byte is left.
                        if (len != 4 && len != 5) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid floor taken length: ", Integer.toString(len));
                            return;
                        }
                        int seq3 = pkt.unpack8();
                        int silenceOk = pkt.unpack8();
                        int queuePosition = pkt.unpack16();
                        boolean sifted = false;
                        if (len == 5 && pkt.room())
                            sifted = (pkt.unpack8() != 0);
                        this.listener.onFloorTaken(seq3, silenceOk, queuePosition, sifted);
                        break;
                    }
                    case 7:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid Ack: ", Integer.toString(len));
                            return;
                        }
                        int seq4 = pkt.unpack8();
                        this.listener.onAck(seq4);
                        break;
                    case 9: {
                        DebugLog.debug2(8, "DP[", this.sessionId, "]: Got SoD Floor Taken Name: " + Helpers.toHexString(pkt.data, 0, pkt.len));
                        // Seven fixed bytes (sequence, two bytes read as silenceOk, one byte read
                        // as queuePosition, a 16-bit type, a flag) come before a username of len -
                        // 7 bytes. At least one name byte is required, and the upper bound follows
                        // the maximum username size.
                        if (len < 8 || len > Helpers.getUsernameBytesMax() + 7) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid floor taken named length: ", Integer.toString(len));
                            return;
                        }
                        int seq6 = pkt.unpack8();
                        int silenceOk = pkt.unpack16();
                        int queuePosition = pkt.unpack8();
                        int type = pkt.unpack16();
                        boolean sifted = (pkt.unpack8() != 0);
                        int len2 = len - 7;
                        String username = pkt.unpackFixedString(len2);
                        this.listener.onFloorTakenName(seq6, silenceOk, queuePosition, username, type, sifted);
                        break;
                    }
                    // HelloAck and HmacSignature pass nothing to the listener. The signature was
                    // already checked in verifySignature, so both are skipped by length.
                    case 10:
                        pkt.loc += len;
                        break;
                    case 11:
                        pkt.loc += len;
                        break;
                    case 14:
                        if (len != 3) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid floor grant length: ", Integer.toString(len));
                            return;
                        }
                        int seq7 = pkt.unpack8();
                        // The 16-bit value after the sequence is passed to onFloorGrant as ttl.
                        int ttl2 = pkt.unpack16();
                        this.listener.onFloorGrant(seq7, ttl2);
                        break;
                    case 17:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid floor idle length: ", Integer.toString(len));
                            return;
                        }
                        int seq8 = pkt.unpack8();
                        this.listener.onFloorIdle(seq8);
                        break;
                    case 20:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid floor revoke length: ", Integer.toString(len));
                            return;
                        }
                        int seq9 = pkt.unpack8();
                        this.listener.onFloorRevoke(seq9);
                        break;
                    case 22:
                        if (len != 2) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid cancel: ", Integer.toString(len));
                            return;
                        }
                        int seq10 = pkt.unpack8();
                        int reason = pkt.unpack8();
                        this.listener.onCancel(seq10, reason);
                        break;
                    case 23:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid cancel ack: ", Integer.toString(len));
                            return;
                        }
                        int seq11 = pkt.unpack8();
                        this.listener.onCancelAck(seq11);
                        break;
                    case 24:
                        if (len != 2) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid bye: ", Integer.toString(len));
                            return;
                        }
                        int seq12 = pkt.unpack8();
                        int reason2 = pkt.unpack8();
                        DebugLog.debug3(8, "DP[", this.sessionId, "]: reason=", Integer.toString(reason2));
                        // The low bit is a flag and the remaining bits are the reason. Example: 7
                        // gives flag true and reason 3.
                        this.listener.onBye(seq12, (reason2 & 0x1) == 1, reason2 >> 1);
                        break;
                    case 25:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid bye ack: ", Integer.toString(len));
                            return;
                        }
                        int seq13 = pkt.unpack8();
                        this.listener.onByeAck(seq13);
                        break;
                    case 26:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid OK: ", Integer.toString(len));
                            return;
                        }
                        int seq14 = pkt.unpack8();
                        this.listener.onOk(seq14);
                        break;
                    case 28:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid ringing: ", Integer.toString(len));
                            return;
                        }
                        int seq15 = pkt.unpack8();
                        this.listener.onRinging(seq15);
                        break;
                    case 29:
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid ringing ack: ", Integer.toString(len));
                            return;
                        }
                        int seq16 = pkt.unpack8();
                        this.listener.onRingingAck(seq16);
                        break;
                    case 30:
                        // Unencrypted, the payload is the sequence, a sent byte and 17 position
                        // bytes, which makes 19. Encrypted, it is those 2 bytes plus one 32-byte
                        // block, which makes 34.
                        if (this.encrypted && len != 34 || (
                                !this.encrypted && len != 19)) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid location: ", Integer.toString(len));
                            return;
                        }
                        int seq17 = pkt.unpack8();
                        int sent = pkt.unpack8();
                        // Offset of the first position byte, where the encrypted block begins.
                        int start = pkt.loc;
                        LocationInfo loc = new LocationInfo();
                        if (this.encrypted) {
                            // Decrypts the 32-byte block in place, keyed by the element's sequence
                            // and opcode, so the position fields below can be read directly.
                            if (!this.cipher.decryptCallData(this.sessionId, seq17, opcode, pkt.data, start, 32)) {
                                DebugLog.debug2(1, "DP[", this.sessionId, "]: Decrypt Failure in Location IE");
                                this.listener.onError(2);
                                return;
                            }
                            // the bytes after the 17-byte location payload must be zero padding
                            for (int i = 17; i < 32; i++) {
                                if (pkt.data[start + i] != 0) {
                                    DebugLog.debug5(2, "DP[", this.sessionId, "]: Pad Failure in Location IE @ ", Integer.toString(i), " = ", Byte.toString(pkt.data[start + i]));
                                    return;
                                }
                            }
                        }
                        loc.valid = pkt.unpack8();
                        loc.latitude = pkt.unpack32();
                        loc.longitude = pkt.unpack32();
                        loc.altitude = pkt.unpack16();
                        loc.heading = pkt.unpack16();
                        loc.speed = pkt.unpack16();
                        loc.accuracy = pkt.unpack16();
                        // Skips the 15 zero pad bytes already checked, leaving the read position
                        // at the next element.
                        if (this.encrypted)
                            pkt.unpackData(15);
                        this.listener.onLocation(sent, loc);
                        break;
                    case 31: {
                        DebugLog.debug2(8, "DP[", this.sessionId, "]: Got SoD NotifyV11");
                        // Like Notify, but with a 16-bit extra value after the skipped byte, so
                        // four header bytes come before 1 to 128 bytes of codes.
                        if (len < 5 || len > 132) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid notify length: ", Integer.toString(len));
                            return;
                        }
                        int seq18 = pkt.unpack8();
                        pkt.unpack8();
                        int extra = pkt.unpack16();
                        len -= 4;
                        int codesLen = len * 2;
                        int[] codes = new int[codesLen];
                        int code2byte = 0;
                        for (int i = 0; i < codesLen; i++) {
                            if (i % 2 == 0)
                                code2byte = pkt.unpack8();
                            codes[i] = code2byte >> i % 2 * 4 & 0xF;
                        }
                        this.listener.onNotify(seq18, extra, codes);
                        break;
                    }
                    case 37:
                        DebugLog.debug2(2, "DP[", this.sessionId, "]: Got SoD EmergencyState");
                        int seq19 = pkt.unpack8();
                        int extra1 = 0;
                        EmergencyState state = EmergencyState.NO_EMERGENCY;
                        int[] users = null;
                        // Length 1 gives only the sequence and NO_EMERGENCY. The state byte counts
                        // as EMERGENCY only when it equals that constant's ordinal.
                        if (len > 1)
                            if (pkt.unpack8() == EmergencyState.EMERGENCY.ordinal())
                                state = EmergencyState.EMERGENCY;
                        // Longer forms add a 16-bit value, a user count and one byte per user;
                        // users stays null for the shorter forms. A count larger than the
                        // remaining data ends parsing through the caught exception.
                        if (len > 2) {
                            extra1 = pkt.unpack16();
                            int numUsers = pkt.unpack8();
                            users = new int[numUsers];
                            for (int i = 0; i < numUsers; i++)
                                users[i] = pkt.unpack8();
                        }
                        this.listener.onEmergencyState(seq19, state, extra1, users);
                        break;
                    case 38:
                        DebugLog.debug2(2, "DP[", this.sessionId, "]: Got SoD EmergencyStateAck");
                        if (len != 1) {
                            DebugLog.debug3(2, "DP[", this.sessionId, "]: invalid emergency state ack: ", Integer.toString(len));
                            return;
                        }
                        int seq20 = pkt.unpack8();
                        this.listener.onEmergencyStateAck(seq20);
                        break;
                    default:
                        DebugLog.debug5(2, "DP[", this.sessionId, "]: Unknown SoD: ", Integer.toString(opcode), ":", Integer.toString(len));
                        // Unknown elements are skipped by their length. A length byte of 0 gives
                        // len -1, and nothing is skipped.
                        if (len > 0)
                            pkt.loc += len;
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            DebugLog.debug2(1, "DP[", this.sessionId, "]: SoD unpacking exception");
            DebugLog.exception(e);
        }
    }
}
