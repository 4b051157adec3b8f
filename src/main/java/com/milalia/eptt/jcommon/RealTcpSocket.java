/*
 * Carries packets over TCP as a framed transport, racing up to two connection attempts (sockets A
 * and B) to different addresses and keeping whichever connects first. Each internal socket has a
 * sender thread that creates and connects the socket, starts a receiver thread, then drains a
 * queue of outgoing packets; the receiver parses incoming frames. A frame is two 0xFE marker
 * bytes, a 16-bit big-endian length and the payload. One shared internal listener turns per-socket
 * events into the outer listener's onConnected, onPacketReceived and error calls, stops the losing
 * socket, and reports an error only when both sockets are down. Queries and sends prefer socket A
 * when it is connected, else B.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TcpSocket;
import app.ptt.network.TransportSocket;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Objects;
import java.util.Vector;

final class RealTcpSocket implements TcpSocket {
    /**
     * Counter shared by all instances; each instance takes the next value, and it appears in every
     * log line and thread name to tell connections apart.
     */
    private static int nextTcpId = 0;

    /**
     * Called without a null check by the internal listener, so registerListener must run before
     * connect.
     */
    private TransportSocket.TransportSocketListener listener = null;
    /**
     * Both internal sockets always exist; B is only started when connect is given a second
     * address, and an unstarted B counts as disconnected.
     */
    private TcpSocketInternal socketA = new TcpSocketInternal("A");
    private TcpSocketInternal socketB = new TcpSocketInternal("B");
    private RealNetwork network;
    private int id;

    RealTcpSocket(RealNetwork network) {
        this.network = network;
        id = nextTcpId++;
        // A single shared listener, so its one-shot latches see events from both sockets.
        InternalListener internalListener = new InternalListenerImpl();
        socketA.setListener(internalListener);
        socketB.setListener(internalListener);
    }

    @Override
    public void close() {
        DebugLog.debug2(8, "TCP[", id, "]: close");
        try {
            socketA.stop();
            socketB.stop();
        } catch (Exception e) {
            // ignore
        }
        DebugLog.debug2(8, "TCP[", id, "]: exit close");
    }

    /**
     * Starts only socket A. True means the sender thread was started, not that the connection
     * succeeded; the outcome arrives later through the listener.
     */
    public boolean connect(String to, int port, int priority) {
        InetSocketAddress address;
        DebugLog.debug3(8, "TCP[", id, "]: Connect socket A to ", to);
        try {
            address = new InetSocketAddress(to, port);
            socketA.start(address, priority);
            return true;
        } catch (Exception e) {
            DebugLog.debug3(1, "TCP[", id, "]: Connect failed: ", e.toString());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public NetworkInterface2.HostAddress getLocalIpAddress() {
        NetworkInterface2.HostAddress ret = null;
        if (socketA.isConnected()) {
            ret = socketA.getLocalIpAddress();
            if (ret != null) {
                return ret;
            }
        }

        if (socketB.isConnected()) {
            ret = socketB.getLocalIpAddress();
        }
        return ret;
    }

    @Override
    public int getLocalPort() {
        if (socketA.isConnected()) {
            return socketA.getLocalPort();
        } else if (socketB.isConnected()) {
            return socketB.getLocalPort();
        } else {
            return 0;
        }
    }

    @Override
    public NetworkInterface2.HostAddress getRemoteIpAddress() {
        NetworkInterface2.HostAddress ret = null;

        if (socketA.isConnected()) {
            ret = socketA.getRemoteIpAddress();
            if (ret != null) {
                return ret;
            }
        }

        if (socketB.isConnected()) {
            ret = socketB.getRemoteIpAddress();
        }
        return ret;
    }

    @Override
    public int getRemotePort() {
        if (socketA.isConnected()) {
            return socketA.getRemotePort();
        } else if (socketB.isConnected()) {
            return socketB.getRemotePort();
        } else {
            return 0;
        }
    }

    @Override
    public void registerListener(TransportSocket.TransportSocketListener l) {
        this.listener = l;
    }

    @Override
    public boolean sendPacket(Packet packet) {
        boolean ret = false;
        if (socketA.isConnected()) {
            ret = socketA.sendPacket(packet);
        } else if (socketB.isConnected()) {
            ret = socketB.sendPacket(packet);
        }
        return ret;
    }

    @Override
    public void setTos(int tos) {
        socketA.setTos(tos);
        socketB.setTos(tos);
    }

    @Override
    public boolean connect(NetworkInterface2.HostAddress[] to, int port, int priority) {
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(
                    InetAddress.getByAddress(to[0].address), port);
            DebugLog.debug3(8, "TCP[", id, "]: Connect socket A to ", address);
            socketA.start(address, priority);

            if (to.length > 1) {
                address = new InetSocketAddress(
                        InetAddress.getByAddress(to[1].address), port);
                DebugLog.debug3(8, "TCP[", id, "]: Connect socket B to ", address);
                socketB.start(address, priority);
            }
            return true;
        } catch (Exception e) {
            DebugLog.debug3(1, "TCP[", id, "]: Connect failed: ", e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Callbacks raised from each internal socket's sender and receiver threads.
     */
    private interface InternalListener {
        void connected(TcpSocketInternal socket);

        void disconnected(TcpSocketInternal socket, String reason);

        void packet(TcpSocketInternal socket, Packet packet);

        void readFailure(TcpSocketInternal socket, String reason);

        void sendFailure(TcpSocketInternal socket, String reason);
    }

    /**
     * One instance is shared by sockets A and B. The two flags are one-shot latches that are never
     * reset, so only the first connected report, and the first disconnected report that finds the
     * other socket down too, reach the outer listener.
     */
    private final class InternalListenerImpl implements InternalListener {
        private boolean didConnect = false;
        private boolean didDisconnect = false;

        @Override
        public void connected(TcpSocketInternal socket) {
            // The latch is checked and set under the lock, so when both sockets connect at once
            // only one reaches the outer listener.
            synchronized (this) {
                DebugLog.debug4(8, "TCP[", id, "]: socket ", (socket == socketA ? "A" : "B"), " connected");
                if (didConnect) {
                    DebugLog.debug2(2, "TCP[", id, "]: socket already connected. Drop this one.");
                    return;
                }
                didConnect = true;
            }

            // Stops the losing attempt. A disconnect later reported by the loser finds the winner
            // still open, so it never reaches the outer listener.
            if (socket == socketA) {
                DebugLog.debug2(8, "TCP[", id, "]: close socket B");
                socketB.stop();
            } else if (socket == socketB) {
                DebugLog.debug2(8, "TCP[", id, "]: close socket A");
                socketA.stop();
            }
            // Runs outside this lock, but on the winner's sender thread while that thread holds
            // its own socketSync.
            listener.onConnected();
        }

        @Override
        public void disconnected(TcpSocketInternal socket, String reason) {
            // Computed before the lock. A socket never started or already stopped has no socket
            // object and counts as down. Example: with one address, A fails, B has no socket, so
            // otherDown is true and the error is reported at once.
            boolean otherDown = (socket == socketA && socketB.isDisconnected()) || (socket == socketB && socketA.isDisconnected());
            synchronized (this) {
                DebugLog.debug5(8, "TCP[", id, "]: socket ", (socket == socketA ? "A" : "B"), " disconnected. ", reason);
                if (didDisconnect) {
                    DebugLog.debug2(2, "TCP[", id, "]: socket already disconnected. Drop this one.");
                    return;
                }
                // While the other socket may still connect, a failure only gets logged and the
                // latch stays open.
                if (otherDown) {
                    didDisconnect = true;
                }
            }

            if (otherDown) {
                // The network observer hears TCP_CONNECT_FAILURE only when no socket ever
                // connected; the outer error is reported in both cases.
                if (!didConnect) {
                    // if did not connect, check
                    RealNetwork.Observer obs = network.getObserver();
                    if (obs != null) {
                        obs.error(RealNetwork.Error.TCP_CONNECT_FAILURE);
                    }
                }
                listener.error(0, reason);
            }
        }

        @Override
        public void packet(TcpSocketInternal socket, Packet packet) {
            // Delivered on the receiver thread with no copy. The receiver builds a new packet for
            // each frame.
            listener.onPacketReceived(packet);
        }

        @Override
        public void readFailure(TcpSocketInternal socket, String reason) {
            // Read failures follow the same both-down rule and one-shot latch as disconnects.
            disconnected(socket, reason);
        }

        @Override
        public void sendFailure(TcpSocketInternal socket, String reason) {
            // Same handling as a read failure. Repeated write failures are absorbed by the latch.
            disconnected(socket, reason);
        }
    }

    /**
     * One connection attempt and, if it wins, the live connection. The socket field is created by
     * the sender thread and cleared by stop.
     */
    private final class TcpSocketInternal {

        /**
         * "A" or "B"; it is logged just before the outer id.
         */
        private String AorB;

        TcpSocketInternal(String nm) {
            this.AorB = nm;
        }

        private InternalListener listener;
        private Sender sender = new Sender();
        private Receiver receiver = new Receiver();
        private int priority;
        private Socket socket = null;
        /**
         * Set by start before the sender thread runs; the connect uses it.
         */
        private InetSocketAddress to = null;
        private int tos = 0;
        // == 0 dont set, > 255 cannot set
        private final Object socketSync = new Object();

        /**
         * Reads the address under the lock and builds the result outside it; family is 1 for IPv6
         * and 0 otherwise, and address holds the raw 4 or 16 bytes.
         */
        NetworkInterface2.HostAddress getLocalIpAddress() {
            NetworkInterface2.HostAddress ret = null;
            InetAddress address = null;
            synchronized (socketSync) {
                if (socket != null && socket.isConnected()) {
                    address = socket.getLocalAddress();
                }
            }
            if (address != null) {
                ret = new NetworkInterface2.HostAddress();
                ret.family = address instanceof Inet6Address ? 1 : 0;
                ret.address = address.getAddress();
            }
            return ret;
        }

        int getLocalPort() {
            int ret = 0;
            synchronized (socketSync) {
                if (socket != null && socket.isConnected()) {
                    ret = socket.getLocalPort();
                }
            }
            return ret;
        }

        NetworkInterface2.HostAddress getRemoteIpAddress() {
            NetworkInterface2.HostAddress ret = null;
            InetAddress address = null;
            synchronized (socketSync) {
                if (socket != null && socket.isConnected()) {
                    address = socket.getInetAddress();
                }
            }
            if (address != null) {
                ret = new NetworkInterface2.HostAddress();
                ret.family = address instanceof Inet6Address ? 1 : 0;
                ret.address = address.getAddress();
            }
            return ret;
        }

        int getRemotePort() {
            int ret = 0;
            synchronized (socketSync) {
                if (socket != null && socket.isConnected()) {
                    ret = socket.getPort();
                }
            }

            return ret;
        }

        /**
         * True from a successful connect until stop clears the field; Socket.isConnected does not
         * turn false when the socket is closed.
         */
        boolean isConnected() {
            boolean ret = false;
            synchronized (socketSync) {
                if (socket != null && socket.isConnected()) {
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Not the inverse of isConnected: a socket still connecting counts as neither connected
         * nor disconnected, and a missing socket counts as disconnected.
         */
        boolean isDisconnected() {
            boolean ret = true;

            synchronized (socketSync) {
                if (socket != null && !socket.isClosed()) {
                    ret = false;
                }
            }

            return ret;
        }

        boolean sendPacket(Packet packet) {
            return sender.sendPacket(packet);
        }

        void setListener(InternalListener l) {
            this.listener = l;
        }

        void setTos(int tos) {
            this.tos = tos;
        }

        /**
         * Call at most once per instance, because the threads are created with the object and a
         * Thread cannot be started twice.
         */
        void start(InetSocketAddress to, int priority) {
            this.to = to;
            this.priority = priority;
            sender.start();
            // receiver started in sender thread
        }

        /**
         * Flags are cleared before the close, so a blocked read that fails because of the close is
         * not reported. The sender holds socketSync for the whole connect, so this block waits
         * until a connect in progress finishes or times out.
         */
        void stop() {
            // close. sender and receiver will exit
            receiver.stop();
            sender.stop();
            synchronized (socketSync) {
                if (socket != null) {
                    DebugLog.debug3(8, "TCP[", AorB, id, "]: Close socket");
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // ignore
                    }
                    socket = null;
                }
            }
            DebugLog.debug3(8, "TCP[", AorB, id, "]: exit stop");
        }

        private final class Receiver implements Runnable {
            /**
             * Named with the outer id only, so A's and B's receivers share a name.
             */
            private final Thread thread = new Thread(this, "RealTcpReceiver" + id);
            private InputStream inputStream = null;
            private boolean running = true;
            private Packet currentPacket = null;

            @Override
            public void run() {

                try {
                    // If stop came first, inputStream stays null; the first read then throws and
                    // is not reported because running is false.
                    synchronized (socketSync) {
                        if (running && socket != null) {
                            inputStream = socket.getInputStream();
                        }
                    }
                    DebugLog.debug3(8, "TCP[", AorB, id, "]: Enter receiver run loop");

                    while (running) {
                        int v, n;
                        int discards;
                        v = -1;
                        n = -1;
                        discards = -1;
                        // skip bytes up to the first FE marker
                        while (n != 0xfe) {
                            v = inputStream.read();
                            ++discards;
                            if (v < 0) {
                                DebugLog.debug4(2, "TCP[", AorB, id, "]: Read byte fail H1. Discards ", Integer.toString(discards));
                                throw new IOException();
                            } else {
                                n = v;
                            }
                        }

                        v = -1;
                        n = -1;
                        discards = -1;
                        // skip bytes up to the second FE marker
                        while (n != 0xfe) {
                            v = inputStream.read();
                            ++discards;
                            if (v < 0) {
                                DebugLog.debug4(2, "TCP[", AorB, id, "]: Read byte fail H2. Discards ", Integer.toString(discards));
                                throw new IOException();
                            } else {
                                n = v;
                            }
                        }

                        // read length, high byte first
                        n = inputStream.read();
                        // The length is n*256+l, from 0 to 65535. Example: bytes 01 2C give 300. A
                        // zero length yields an empty packet that is still delivered.
                        int l = inputStream.read();
                        if (n < 0 || l < 0) {
                            DebugLog.debug6(2, "TCP[", AorB, id, "]: Read byte fail L: ", Integer.toString(n), ": ", Integer.toString(l));
                            throw new IOException();
                        }

                        // make packet from length and read data
                        currentPacket = new Packet(n * 256 + l);
                        currentPacket.len = n * 256 + l;
                        int i;
                        for (i = 0; i < currentPacket.len; ++i) {
                            // Reads one byte at a time; end of stream partway through a payload
                            // ends the thread with a read failure.
                            v = inputStream.read();
                            if (v < 0) {
                                DebugLog.debug4(2, "TCP[", AorB, id, "]: Read byte fail D", i);
                                throw new IOException();
                            } else {
                                currentPacket.data[i] = (byte) v;
                            }
                        }

                        DebugLog.debug5(8, "TCP[", AorB, id, "]: Got ", currentPacket.len, " byte packet");

                        // Ownership passes to the listener. The field is cleared afterwards so the
                        // finally block only frees a packet left half-read by an exception.
                        listener.packet(TcpSocketInternal.this, currentPacket);
                        currentPacket = null;
                    }

                    DebugLog.debug3(8, "TCP[", AorB, id, "]: Exiting TCP receiver thread");
                } catch (Exception e) {
                    // A failure after stop is silent, because stop clears running first.
                    if (running) {
                        DebugLog.debug4(2, "TCP[", AorB, id, "]: Socket read failure: ", e.toString());
                        listener.readFailure(TcpSocketInternal.this, e.toString());
                    }
                } finally {
                    if (currentPacket != null) {
                        network.freePacket(currentPacket);
                    }
                }
            }

            /**
             * Called by the sender thread after the connect succeeds, with the same priority.
             */
            public void start() {
                DebugLog.debug3(8, "TCP[", AorB, id, "]: start receiver thread");
                thread.setPriority(priority);
                thread.start();
            }

            /**
             * Only clears the flag; a blocking read ends when stop closes the socket.
             */
            public void stop() {
                DebugLog.debug3(8, "TCP[", AorB, id, "]: Receiver.stop");
                running = false;
            }
        }

        private final class Sender implements Runnable {
            private OutputStream outputStream = null;
            /**
             * Holds copies of queued packets; its own monitor guards it and carries the wait and
             * notify between sendPacket and the run loop.
             */
            private final Vector queue = new Vector();
            private final Thread thread = new Thread(this, "RealTcpSender" + id);
            private boolean running = true;

            @Override
            public void run() {
                try {
                    try {
                        // Assigned outside socketSync.
                        socket = new Socket();
                    } catch (Exception e) {
                        DebugLog.debug4(8, "TCP[", AorB, id, "]:    SocketException: ", e.toString());
                        listener.disconnected(TcpSocketInternal.this, e.toString());
                        return;
                    }

                    try {
                        // first, connect
                        DebugLog.debug4(8, "TCP[", AorB, id, "]: Connect to ", to);

                        synchronized (socketSync) {
                            // A stop before this point skips the connect. The later running checks
                            // then skip startup and the send loop, and the thread exits.
                            if (running && socket != null) {
                                socket.setTcpNoDelay(true);
                                socket.setKeepAlive(true);
                                // TOS is applied only for values 1 to 255; other values leave the
                                // default traffic class.
                                if ((tos > 0 & tos < 256)) {
                                    DebugLog.debug4(8, "TCP[", AorB, id, "]: set TOS=", tos);
                                    try {
                                        socket.setTrafficClass(tos);
                                    } catch (SocketException e) {
                                        DebugLog.exception(e);
                                    }
                                }

                                // Timeout is 20 s on a satellite connection, otherwise 10 s; a
                                // timeout throws and is reported as a disconnect.
                                socket.connect(to, (network.isSatelliteConnection() ? 20000 : 10000));
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.debug4(8, "TCP[", AorB, id, "]: SocketException: ", e.toString());
                        // Reported even after stop. The internal listener drops it when the other
                        // socket is still open.
                        listener.disconnected(TcpSocketInternal.this, e.toString());
                        return;
                    }

                    synchronized (socketSync) {
                        if (running && socket != null) {
                            // The receiver starts before outputStream is set, and connected is
                            // reported last, all under socketSync. A connected winner therefore
                            // stops the loser while holding its own socketSync.
                            receiver.start();
                            outputStream = socket.getOutputStream();
                            // requireNonNull throws if the socket is no longer connected. The
                            // outer catch then reports a disconnect while running.
                            network.setTcpSocketHostIp(Objects.requireNonNull(getRemoteIpAddress()).address);

                            DebugLog.debug0(8,
                                    "TCP[" + AorB + id + "]: connected from " +
                                            Helpers.toHexString(Objects.requireNonNull(getLocalIpAddress()).address) +
                                            ":" + getLocalPort() + " to " + Helpers.toHexString(Objects.requireNonNull(getRemoteIpAddress()).address) +
                                            ":" + getRemotePort());
                            listener.connected(TcpSocketInternal.this);
                        }
                    }

                    DebugLog.debug3(8, "TCP[", AorB, id, "]: enter sender run loop");
                    // The whole loop holds the queue monitor; wait releases it so sendPacket can
                    // enqueue.
                    synchronized (queue) {
                        while (running) {

                            while (queue.isEmpty() && running) { // guard for spurious wake-up
                                try {
                                    queue.wait();
                                } catch (InterruptedException e) {
                                    DebugLog.exception(e);
                                    running = false; // exception condition means likely thread was stopped
                                }
                            }

                            DebugLog.debug5(8, "TCP[", AorB, id, "]: Sender wake-up to send ", queue.size(), " items.");

                            // Drains the queue in order. After stop, any remaining packets are
                            // left unsent.
                            while (running && !queue.isEmpty()) {
                                try {
                                    Packet p = (Packet) queue.firstElement();
                                    queue.removeElement(p);

                                    // Example: a 3-byte payload becomes 7 bytes: FE FE 00 03 d0 d1
                                    // d2. The header carries only the low 16 bits of len, which
                                    // matches the receiver's 0 to 65535 range.
                                    int len = p.len + 4;
                                    byte[] buf = new byte[len];
                                    buf[0] = (byte) 0xfe; // two FE marker bytes
                                    buf[1] = (byte) 0xfe;
                                    buf[2] = (byte) ((p.len >> 8) & 0xff); // H
                                    buf[3] = (byte) (p.len & 0xff); // L
                                    System.arraycopy(p.data, 0, buf, 4, p.len);
                                    outputStream.write(buf);
                                } catch (Exception e) {
                                    DebugLog.debug3(2, "TCP[", AorB, id, "]: ERROR_WRITE_FAILED");
                                    if (running) {
                                        listener.sendFailure(TcpSocketInternal.this, e.toString());
                                    }
                                }
                            }
                        }
                    }

                    DebugLog.debug3(8, "TCP[", AorB, id, "]: Exiting TCP sender thread");
                } catch (Exception e) {
                    // Catches failures outside the connect, such as getOutputStream or
                    // requireNonNull; it reports them only while running.
                    if (running) {
                        DebugLog.exception(e);
                        listener.disconnected(TcpSocketInternal.this, e.toString());
                    }
                }
            }

            /**
             * Always returns true and queues even before the connect completes. The outer class
             * only calls it when the socket is connected.
             */
            boolean sendPacket(Packet packet) {
                DebugLog.debug4(8, "TCP[", AorB, id, "]: quque sendPacket: ", packet.len);

                // A copy is queued, because the caller frees the packet once this returns.
                Packet copy = new Packet(packet.len);
                copy.packData(packet.data, 0, packet.len);
                synchronized (queue) {
                    queue.addElement(copy);
                    queue.notifyAll();
                }
                return true;
            }

            public void start() {
                thread.setPriority(priority);
                thread.start();
            }

            /**
             * notifyAll wakes a waiting run loop so it sees running is false and exits.
             */
            public void stop() {
                DebugLog.debug3(8, "TCP[", AorB, id, "]: Sender.stop");
                running = false;
                synchronized (queue) {
                    queue.notifyAll();
                }
            }
        }
    }
}
