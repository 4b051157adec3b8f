/*
 * Provides a UDP transport that can race two datagram sockets to the same peer and then keep
 * whichever one answers first. Each inner socket has a sender thread and a receiver thread. The
 * sender opens and connects the DatagramSocket, starts the receiver, then drains a send queue; the
 * receiver reads into pooled packets. Both inner sockets report to one shared listener object. It
 * pins the first socket to deliver a packet as the only send path, forwards data to the registered
 * transport listener, and reports an error only once both sockets are closed. A single lock, also
 * taken by close, serializes shutdown, disconnect accounting, the address getters and each
 * sender's connect step.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TransportSocket;
import app.ptt.network.UdpSocket;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Implements UdpSocket over two inner sockets. A targets the address given to connect; B only
 * targets an IPv6 form derived from an IPv4 address. Each inner socket's threads are created in
 * its constructor, and a Java thread can be started only once, so each inner socket can be started
 * at most one time.
 */
final class RealUdpSocket implements UdpSocket {

    /**
     * When true, the socket gets no unpinned sends and counts as down when disconnect handling
     * checks whether both sockets are closed; socketBclosed plays the same role for B. connect
     * clears these flags and failures set them.
     */
    private boolean socketAclosed = false;
    private boolean socketBclosed = false;
    private TransportSocket.TransportSocketListener listener = null;
    private UdpSocketInternal socketA;
    private UdpSocketInternal socketB;
    /**
     * Null until the first packet arrives; from then on it is the socket that received that
     * packet, and sendPacket writes only to it. close resets it to null.
     */
    private UdpSocketInternal useSocket;
    /**
     * Lets close stop a socket without a sender thread configuring or connecting it at the same
     * moment, and keeps the two closed flags consistent during disconnect handling.
     */
    final private Object cleanupSync = new Object();
    private RealNetwork network;
    private int id;
    /**
     * Static counter; each instance takes the next value as its id, which only labels log lines
     * and thread names.
     */
    private static int nextUdpId = 0;

    /**
     * Both inner sockets and their threads are built here, but no thread runs and no
     * DatagramSocket exists until a connect call starts them.
     */
    RealUdpSocket(RealNetwork network) {
        this.socketA = new UdpSocketInternal("A");
        this.socketB = new UdpSocketInternal("B");
        this.network = network;
        this.id = nextUdpId++;
        InternalListenerImpl ilistener = new InternalListenerImpl();
        this.socketA.setListener(ilistener);
        this.socketB.setListener(ilistener);
    }

    @Override
    public void close() {
        // Holding the lock keeps a sender thread from connecting its socket in the middle of this
        // shutdown. The listener is cleared first, so later callbacks find no listener and
        // received packets go back to the pool.
        synchronized (this.cleanupSync) {
            DebugLog.debug2(8, "UDP[", this.id, "]: close");
            this.listener = null;
            this.useSocket = null;
            this.socketAclosed = true;
            if (this.socketA != null) this.socketA.stop();
            this.socketBclosed = true;
            if (this.socketB != null) this.socketB.stop();
        }
    }

    /**
     * Resolves the host name on the caller's thread and starts only socket A; B is marked closed,
     * so sends and failure accounting ignore it. localPort is only logged. Returns true as soon as
     * the sender thread is started, before the socket is connected; a later bind or connect
     * failure arrives through the listener's error callback.
     */
    public boolean connect(String address, int port, int localPort, int priority) {

        DebugLog.debug7(8, "UDP[", this.id, "]: connect A socket to ", address, ":", port, " from ", localPort);

        this.socketAclosed = false;
        this.socketBclosed = true;
        try {
            this.socketA.start(InetAddress.getByName(address), port, priority);
            return true;
        } catch (UnknownHostException ex) {
            DebugLog.debug3(8, "UDP[", this.id, "]: connect failed: ", ex.toString());
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public NetworkInterface2.HostAddress getLocalIpAddress() {
        // Prefers socket A and falls back to B. Returns null when neither has a connected
        // DatagramSocket, for example before the sender thread has run its connect step.
        NetworkInterface2.HostAddress res;
        synchronized (this.cleanupSync) {
            if (this.socketA != null && this.socketA.isConnected()) {
                res = this.socketA.getLocalIpAddress();
                if (res != null) {
                    return res;
                }
            }
            if (this.socketB != null && this.socketB.isConnected()) {
                res = this.socketB.getLocalIpAddress();
                if (res != null) {
                    return res;
                }
            }
            return null;
        }
    }

    @Override
    public int getLocalPort() {
        // Returns 0 when neither inner socket is connected; A wins when both are.
        int result = 0;
        synchronized (this.cleanupSync) {
            if (this.socketA != null && this.socketA.isConnected()) {
                result = this.socketA.getLocalPort();
            } else if (this.socketB != null && this.socketB.isConnected()) {
                result = this.socketB.getLocalPort();
            }
        }

        return result;
    }

    /**
     * Same A-then-B preference as the local getters; null until a sender thread has connected its
     * socket.
     */
    @Override
    public NetworkInterface2.HostAddress getRemoteIpAddress() {
        NetworkInterface2.HostAddress res;
        synchronized (this.cleanupSync) {
            if (this.socketA != null && this.socketA.isConnected()) {
                res = this.socketA.getRemoteIpAddress();
                if (res != null) {
                    return res;
                }
            }
            if (this.socketB != null && this.socketB.isConnected()) {
                res = this.socketB.getRemoteIpAddress();
                if (res != null) {
                    return res;
                }
            }
            return null;
        }
    }

    @Override
    public int getRemotePort() {
        int result = 0;
        synchronized (this.cleanupSync) {
            if (this.socketA != null && this.socketA.isConnected()) {
                result = this.socketA.getRemotePort();
            } else if (this.socketB != null && this.socketB.isConnected()) {
                result = this.socketB.getRemotePort();
            }
        }

        return result;
    }

    @Override
    public void registerListener(TransportSocket.TransportSocketListener ilistener) {
        // A listener registered after a socket has connected never gets onConnected, because the
        // shared handler reports that event only once and only to the listener present at that
        // moment.
        this.listener = ilistener;
    }

    @Override
    public boolean sendPacket(Packet packet) {
        // Reads the field once, so a concurrent close that clears it cannot make it null between
        // the check and the call.
        UdpSocketInternal useSocket = this.useSocket;
        if (useSocket != null) {
            return useSocket.sendPacket(packet);
        }
        // Before any packet has arrived, each open socket gets its own copy, so the peer is
        // reached over whichever path works. Example: after a family-0 connect with a derived B
        // address, both flags are false and one packet is queued twice. Since the inner send only
        // queues and returns true, the result is true whenever at least one flag is open.
        boolean sentSomething = false;
        if (!this.socketAclosed) {
            DebugLog.debug4(8, "UDP[", this.id, "]: Queue for send ", packet.len, " byte packet on socket A");
            sentSomething = this.socketA.sendPacket(packet);
        }
        if (!this.socketBclosed) {
            DebugLog.debug4(8, "UDP[", this.id, "]: Queue for send ", packet.len, " byte packet on socket B");
            sentSomething |= this.socketB.sendPacket(packet);
        }
        return sentSomething;
    }

    @Override
    public void setTos(int tos) {
        // Only stores the value. The sender thread applies it when it connects, and only for
        // values 1 to 255, so a call made after that step does not change the open socket.
        this.socketA.setTos(tos);
        this.socketB.setTos(tos);
    }

    /**
     * Family 0 is the code the getters use for a non-IPv6 address; any nonzero family connects
     * only socket A to the raw bytes. For family 0 on a non-satellite link, B is first aimed at an
     * IPv6 address derived from the IPv4 one, and A is then started on the IPv4 address itself.
     * The result reflects only A; a B failure just leaves B closed.
     */
    @Override
    public boolean connect(int addressFamily, byte[] address, int port, int priority) {
        if (addressFamily != 0) {
            // B is marked closed before A starts, so a later failure of A alone already counts as
            // both sockets closed.
            this.socketBclosed = true;

            try {
                this.socketAclosed = false;
                InetAddress addr = InetAddress.getByAddress(address);
                DebugLog.debug5(8, "UDP[", this.id, "]: connect A socket to ", addr, ":", port);
                this.socketA.start(addr, port, priority);
                return true;
            } catch (UnknownHostException ex) {
                DebugLog.debug3(8, "UDP[", this.id, "]: connect failed: ", ex.toString());
                ex.printStackTrace();
                this.socketAclosed = true;
                return false;
            }
        }

        // Receives the IPv6 address bytes chosen for B. It stays null when no strategy below
        // produces one, and then B stays closed.
        byte[] upBuf = null;

        // Three strategies are tried in order, each only if the previous one set nothing: a
        // reverse-then-forward DNS lookup, splicing into the TCP connection's host address, and a
        // fixed-prefix synthesis.
        if (!this.network.isSatelliteConnection()) {
            boolean hasDns = false;
            String name = null;
            InetAddress v4addr;
            // getByAddress throws for an array that is not 4 or 16 bytes long. Every exception in
            // this block is swallowed, so the next strategy still runs.
            try {
                v4addr = InetAddress.getByAddress(address);
                if (v4addr != null) {
                    name = v4addr.getCanonicalHostName();
                }
                if (name == null && v4addr != null) {
                    name = v4addr.getHostAddress();
                }
                if (name != null) {
                    DebugLog.debug3(2, "UDP[", this.id, "]: Dummy up IPv6 address to ", name);
                    InetAddress ipa = InetAddress.getByName(name);
                    // getByName returns the first address of the lookup, so this strategy succeeds
                    // only when that first result is IPv6, even if an IPv4 address is also listed.
                    if (ipa instanceof Inet6Address) {
                        DebugLog.debug5(2, "UDP[", this.id, "]: Resolve ", name, " = IPv6 ", ipa.getHostAddress());
                        upBuf = ipa.getAddress();
                        hasDns = true;
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }

            if (!hasDns) {
                // Try to put the IPv4 address into the last 4 bytes of the TCP socket's host IPv6 address
                byte[] net64 = this.network.getTcpSocketHostIp();
                if (net64 != null) {
                    DebugLog.debug3(8, "RN: len=", net64.length, ", val=", Helpers.toHexString(net64));
                    // The mask makes the fourth byte compare as unsigned, since a Java byte above
                    // 0x7f is negative and would never equal 0x80 directly. The first three
                    // constants are below 0x80, so a plain comparison works for them.
                    if (net64.length > 4 && net64[0] == 0x26 && net64[1] == 0x04 && net64[2] == 0x55 && (net64[3] & 0xff) == 0x80) {
                        try {
                            upBuf = new byte[net64.length];
                            System.arraycopy(net64, 0, upBuf, 0, upBuf.length);
                            // i walks the last four slots of upBuf while j walks address bytes 0
                            // to 3, so address must hold at least four bytes.
                            for (int i = upBuf.length - 4, j = 0; i < upBuf.length; i++, j++) {
                                upBuf[i] = address[j];
                            }
                            // If this throws, hasDns stays false and the fixed-prefix strategy
                            // below overwrites upBuf when it succeeds.
                            InetAddress ipa = InetAddress.getByAddress(upBuf);
                            DebugLog.debug3(2, "UDP[", this.id, "]: ROGERS: Try to construct IPv6 from network address: ", ipa.getHostAddress());
                            hasDns = true;
                        } catch (Exception ex) {
                        }
                    }
                }
            }

            if (!hasDns) {
                // create ipv6 address like 64:ff9b::0a00:0001
                try {
                    v4addr = InetAddress.getByName(String.format("64:ff9b::%02x%02x:%02x%02x", address[0], address[1], address[2], address[3]));
                    DebugLog.debug3(2, "UDP[", this.id, "]: Try to construct own dummy IPv6: ", v4addr.getHostAddress());
                    upBuf = v4addr.getAddress();
                } catch (Exception ex) {
                    // do nothing
                }
            }

            // B's flag is cleared before start, so a disconnect reported by B's sender thread is
            // counted. An address that fails to parse leaves B closed.
            if (upBuf != null) {
                try {
                    this.socketBclosed = false;
                    InetAddress addr = InetAddress.getByAddress(upBuf);
                    DebugLog.debug5(8, "UDP[", this.id, "]: connect B socket to ", addr, ":", port);
                    this.socketB.start(addr, port, priority);
                } catch (UnknownHostException ex) {
                    DebugLog.debug3(8, "UDP[", this.id, "]: connect failed: ", ex.toString());
                    ex.printStackTrace();
                    this.socketBclosed = true;
                }
            } else {
                this.socketBclosed = true;
            }
        } else {
            // On a satellite connection no IPv6 form is tried and only A runs.
            DebugLog.debug2(8, "UDP[", this.id, "]: skip dummy IPv6 on satellite");
            this.socketBclosed = true;
        }

        // A is started in every family-0 case, so B never runs without A.
        try {
            this.socketAclosed = false;
            InetAddress addr = InetAddress.getByAddress(address);
            DebugLog.debug5(8, "UDP[", this.id, "]: connect A socket to ", addr, ":", port);
            this.socketA.start(addr, port, priority);
            return true;
        } catch (UnknownHostException ex) {
            DebugLog.debug3(8, "UDP[", this.id, "]: connect failed: ", ex.toString());
            ex.printStackTrace();
            this.socketAclosed = true;
            return false;
        }
    }

    /**
     * Callbacks from an inner socket's threads to the one shared handler; the socket argument
     * tells A and B apart.
     */
    private interface InternalListener {
        public void connected(UdpSocketInternal socket);
        public void disconnected(UdpSocketInternal socket, String reason);
        public void packet(UdpSocketInternal socket, Packet packet);
        public void readFailure(UdpSocketInternal socket, String reason);
        public void sendFailure(UdpSocketInternal socket, String reason);
    }

    /**
     * Wraps one DatagramSocket. Its sender thread creates, configures and connects the socket and
     * only then starts the receiver, so the socket field stays null until the sender has run.
     */
    private final class UdpSocketInternal {

        private InternalListener listener;
        private DatagramSocket socket = null;
        private int tos = 0;
        private int priority;
        private Receiver receiver;
        private Sender sender;
        private InetAddress to;
        private int remotePort;
        private String AorB;


        UdpSocketInternal(String AorB) {
            this.sender = new Sender();
            this.receiver = new Receiver();
            this.AorB = AorB;
        }

        /**
         * Family is 1 for an Inet6Address and 0 for anything else, matching the family test in the
         * outer connect.
         */
        NetworkInterface2.HostAddress getLocalIpAddress() {
            if (this.isConnected()) {
                InetAddress addr = this.socket.getLocalAddress();
                if (addr != null) {
                    NetworkInterface2.HostAddress rv = new NetworkInterface2.HostAddress();
                    rv.family = addr instanceof Inet6Address ? 1 : 0;
                    rv.address = addr.getAddress();
                    return rv;
                }
            }
            return null;
        }

        int getLocalPort() {
            if (this.isConnected()) {
                return this.socket.getLocalPort();
            }
            return 0;
        }

        NetworkInterface2.HostAddress getRemoteIpAddress() {
            if (this.isConnected()) {
                InetAddress addr = this.socket.getInetAddress();
                if (addr != null) {
                    NetworkInterface2.HostAddress rv = new NetworkInterface2.HostAddress();
                    rv.family = addr instanceof Inet6Address ? 1 : 0;
                    rv.address = addr.getAddress();
                    return rv;
                }
            }
            return null;
        }

        int getRemotePort() {
            if (this.isConnected()) {
                return this.socket.getPort();
            }
            return 0;
    }

        /**
         * Reads the field once, so a concurrent stop that nulls it cannot cause a null dereference
         * between the check and the call.
         */
        boolean isConnected() {
            DatagramSocket socket = this.socket;
            return socket != null && socket.isConnected();
        }

        boolean isDisconnected() {
            DatagramSocket socket = this.socket;
            return socket == null || socket.isClosed();
        }

        /**
         * Only queues the packet, so the result is true even before the socket is connected.
         */
        boolean sendPacket(Packet packet) {
            return sender.sendPacket(packet);
        }

        void setListener(InternalListener listener) {
            this.listener = listener;
        }

        void setTos(int tos) {
            this.tos = tos;
        }

        /**
         * Records the target and starts only the sender thread; the receiver is started later by
         * the sender. The priority goes to Thread.setPriority, which throws for values outside 1
         * to 10.
         */
        void start(InetAddress to, int port, int priority) {
            this.to = to;
            this.remotePort = port;
            this.priority = priority;
            sender.start();
        }

        /**
         * Flags both threads to stop, then closes the socket. Closing makes a blocked receive
         * throw, which ends the receiver; because its running flag is already false, no read
         * failure is reported. Safe to call even if start never ran.
         */
        void stop() {
            this.receiver.stop();
            this.sender.stop();
            if (this.socket != null) {
                DebugLog.debug3(8, "UDP[", this.AorB, RealUdpSocket.this.id, "]: Close socket");
                try {
                    this.socket.close();
                } catch (Exception e) {
                    // do nothing
                }
                this.socket = null;
            } else {
                DebugLog.debug3(8, "UDP[", this.AorB, RealUdpSocket.this.id, "]: No socket to close");
            }
        }

        /**
         * Reads datagrams into packets from the network's pool and hands each one to the listener,
         * which takes ownership of it.
         */
        private final class Receiver implements Runnable {
            final private Thread thread;
            private boolean running;

            public Receiver() {
                this.running = true;
                this.thread = new Thread(this, "RealUdpReceiver" + RealUdpSocket.this.id);
            }

            @Override
            public void run() {
                // Wakes the sender thread if it is waiting on this thread object for the receiver
                // to come up.
                synchronized(this.thread) {
                    this.thread.notifyAll();
                }
                while (running) {
                    Packet packet = null;
                    try {
                        packet = RealUdpSocket.this.network.allocatePacket();
                        // packet.data must hold at least 1500 bytes, since DatagramPacket rejects
                        // a length beyond its array; a longer datagram is cut to 1500 bytes by
                        // receive.
                        DatagramPacket dp = new DatagramPacket(packet.data, 1500);
                        if (UdpSocketInternal.this.socket != null) {
                            UdpSocketInternal.this.socket.receive(dp);
                            packet.len = dp.getLength();
                            DebugLog.debug5(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Got ", packet.len, " byte packet");
                            UdpSocketInternal.this.listener.packet(UdpSocketInternal.this, packet);
                        }
                    } catch (InterruptedIOException ex) {
                        // A receive timeout returns the packet to the pool and the loop keeps
                        // reading.
                        DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Timeout");
                        RealUdpSocket.this.network.freePacket(packet);
                    } catch (Exception ex) {
                        // Any other error ends the loop. The failure is reported only if the loop
                        // was still meant to run, so a stop followed by a close stays silent.
                        DebugLog.debug3(2, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Socket Read Failure");
                        if (packet != null) RealUdpSocket.this.network.freePacket(packet);
                        if (running) {
                            UdpSocketInternal.this.listener.readFailure(UdpSocketInternal.this, ex.toString());
                        }
                        running = false;
                    }
                }

                DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Exiting UDP receiver thread");
            }

            /**
             * Called by the sender thread after the socket is connected, because run reads from
             * it.
             */
            public void start() {
                this.thread.setPriority(UdpSocketInternal.this.priority);
                this.thread.start();
            }

        /**
         * Only clears the flag; a receive that is already blocked ends when the owner's stop
         * closes the socket.
         */
        public void stop() {
                DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Receiver.stop");
                this.running = false;
            }
        }

        /**
         * Owns the socket's setup and the send queue. One thread first connects the socket, then
         * writes queued datagrams in the order they were added.
         */
        private final class Sender implements Runnable {

            /**
             * Consecutive send errors tolerated; the fourth in a row ends the sender.
             */
            private static final int ON_THIN_ICE_MAX = 3;
            final private Vector queue;
            final private Thread thread;
            private boolean running;
            /**
             * Send errors since the last successful send.
             */
            private int onThinIce = 0;


            Sender() {
                this.queue = new Vector();
                this.running = true;
                this.thread = new Thread(this, "RealUdpSender" + RealUdpSocket.this.id);
            }

            @Override
            public void run() {
                try {
                    DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: connect()");
                    // The socket binds to an ephemeral local port. A bind error is reported as a
                    // disconnect, which marks this socket closed.
                    UdpSocketInternal.this.socket = new DatagramSocket();
                    DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: post new DatagramSocket()");
                } catch (SocketException e) {
                    DebugLog.debug4(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id,
                                    "]: Exception: ", e.toString());
                    UdpSocketInternal.this.listener.disconnected(UdpSocketInternal.this, e.toString());
                    return;
                } catch (SecurityException e) {
                    DebugLog.debug4(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id,
                                    "]: Exception: ", e.toString());
                    UdpSocketInternal.this.listener.disconnected(UdpSocketInternal.this, e.toString());
                    return;
                }
                if (UdpSocketInternal.this.socket == null) {
                    DebugLog.debug3(2, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: socket null");
                    UdpSocketInternal.this.listener.disconnected(UdpSocketInternal.this, "socket null");
                    return;
                }
                try {
                    DebugLog.debug6(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Connect to ", UdpSocketInternal.this.to, ", port=", UdpSocketInternal.this.remotePort);
                    // Checking running inside the lock means that if close has already stopped
                    // this socket, no traffic class is set and no connect happens. Connecting a
                    // DatagramSocket sends nothing; it fixes the default peer and filters received
                    // datagrams to that peer.
                    synchronized (RealUdpSocket.this.cleanupSync) {
                        if (this.running && UdpSocketInternal.this.socket != null) {
                            // The default of 0 leaves the system's traffic class unchanged.
                            if (UdpSocketInternal.this.tos > 0 & UdpSocketInternal.this.tos < 256) {
                                DebugLog.debug4(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: set TOS=", UdpSocketInternal.this.tos);
                                try {
                                    UdpSocketInternal.this.socket.setTrafficClass(UdpSocketInternal.this.tos);
                                } catch (SocketException e) {
                                    DebugLog.exception(e);
                                }
                            }
                            UdpSocketInternal.this.socket.connect(UdpSocketInternal.this.to, UdpSocketInternal.this.remotePort);
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.debug4(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Exception: ", ex.toString());
                    UdpSocketInternal.this.listener.disconnected(UdpSocketInternal.this, ex.toString());
                    return;
                }

                try {
                    // If stop came before this point, the receiver never runs, connected is not
                    // reported, and the queue loop below exits at once.
                    if (this.running) {
                        UdpSocketInternal.this.receiver.start();
                        DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: wait for receiver thread to start");
                        // Loops until the receiver thread reports alive; the notifyAll at the
                        // start of Receiver.run ends any wait already in progress.
                        synchronized (UdpSocketInternal.this.receiver.thread) {
                            while (!UdpSocketInternal.this.receiver.thread.isAlive()) {
                                try {
                                    UdpSocketInternal.this.receiver.thread.wait();
                                }
                                catch (InterruptedException e) {
                                    // ignore
                                }
                            }
                        }

                        DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Post receiver start");
                        UdpSocketInternal.this.listener.connected(UdpSocketInternal.this);
                    }

                    // The queue lock is held for the whole loop and released only inside wait, so
                    // sendPacket blocks while a datagram is being written.
                    synchronized (this.queue) {
                        while (this.running) {
                            while (this.queue.isEmpty() && this.running) {
                                try {
                                    this.queue.wait();
                                } catch (InterruptedException e) {
                                    DebugLog.exception(e);
                                    this.running = false;
                                }
                            }
                            while (this.running && !this.queue.isEmpty()) {
                                try {
                                    DatagramPacket write = (DatagramPacket) this.queue.firstElement();
                                    this.queue.removeElement(write);
                                    if (UdpSocketInternal.this.socket != null) {
                                        DebugLog.debug5(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: send ", write.getLength(), " byte packet");
                                        // The DatagramPacket carries no address, so it goes to the
                                        // peer fixed by connect; a success clears the error count.
                                        UdpSocketInternal.this.socket.send(write);
                                        onThinIce = 0;
                                    } else DebugLog.debug3(2,
                                                           "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id,
                                                           "]: socket null in send");
                                } catch (Exception ex) {
                                    DebugLog.debug4(2,
                                                    "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id,
                                                    "]: ERROR_WRITE_FAILED: ", ex.toString());
                                    // Example: three failures in a row are only logged. A fourth
                                    // raises the count to 4, which exceeds 3, so sendFailure is
                                    // reported and the loop ends, leaving any queued packets
                                    // unsent.
                                    this.onThinIce++;
                                    if (this.onThinIce > ON_THIN_ICE_MAX) {
                                        UdpSocketInternal.this.listener.sendFailure(UdpSocketInternal.this, ex.toString());
                                        this.running = false;
                                    }
                                }
                            }
                        }
                    }

                    DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Exiting UDP sender thread");
                } catch (Exception e) {
                    DebugLog.exception(e);
                    if (this.running) UdpSocketInternal.this.listener.disconnected(UdpSocketInternal.this, e.toString());
                }
            }

            boolean sendPacket(Packet packet) {
                // The DatagramPacket wraps a copy of packet.data, sized to packet.len.
                byte[] data = new byte[packet.len];
                System.arraycopy(packet.data, 0, data, 0, packet.len);
                DatagramPacket dp = new DatagramPacket(data, packet.len);
                synchronized (this.queue) {
                    this.queue.addElement(dp);
                    this.queue.notifyAll();
                }
                return true;
            }

            public void start() {
                this.thread.setPriority(UdpSocketInternal.this.priority);
                this.thread.start();
            }

            /**
             * notifyAll wakes the loop if it is waiting on an empty queue, so it sees running is
             * false and exits.
             */
            public void stop() {
                DebugLog.debug3(8, "UDP[", UdpSocketInternal.this.AorB, RealUdpSocket.this.id, "]: Sender.stop");
                this.running = false;
                synchronized (this.queue) {
                    this.queue.notifyAll();
                }
            }

        }
    }


/**
 * A and B share one instance, so its didConnect flag covers the pair: the outer listener hears
 * onConnected once, for whichever socket connects first.
 */
private final class InternalListenerImpl implements InternalListener {

        private boolean didConnect = false;

        @Override
        public void connected(UdpSocketInternal socket) {
            DebugLog.debug4(8, "UDP[", RealUdpSocket.this.id, "]: Socket ",
                            socket == RealUdpSocket.this.socketA ? "A" : "B", " Connected");

            if (RealUdpSocket.this.listener != null) {
                if (didConnect == false) RealUdpSocket.this.listener.onConnected();
            }

            didConnect = true;
        }

        @Override
        public void disconnected(UdpSocketInternal socket, String reason) {
            // Example: with both sockets started, A failing alone only sets socketAclosed and
            // nothing is reported. When B fails too, both flags are true and listener.error
            // receives B's reason. If neither socket ever connected, the network observer also
            // gets UDP_BIND_FAILURE.
            synchronized (RealUdpSocket.this.cleanupSync) {
                if (socket == RealUdpSocket.this.socketA) {
                    RealUdpSocket.this.socketAclosed = true;
                } else if (socket == RealUdpSocket.this.socketB) {
                    RealUdpSocket.this.socketBclosed = true;
                }
                if (RealUdpSocket.this.socketAclosed && RealUdpSocket.this.socketBclosed) {
                    DebugLog.debug2(2, "UDP[", RealUdpSocket.this.id, "]: Both sockets closed");
                    if (!this.didConnect) {
                        RealNetwork.Observer observer = RealUdpSocket.this.network.getObserver();
                        if (observer != null) observer.error(RealNetwork.Error.UDP_BIND_FAILURE);
                    }
                    if (RealUdpSocket.this.listener != null) {
                        RealUdpSocket.this.listener.error(0, reason);
                    }
                }
            }
        }

        @Override
        public void packet(UdpSocketInternal socket, Packet packet) {
            DebugLog.debug5(8, "UDP[", RealUdpSocket.this.id, "]: Got ", packet.len, " bytes on socket ",
                            (socket == RealUdpSocket.this.socketA ? "A" : "B"));
            // The first socket to deliver any packet is pinned for all later sends. The other
            // socket keeps receiving and forwarding, but is no longer written to.
            if (socket == RealUdpSocket.this.socketA && RealUdpSocket.this.useSocket == null) {
                DebugLog.debug2(8, "UDP[", RealUdpSocket.this.id, "]: Successful RX on socket A.");
                RealUdpSocket.this.useSocket = RealUdpSocket.this.socketA;
            } else if (socket == RealUdpSocket.this.socketB && RealUdpSocket.this.useSocket == null) {
                DebugLog.debug2(8, "UDP[", RealUdpSocket.this.id, "]: Successful RX on socket B.");
                RealUdpSocket.this.useSocket = RealUdpSocket.this.socketB;
            }
            // Ownership of the packet passes to the listener; with no listener it goes straight
            // back to the network's pool.
            if (RealUdpSocket.this.listener != null) {
                RealUdpSocket.this.listener.onPacketReceived(packet);
            } else {
                RealUdpSocket.this.network.freePacket(packet);
            }
        }

        /**
         * Read and send failures are handled exactly like a disconnect of that socket, feeding the
         * same both-closed accounting.
         */
        @Override
        public void readFailure(UdpSocketInternal socket, String reason) {
            disconnected(socket, reason);
        }

        @Override
        public void sendFailure(UdpSocketInternal socket, String reason) {
            disconnected(socket, reason);
        }
    }

}
