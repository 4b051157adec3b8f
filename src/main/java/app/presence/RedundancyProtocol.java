/*
 * Runs the registration state machine that keeps a handset registered with a primary signalling
 * server and, when a second server name is configured, with a secondary server as well. Public
 * calls, socket callbacks, protocol callbacks and timer expiries all go to currentState, one of
 * thirteen State objects. Each state chooses whether to connect, send a register, answer
 * authentication, swap the two active-socket references or fall back. setState is the one place
 * that changes the current state: it cancels timers, resets everything on STOPPED or UNREGISTERED,
 * notifies the listener and replays deferred service-state changes or re-registers. setListener
 * must be called before start, because start already calls listener callbacks through setState.
 */
package app.presence;

import codec.exception.CodecException;
import app.eventqueue.EventQueue;
import app.eventqueue.EventQueue.Event;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.LocationProvider;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.NetworkInterface2.HostAddress;
import app.ptt.network.TcpSocket;
import app.ptt.network.TimerService;
import app.presence.RedundancyProtocol.RedundancyListener.ErrorCode2;
import app.floor.proto.EpttProtocol;
import app.floor.proto.EpttProtocol.AuthListener;
import app.floor.proto.ExtendedSettings;
import app.floor.proto.SignalingConnection;
import app.floor.proto.SignalingConnection.ConnectionListener;
import app.floor.proto.SignalingConnection.ConnectionState;
import app.floor.proto.StampedState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;

import java.util.Date;

public class RedundancyProtocol
{
    // 1 second
    private static final int RETRY_DELAY_MIN = 1000;

    // 1 minute
    private static final int RETRY_DELAY_MAX = 60000;

    // 10 minutes
    private static final long DEGRADED_MAX_DELAY = 600000L;

    // 30 seconds
    private static final long SECONDARY_ONLY_MAX_DELAY = 30000L;

    // 1 minute
    private static final long DISCONNECTED_MAX_DELAY = 60000L;

    /**
     * Used when setResponseTimeout receives zero or a negative value. It is in the same unit as
     * the other delays passed to the TimerService.
     */
    private static final int RESPONSE_TIMEOUT_DEFAULT = 6000;

    /**
     * Each value has exactly one State object, and the switch in setState maps values to objects.
     * The _S values are the connect and register steps run on the secondary link after the primary
     * has registered.
     */
    public enum ProtocolState
    {
        STOPPED,
        UNREGISTERED,
        CONNECTING,
        REGISTERING,
        AUTHENTICATING,
        KEY_AGREEMENT,
        CONNECTING_S,
        REGISTERING_S,
        IDLE,
        DEGRADED,
        DEREGISTER,
        SECONDARY_ONLY,
        DISCONNECTED
    }

    public interface RedundancyListener
    {
        void onStateChanged(ProtocolState newState);
        /**
         * In the code shown, primaryActive is always true. The call follows a socket swap, or a
         * server-name swap done while the socket stays the same.
         */
        void onActiveSocket(int redundancyType, boolean primaryActive, SignalingConnection socket);
        /**
         * Called when primaryDown goes from true to false, either from onRegisterAck or from
         * setState. Each recovery therefore reports the pair once.
         */
        void onSocketsReady(int redundancyType, SignalingConnection primary, SignalingConnection secondary);
        void onConfigUpdate(String server);
        void onProtocolVersion(int serverVersion);
        void onRegistered();
        void onLocationUpdate();
        void onError(ErrorCode2 errorCode, String message);
        void onLatency(long latency);
        void onRowStatus(int kind);
        void onSubProtocol(int subAckType, int onOffStatus);
        void onSessionReset();
        // callback to build signature response to challenge request
        @Deprecated
        byte[] buildChallengeResponse(int sequence, int kind, byte[] data);
        /**
         * Read again on every register that sendRegister builds, so changes take effect on the
         * next register.
         */
        int[] getCapabilities();
        void onSoftwareUpgrade(int length);
        void onRegisterAccepted();
        void onListReset();
        void onFailureReport(ExtendedSettings failureReport);
        void onFailureReportReady();

        /**
         * Reported through onError. Many of these are sent together with a move to STOPPED, but
         * not all: KEY_AGREE_FAILED from KeyAgreementState goes to UNREGISTERED, and
         * DNS_LOOKUP_FAILED also goes to UNREGISTERED.
         */
        enum ErrorCode2
        {
            FATAL,
            REGISTER_FAILURE_AUTH,
            REGISTER_FAILURE_BUSY,
            REGISTER_CONFIG_UPDATE,
            SOFTWARE_INVALID,
            UNTRUSTED,
            SERVER_UNTRUSTED,
            CHALLENGE_RESPONSE_FAILURE,
            KEY_AGREE_FAILED,
            VP_REQUIRED,
            DNS_LOOKUP_FAILED,
            SERVER_CERTIFICATE_NAME_MISMATCH,
            SERVER_CERTIFICATE_EXPIRED,
            SERVER_CERTIFICATE_INVALID
        }
    }

    /**
     * The same timer means different things by state. It reconnects the primary in UNREGISTERED,
     * SECONDARY_ONLY and DISCONNECTED, and reconnects the secondary in DEGRADED. In any other
     * state it only logs.
     */
    private class AutoRetryTimer extends TimerService.TimerTask2
    {
        AutoRetryTimer()
        {
            this.name = "AutoRetryTimer";
        }

        @Override
        public void expired()
        {
            currentState.onAutoRetryTimer();
        }
    }

    /**
     * Scheduled only by scheduleReRegister, after a register on the active primary is accepted
     * with a positive lifetime.
     */
    private class ReRegisterTimer extends TimerService.TimerTask2
    {
        ReRegisterTimer()
        {
            this.name = "ReRegTimer";
        }

        @Override
        public void expired()
        {
            currentState.onReRegisterTimer();
        }
    }

    /**
     * Armed by each successful sendRegister and on entering REGISTERING, AUTHENTICATING,
     * KEY_AGREEMENT, REGISTERING_S or DEREGISTER. setState cancels it on every real state change,
     * so a timeout only reaches the state that armed it.
     */
    private class ResponseTimer extends TimerService.TimerTask2
    {
        ResponseTimer()
        {
            this.name = "RpResponseTimer";
        }

        @Override
        public void expired()
        {
            currentState.onResponseTimeout();
        }
    }

    /**
     * Only scheduled when an observer is set. It fires 20 seconds before the re-register so the
     * listener can refresh location first.
     */
    private class LocationUpdateTimer extends TimerService.TimerTask2
    {
        LocationUpdateTimer()
        {
            this.name = "RpLocUpTimer";
        }

        @Override
        public void expired()
        {
            listener.onLocationUpdate();
        }
    }

    /**
     * Queued version of the re-register expiry. The pending timer is cancelled first, so the
     * scheduled re-register cannot run a second time after this forced one.
     */
    private class ReRegisterAction extends Event
    {
        @Override
        public void process()
        {
            clock.cancel(reRegTimer);
            currentState.onReRegisterTimer();
        }
    }

    /**
     * Queued version of the retry expiry, posted for example by start, onLowerLayerUp and
     * onNetworkChanged. Cancelling the timer first stops a retry that is already scheduled from
     * doubling up with this immediate one.
     */
    private class AutoRetryAction extends Event
    {
        @Override
        public void process()
        {
            clock.cancel(autoRetryTimer);
            currentState.onAutoRetryTimer();
        }
    }

    /**
     * Installed on the session by the constructor. Messages that drive registration go through
     * currentState, so each state decides whether to act on them or drop them. Informational
     * messages go straight to the listener.
     */
    private class ProtocolCallbacks implements AuthListener
    {
        @Override
        public void onAuthenticate(int sequence, int kind, byte[] data)
        {
            currentState.onAuthResponse(sequence, kind, data);
        }

        @Override
        public void onFeatureSupported(int kind)
        {
            listener.onRowStatus(kind);
        }

        @Override
        public void onServerSubProtocol(int subAckType, int onOffStatus)
        {
            listener.onSubProtocol(subAckType, onOffStatus);
        }

        @Override
        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
            currentState.onRegisterAck(sequence, flags, uid, listReset, status, lifetimeMinutes, redundancyStatus, isPrimary, signatureValid);
        }

        @Override
        public void onAuthChallenge(int sequence, int kind, byte[] data)
        {
            currentState.onAuthChallenge(sequence, kind, data);
        }

        @Override
        public void onKeyAgreement(int sequence, int flags, byte[] serverPublicKey, byte[] r, byte[] s)
        {
            currentState.onKeyAgreement(sequence, flags, serverPublicKey, r, s);
        }

        /**
         * Bypasses the state objects. onChallengeResponse2 checks the state itself, but only to
         * log.
         */
        @Override
        public void onChallengeResponse(byte[] handsetR, byte[] handsetS)
        {
            onChallengeResponse2(handsetR, handsetS);
        }

        @Override
        public void onEncryptionEnabled()
        {
            // Once set, every later sendRegister and onRegisterAck checks the server public key.
            // resetState clears this flag.
            serverTrusted = true;
            // enable signing on both sockets
            primarySocket.setSigningEnabled(true);
            // Signing is set on both physical sockets rather than on the active references, so it
            // survives any later swap of activePrimary and activeSecondary.
            secondarySocket.setSigningEnabled(true);
        }

        @Override
        public void onSessionReset()
        {
            listener.onSessionReset();
        }

        @Override
        public void onServerProtocolVersion(int serverVersion)
        {
            listener.onProtocolVersion(serverVersion);
        }

        @Override
        public void onServerMessage(String originator)
        {
            DebugLog.debug0(2, "RP: Got configUpdateInd");
            listener.onConfigUpdate(originator);
        }

        @Override
        public void onSoftwareUpgrade(int len)
        {
            listener.onSoftwareUpgrade(len);
        }
    }

    /**
     * One instance per physical socket, fixed at construction. The states compare socket against
     * activePrimary and activeSecondary, which can be swapped, so a socket's role follows the
     * swap.
     */
    private class SocketCallbacks implements ConnectionListener
    {
        private SignalingConnection socket;

        SocketCallbacks(SignalingConnection socket)
        {
            this.socket = socket;
        }

        @Override
        public void onPacketReceived(Packet packet)
        {
            session.processMessage(packet, socket);
        }

        @Override
        public void onStateChanged(ConnectionState state, boolean isTls)
        {
            // Only CONNECTED and DISCONNECTED reach the state machine. Every other connection
            // state is ignored.
            if (state == ConnectionState.CONNECTED)
                currentState.onConnected(socket);
            else if (state == ConnectionState.DISCONNECTED)
                currentState.onDisconnected(socket);
        }

        @Override
        public boolean onDnsLookupRequested(TcpSocket tcpSocket, String hostname)
        {
            // Tells the platform whether the lookup is for the current active primary. After a
            // swap, that can be the physical secondary socket.
            return platform.resolveHostname(tcpSocket, hostname, socket == activePrimary);
        }

        @Override
        public void onLatencyMeasured(long latency)
        {
            // Latency from the secondary link, zero or negative readings, and readings taken while
            // progress reporting is off are all dropped.
            if (socket == activePrimary && progressEnabled && latency > 0)
            {
                listener.onLatency(latency);
            }
        }
    }

    /**
     * The only state whose start does anything. Every other state inherits the base start, which
     * returns false without changing anything.
     */
    private class StoppedState extends State
    {
        @Override
        public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates)
        {
            DebugLog.debug0(8, "RP: start");

            // Rejected without any state change, so start can simply be called again with complete
            // arguments.
            if (configuration == null || platformInfo == null || serviceStates == null)
                return false;

            RedundancyProtocol.this.configuration = configuration;
            RedundancyProtocol.this.platformInfo = platformInfo;
            RedundancyProtocol.this.serviceStates = serviceStates;
            primaryName = configuration.serverName;
            // A null or empty second server name leaves secondaryName null, and the machine then
            // runs with a single link.
            if (configuration.serverNameB != null && configuration.serverNameB.length() > 0)
                secondaryName = configuration.serverNameB;
            else
                secondaryName = null;

            DebugLog.debug3(32, "RP: start to primary=", primaryName, ", secondary=", secondaryName);

            // The initial redundancyType is 0 with a secondary and -1 without. onRedundancyStatus
            // can later replace it with the status a server reports.
            if (secondaryName != null)
                redundancyType = 0;
            else
                redundancyType = -1;

            // setState(UNREGISTERED) resets everything and schedules a 10 ms retry, because
            // retryCount is 0 at this point. The posted AutoRetryAction then cancels that timer
            // and connects immediately from the event queue.
            resetBackoff();
            setState(ProtocolState.UNREGISTERED);
            dispatcher.post(new AutoRetryAction());
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.STOPPED;
        }
    }

    private class UnregisteredState extends State
    {
        @Override
        public void onAutoRetryTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".autoRetryTimerExpired");
            // Only asks the platform again when the lower layer was seen as down. In that case
            // lowerLayerUp was cleared by onLowerLayerDown.
            if (!lowerLayerUp)
                lowerLayerUp = platform.isLowerLayerUp(true);

            if (lowerLayerUp)
            {
                // Restores the physical sockets to their normal roles, undoing any earlier swap,
                // before dialling primaryName.
                activePrimary = primarySocket;
                activeSecondary = secondarySocket;
                DebugLog.debug1(32, "RP: connect to primary=", primaryName);
                if (activePrimary.connect(primaryName, configuration.serverPort, false))
                {
                    setState(ProtocolState.CONNECTING);
                    return;
                }
            }
            // Reached when connect fails or the lower layer is still down. startAutoRetryTimer
            // schedules nothing while the lower layer is down, so the machine then waits for
            // onLowerLayerUp.
            startAutoRetryTimer();
        }

        @Override
        public boolean isReady()
        {
            // forceReRegister in this state triggers an immediate connect attempt instead of
            // waiting for the backoff timer.
            dispatcher.post(new AutoRetryAction());
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.UNREGISTERED;
        }
    }

    private class ConnectingState extends State
    {
        @Override
        public void onConnected(SignalingConnection socket)
        {
            if (socket == activePrimary)
            {
                // A reconnect to a server already marked trusted keeps packet signing. A fresh
                // session starts with signing off, because resetState clears serverTrusted.
                socket.setSigningEnabled(serverTrusted);

                // connected to the one we want. send the register to it
                if (sendRegister(true, activePrimary))
                {
                    setState(ProtocolState.REGISTERING);
                }
                else if (currentState != stoppedState)
                {
                    // Reached when the register was not sent and sendRegister did not already stop
                    // the machine. The fallbacks are tried in order: the secondary with
                    // isReady(true), then any socket with isReady(false), then a full reset.
                    if (activeSecondary.isReady(true))
                        setState(ProtocolState.SECONDARY_ONLY);
                    else if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                        setState(ProtocolState.DISCONNECTED);
                    else
                        setState(ProtocolState.UNREGISTERED);
                }
            }
            else
            {
                DebugLog.debug0(2, "RP: Unexpected connection source in ConnectingState.connected");
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == activePrimary)
            {
                if (activeSecondary.isReady(true))
                {
                    setState(ProtocolState.SECONDARY_ONLY);
                }
                else if (activePrimary.isReady(false))
                {
                    // setState has just stamped disconnectedSince if it was zero. Stamping it
                    // again here restarts the 60-second DISCONNECTED window from this disconnect
                    // even when an older stamp existed.
                    setState(ProtocolState.DISCONNECTED);
                    disconnectedState.disconnectedSince = clock.currentTime();
                }
                else if (redundancyType >= 0)
                {
                    DebugLog.debug0(4, "RP: Connecting.disconnected, swap server names");
                    // With a second server configured, swapping the names makes the next
                    // UNREGISTERED attempt dial the other server. The socket object stays the
                    // same; only the name it is told to reach changes.
                    String tmp = primaryName;
                    primaryName = secondaryName;
                    secondaryName = tmp;
                    listener.onActiveSocket(redundancyType, true, activePrimary);
                    setState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    setState(ProtocolState.UNREGISTERED);
                }
            }
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.CONNECTING;
        }

        @Override
        public boolean isReady()
        {
            // Returns true without doing anything. A forced re-register while connecting just
            // waits for the connection result.
            return true;
        }
    }

    private class RegisteringState extends State
    {

        @Override
        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
            // The shared ack handler checks the sequence, trust and status, and may itself change
            // state. This block runs only when it returns true, which happens for status 0 when
            // the redundancy check passes.
            if (RedundancyProtocol.this.onRegisterAck(activePrimary, sequence, flags, uid, listReset, status, lifetimeMinutes, redundancyStatus, isPrimary, signatureValid))
            {
                // we are now registered with the primary server. send secondary register if valid

                // reset retry backoff after receiving registerAck
                resetBackoff();
                if (redundancyType >= 0)
                {
                    // If the secondary already reports isReady(true), it is registered on
                    // directly. Otherwise it is connected first, and if that fails the machine
                    // runs DEGRADED on the primary alone.
                    if (activeSecondary.isReady(true))
                    {
                        if (sendRegister(true, activeSecondary))
                        {
                            setState(ProtocolState.REGISTERING_S);
                            return;
                        }
                    }
                    // sendRegister can move to STOPPED when the server key check fails or no
                    // packet is built. This check keeps that stop from being overwritten.
                    if (currentState != stoppedState)
                    {
                        if (activeSecondary.connect(secondaryName, configuration.serverPort, true))
                            setState(ProtocolState.CONNECTING_S);
                        else
                            setState(ProtocolState.DEGRADED);
                    }
                }
                else
                    setState(ProtocolState.IDLE);
            }
        }

        @Override
        public void onAuthResponse(int sequence, int kind, byte[] data)
        {
            // The server asked the handset to authenticate. A successful signed reply, which
            // carries a new challenge, moves to AUTHENTICATING to wait for the server's answer.
            if (sendAuthentication(sequence, kind, data))
                setState(ProtocolState.AUTHENTICATING);
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.REGISTERING;
        }

        @Override
        public void onResponseTimeout()
        {
            // A connected primary is disconnected, and any other primary is reset. The state's own
            // onDisconnected is then called directly so the fallback runs now, whether or not the
            // socket reports a disconnect later.
            if (activePrimary.isReady(false))
                activePrimary.disconnect();
            else
                activePrimary.resetState();
            onDisconnected(activePrimary);
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == activePrimary)
            {
                // During a network change no fallback to the secondary is tried. UNREGISTERED
                // resets both sockets and starts again from the physical primary.
                if (networkChanging)
                {
                    DebugLog.debug0(4, "RP: socket disconnect during network change re-register");
                    setState(ProtocolState.UNREGISTERED);
                }
                else if (activeSecondary.isReady(true))
                {
                    // Registers on the secondary at once rather than waiting for a timer. If
                    // setState turned this into UNREGISTERED because the secondary-only window had
                    // passed, the call below only logs.
                    setState(ProtocolState.SECONDARY_ONLY);
                    // then go through the secondary calls
                    currentState.onReRegisterTimer();
                }
                else if (activePrimary.isReady(false))
                {
                    setState(ProtocolState.DISCONNECTED);
                }
                else if (redundancyType >= 0)
                {
                    DebugLog.debug0(4, "RP: Registering.disconnected, swap server names");
                    String tmp = primaryName;
                    primaryName = secondaryName;
                    secondaryName = tmp;
                    listener.onActiveSocket(redundancyType, true, activePrimary);
                    setState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    setState(ProtocolState.UNREGISTERED);
                }
            }
        }

        @Override
        public boolean isReady()
        {
            // The register already in flight may not reflect what the caller wants, so a
            // re-register is marked. setState then runs it once IDLE or DEGRADED is reached after
            // the ack.
            reRegRequired = true;
            return true;
        }

        @Override
        public void onAuthChallenge(int sequence, int kind, byte[] data)
        {
            // The reply is built by the listener and sent on the active primary. Sending it moves
            // to AUTHENTICATING so the response timer restarts.
            if (RedundancyProtocol.this.onAuthChallenge(sequence, kind, data))
                setState(ProtocolState.AUTHENTICATING);
        }

        @Override
        public void onKeyAgreement(int sequence, int flags, byte[] serverPublicKey, byte[] r, byte[] s)
        {
            // onKeyAgreement refuses unless the server has already been authenticated and the
            // sequence matches the current register.
            if (RedundancyProtocol.this.onKeyAgreement(sequence, flags, serverPublicKey, r, s))
                setState(ProtocolState.KEY_AGREEMENT);
        }
    }

    private class AuthenticatingState extends State
    {
        @Override
        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
            if (RedundancyProtocol.this.onRegisterAck(activePrimary, sequence, flags, uid, listReset, status, lifetimeMinutes, redundancyStatus, isPrimary, signatureValid))
            {
                resetBackoff();
                if (redundancyType >= 0)
                {
                    if (activeSecondary.isReady(true))
                    {
                        if (sendRegister(true, activeSecondary))
                        {
                            setState(ProtocolState.REGISTERING_S);
                            return;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        if (activeSecondary.connect(secondaryName, configuration.serverPort, true))
                            setState(ProtocolState.CONNECTING_S);
                        else
                            setState(ProtocolState.DEGRADED);
                    }
                }
                else
                    setState(ProtocolState.IDLE);
            }
        }

        @Override
        public void onAuthResponse(int sequence, int kind, byte[] data)
        {
            // Stays in AUTHENTICATING whatever the result. A failed send is left to the response
            // timer.
            sendAuthentication(sequence, kind, data);
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.AUTHENTICATING;
        }

        @Override
        public void onResponseTimeout()
        {
            if (activePrimary.isReady(false))
                activePrimary.disconnect();
            else
                activePrimary.resetState();
            onDisconnected(activePrimary);
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == activePrimary)
            {
                if (activeSecondary.isReady(true))
                {
                    setState(ProtocolState.SECONDARY_ONLY);
                }
                else if (activePrimary.isReady(false))
                {
                    setState(ProtocolState.DISCONNECTED);
                }
                else if (redundancyType >= 0)
                {
                    DebugLog.debug0(4, "RP: Authenticating.disconnected, swap server names");
                    String tmp = primaryName;
                    primaryName = secondaryName;
                    secondaryName = tmp;
                    listener.onActiveSocket(redundancyType, true, activePrimary);
                    setState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    setState(ProtocolState.UNREGISTERED);
                }
            }
        }

        @Override
        public boolean isReady()
        {
            reRegRequired = true;
            return true;
        }

        @Override
        public void onAuthChallenge(int sequence, int kind, byte[] data)
        {
            // A repeated challenge is answered but does not change state. The result is not used.
            RedundancyProtocol.this.onAuthChallenge(sequence, kind, data);
        }

        @Override
        public void onKeyAgreement(int sequence, int flags, byte[] serverPublicKey, byte[] r, byte[] s)
        {
            if (RedundancyProtocol.this.onKeyAgreement(sequence, flags, serverPublicKey, r, s))
                setState(ProtocolState.KEY_AGREEMENT);
        }
    }

    private class KeyAgreementState extends State
    {
        @Override
        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
            // Same success path as in REGISTERING: register on or connect the secondary when
            // redundancy is active, otherwise go to IDLE.
            if (RedundancyProtocol.this.onRegisterAck(activePrimary, sequence, flags, uid, listReset, status, lifetimeMinutes, redundancyStatus, isPrimary, signatureValid))
            {
                // reset retry backoff after receiving registerAck
                resetBackoff();
                if (redundancyType >= 0)
                {
                    if (activeSecondary.isReady(true))
                    {
                        if (sendRegister(true, activeSecondary))
                        {
                            setState(ProtocolState.REGISTERING_S);
                            return;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        // Here the third connect argument is false, while REGISTERING and
                        // AUTHENTICATING pass true for the same step.
                        if (activeSecondary.connect(secondaryName, configuration.serverPort, false))
                            setState(ProtocolState.CONNECTING_S);
                        else
                            setState(ProtocolState.DEGRADED);
                    }
                }
                else
                    setState(ProtocolState.IDLE);
            }
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.KEY_AGREEMENT;
        }

        @Override
        public void onResponseTimeout()
        {
            if (activePrimary.isReady(false))
                activePrimary.disconnect();
            else
                activePrimary.resetState();
            onDisconnected(activePrimary);
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == activePrimary)
            {
                if (activeSecondary.isReady(true))
                {
                    setState(ProtocolState.SECONDARY_ONLY);
                }
                else if (activePrimary.isReady(false))
                {
                    setState(ProtocolState.DISCONNECTED);
                }
                else if (redundancyType >= 0)
                {
                    DebugLog.debug0(4, "RP: KeyAgreement.disconnected, swap server names");
                    String tmp = primaryName;
                    primaryName = secondaryName;
                    secondaryName = tmp;
                    listener.onActiveSocket(redundancyType, true, activePrimary);
                    setState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    setState(ProtocolState.UNREGISTERED);
                }
            }
        }

        @Override
        public boolean isReady()
        {
            reRegRequired = true;
            return true;
        }

        @Override
        public void onKeyAgreement(int sequence, int flags, byte[] serverPublicKey, byte[] r, byte[] s)
        {
            // A second key agreement while already in KEY_AGREEMENT is only checked for failure.
            // Failure drops the registration and reports KEY_AGREE_FAILED. If the failure already
            // stopped the machine, only the error is reported.
            if (!RedundancyProtocol.this.onKeyAgreement(sequence, flags, serverPublicKey, r, s))
            {
                // failed to complete key agreement
                if (currentState != stoppedState)
                    setState(ProtocolState.UNREGISTERED);
                listener.onError(ErrorCode2.KEY_AGREE_FAILED, null);
            }
        }
    }

    /**
     * Entered after the primary has registered and a connect to the secondary has started. It
     * waits for that connect before sending the secondary register.
     */
    private class ConnectingSecondaryState extends State
    {
        @Override
        public void onConnected(SignalingConnection socket)
        {
            if (socket == activeSecondary)
            {
                socket.setSigningEnabled(serverTrusted);

                // connected to the one we want. send the register to it
                if (sendRegister(true, activeSecondary))
                {
                    setState(ProtocolState.REGISTERING_S);
                }
                else if (currentState != stoppedState)
                {
                    // A register that cannot be sent on the new secondary leaves the primary
                    // registration in place. DEGRADED then keeps retrying the secondary.
                    setState(ProtocolState.DEGRADED);
                }
            }
            else
            {
                DebugLog.debug0(2, "RP: Unexpected connection source in ConnectingSecondaryState.connected");
            }
        }

        @Override
        public boolean onStopRequested()
        {
            // The secondary connect is abandoned. A deregister on the primary moves to DEREGISTER
            // and returns true. If it cannot be sent, the machine stops at once and returns false.
            activeSecondary.resetState();
            if (sendRegister(false, activePrimary))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean isReady()
        {
            reRegRequired = true;
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.CONNECTING_S;
        }

        @Override
        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".reRegTimerExpired");
            // Deferred rather than run. setState re-registers once a settled state is reached with
            // reRegRequired set.
            reRegRequired = true;
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == activeSecondary)
            {
                // Losing the secondary keeps a primary that reports isReady(true) and moves to
                // DEGRADED, which retries the secondary. Otherwise the fallback depends on whether
                // the primary is still connected.
                if (activePrimary.isReady(true))
                {
                    setState(ProtocolState.DEGRADED);
                }
                else if (activePrimary.isReady(false))
                {
                    setState(ProtocolState.DISCONNECTED);
                    disconnectedState.disconnectedSince = clock.currentTime();
                }
                else
                    setState(ProtocolState.UNREGISTERED);
            }
            else if (!activePrimary.isReady(false))
            {
                // A disconnect from any socket other than the active secondary only matters when
                // the primary no longer reports isReady(false).
                setState(ProtocolState.UNREGISTERED);
            }
        }
    }

    private class RegisteringSecondaryState extends State
    {
        @Override
        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
            // The ack is checked against the secondary link. onRegisterAck therefore does not
            // schedule a re-register for it, because only the active primary does that.
            if (RedundancyProtocol.this.onRegisterAck(activeSecondary, sequence, flags, uid, listReset, status, lifetimeMinutes, redundancyStatus, isPrimary, signatureValid))
            {
                // SECONDARY_ONLY is reached when the primary does not report isReady(true). That
                // state then retries the primary through its auto-retry timer.
                if (activePrimary.isReady(true))
                    setState(ProtocolState.IDLE);
                else
                    setState(ProtocolState.SECONDARY_ONLY);
            }
        }

        @Override
        public boolean onStopRequested()
        {
            activeSecondary.resetState();
            if (sendRegister(false, activePrimary))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean isReady()
        {
            reRegRequired = true;
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.REGISTERING_S;
        }

        @Override
        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".reRegTimerExpired");
            reRegRequired = true;
        }

        @Override
        public void onResponseTimeout()
        {
            // Same timeout handling as on the primary, applied to the secondary link that the
            // register was sent on.
            if (activeSecondary.isReady(false))
                activeSecondary.disconnect();
            else
                activeSecondary.resetState();
            onDisconnected(activeSecondary);
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            if (socket == activeSecondary)
            {
                // Losing the secondary while the primary still reports isReady(true) drops to
                // DEGRADED. Otherwise the fallback depends on whether the primary is connected.
                if (activePrimary.isReady(true))
                    setState(ProtocolState.DEGRADED);
                else if (activePrimary.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
            else if (!activePrimary.isReady(false))
            {
                setState(ProtocolState.UNREGISTERED);
            }
        }
    }

    /**
     * The settled state: registered on the primary, and on the secondary as well when redundancy
     * is active.
     */
    private class IdleState extends State
    {
        @Override
        public boolean onStopRequested()
        {
            // A stop from IDLE first sends a deregister on the primary. DEREGISTER then waits for
            // its ack, a disconnect or the response timeout before stopping.
            if (sendRegister(false, activePrimary))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            else
            {
                setState(ProtocolState.STOPPED);
                return false;
            }
        }

        @Override
        public boolean isReady()
        {
            // Queued so the re-register runs from the event loop, after the pending timer is
            // cancelled.
            dispatcher.post(new ReRegisterAction());
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.IDLE;
        }

        @Override
        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".reRegTimerExpired");

            // On success the next ack is handled by RegisteringState, which also re-registers on
            // the secondary.
            if (sendRegister(true, activePrimary))
            {
                setState(ProtocolState.REGISTERING);
            }
            else if (currentState != stoppedState)
            {
                // With redundancyType 1 a failed primary register makes the secondary the primary.
                // The old primary is reset and kept as the secondary, and a register is tried on
                // the new primary if it reports isReady(true).
                if (redundancyType == 1)
                {
                    DebugLog.debug0(4, "RP: reRegTimerExpired, register failed, swap sockets");
                    // swap sockets
                    SignalingConnection tmp = activePrimary;
                    activePrimary = activeSecondary;
                    activeSecondary = tmp;
                    activeSecondary.resetState();

                    listener.onActiveSocket(redundancyType, true, activePrimary);
                    // if primary is connected, send register, otherwise we are disconnected
                    if (activePrimary.isReady(true))
                    {
                        // try registering with new primary
                        if (sendRegister(true, activePrimary))
                        {
                            setState(ProtocolState.REGISTERING);
                            return;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        // if either socket is connected, go to disconnected, or unregistered
                        if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                            setState(ProtocolState.DISCONNECTED);
                        else
                            setState(ProtocolState.UNREGISTERED);
                    }
                }
                else if (redundancyType == 0)
                {
                    // With redundancyType 0 the roles stay as they are. The machine drops to
                    // SECONDARY_ONLY and immediately registers on the secondary.
                    if (activeSecondary.isReady(true))
                    {
                        setState(ProtocolState.SECONDARY_ONLY);
                        // re-call ourselves to try again in new state
                        currentState.onReRegisterTimer();
                    }
                    else
                    {
                        // if either socket is connected, go to disconnected, or unregistered
                        if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                            setState(ProtocolState.DISCONNECTED);
                        else
                            setState(ProtocolState.UNREGISTERED);
                    }
                }
                else
                {
                    // if either socket is connected, go to disconnected, or unregistered
                    if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                        setState(ProtocolState.DISCONNECTED);
                    else
                        setState(ProtocolState.UNREGISTERED);
                }
            }
        }

        /**
         * A service-state change is pushed to the server immediately as a register, and
         * registerPending asks for onRegistered once it is accepted. A successful send on the
         * swapped primary also lands in REGISTERING.
         */
        @Override
        public boolean updateServiceStates()
        {
            // Set before sending so the accepting ack reports onRegistered. If the fallback below
            // ends in UNREGISTERED, resetState clears it again.
            registerPending = true;
            if (sendRegister(true, activePrimary))
            {
                setState(ProtocolState.REGISTERING);
                return true;
            }
            else if (currentState != stoppedState)
            {
                if (redundancyType == 1)
                {

                    DebugLog.debug0(4, "RP: updateServiceStates, swap sockets");
                    // swap sockets
                    SignalingConnection tmp = activePrimary;
                    activePrimary = activeSecondary;
                    activeSecondary = tmp;
                    activeSecondary.resetState();

                    listener.onActiveSocket(redundancyType, true, activePrimary);
                    // if primary is connected, send register, otherwise we are disconnected
                    if (activePrimary.isReady(true))
                    {
                        // try registering as primary
                        if (sendRegister(true, activePrimary))
                        {
                            setState(ProtocolState.REGISTERING);
                            return true;
                        }
                    }
                    if (currentState != stoppedState)
                    {
                        // if either socket is connected, go to disconnected, or unregistered
                        if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                            setState(ProtocolState.DISCONNECTED);
                        else
                            setState(ProtocolState.UNREGISTERED);
                    }
                }
                else if (redundancyType == 0)
                {
                    if (activeSecondary.isReady(true))
                    {
                        setState(ProtocolState.SECONDARY_ONLY);
                        // re-call ourselves to try again in new state
                        currentState.onReRegisterTimer();
                        // Counted as success because the secondary register was attempted.
                        // setState may have turned SECONDARY_ONLY into UNREGISTERED if its window
                        // had passed.
                        return true;
                    }
                    else
                    {
                        // if either socket is connected, go to disconnected, or unregistered
                        if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                            setState(ProtocolState.DISCONNECTED);
                        else
                            setState(ProtocolState.UNREGISTERED);
                    }
                }
                else
                    setState(ProtocolState.UNREGISTERED);
            }
            // false tells the caller the change was not sent. registerPending may still be set, so
            // a later successful register reports it.
            return false;
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            // With redundancyType -1 any disconnect from either socket resets to UNREGISTERED.
            if (redundancyType >= 0)
            {
                if (socket == activePrimary)
                {
                    // Unlike the swap on a failed register, this swap does not reset the socket
                    // that becomes the secondary.
                    if (redundancyType == 1)
                    {
                        DebugLog.debug0(4, "RP: primary disconnected, swap sockets");
                        // swap sockets
                        SignalingConnection tmp = activePrimary;
                        activePrimary = activeSecondary;
                        activeSecondary = tmp;

                        listener.onActiveSocket(redundancyType, true, activePrimary);
                        // if primary is connected, go to degraded state, otherwise we are disconnected
                        if (activePrimary.isReady(true))
                            setState(ProtocolState.DEGRADED);
                        else
                        {
                            if (activePrimary.isReady(false))
                                setState(ProtocolState.DISCONNECTED);
                            else
                                setState(ProtocolState.UNREGISTERED);
                        }
                    }
                    else
                    {
                        DebugLog.debug0(4, "RP: primary disconnected, check-in with secondary");
                        if (activeSecondary.isReady(true))
                        {
                            setState(ProtocolState.SECONDARY_ONLY);
                            // re-call ourselves to try again in new state
                            currentState.onReRegisterTimer();
                            // Backoff is cleared after the secondary register attempt, so a later
                            // fall back to primary retries starts from the 10 ms first attempt.
                            resetBackoff();
                        }
                        else if (activePrimary.isReady(false))
                        {
                            setState(ProtocolState.DISCONNECTED);
                        }
                        else
                        {
                            setState(ProtocolState.UNREGISTERED);
                        }
                    }
                }
                else
                {
                    DebugLog.debug0(4, "RP: secondary disconnected");
                    // A secondary disconnect in IDLE keeps a primary that reports isReady(true)
                    // and moves to DEGRADED, which begins retrying the secondary.
                    if (activePrimary.isReady(true))
                        setState(ProtocolState.DEGRADED);
                    else if (activePrimary.isReady(false))
                        setState(ProtocolState.DISCONNECTED);
                    else
                        setState(ProtocolState.UNREGISTERED);
                }
            }
            else
            {
                setState(ProtocolState.UNREGISTERED);
            }
        }
    }

    /**
     * The primary is registered but the secondary is not. The state keeps retrying the secondary
     * connect until DEGRADED_MAX_DELAY has passed since degradedSince.
     */
    private class DegradedState extends State
    {
        /**
         * Retry count kept apart from retryCount, so secondary retries in DEGRADED do not advance
         * the primary backoff. It is cleared on IDLE and by resetState.
         */
        int degradedRetries = 0;
        /**
         * Set by setState only when firstEntry is true, so DEGRADED to REGISTERING to DEGRADED
         * cycles during re-registers keep the original start time.
         */
        long degradedSince = 0L;
        /**
         * Set back to true by resetState and on entering IDLE, AUTHENTICATING or KEY_AGREEMENT.
         * The next DEGRADED entry then starts a new window.
         */
        boolean firstEntry = true;

        @Override
        public void onAutoRetryTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".autoRetryTimerExpired");
            long currentTime = clock.currentTime();
            // Example: degradedSince 1,000,000 and now 1,300,000 give 300,000, which is below
            // 600,000, so a connect is tried. At 1,700,000 the difference is 700,000 and the retry
            // is skipped.
            if (currentTime - degradedSince < DEGRADED_MAX_DELAY)
            {
                if (activeSecondary.connect(secondaryName, configuration.serverPort, true))
                {
                    setState(ProtocolState.CONNECTING_S);
                }
                else
                {
                    startAutoRetryTimer();
                }
            }
            else
                DebugLog.debug0(2, "RP: Not doing auto retry connect in degraded state because ten minutes has elapsed");
        }

        @Override
        public boolean onStopRequested()
        {
            if (sendRegister(false, activePrimary))
            {
                setState(ProtocolState.DEREGISTER);
                return true;
            }
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean isReady()
        {
            // Forced re-registers go to the primary only. The secondary is handled by the
            // auto-retry timer.
            dispatcher.post(new ReRegisterAction());
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.DEGRADED;
        }

        @Override
        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".reRegTimerExpired");
            // REGISTERING runs the full success path again on the ack, including the secondary
            // register or connect.
            if (sendRegister(true, activePrimary))
            {
                setState(ProtocolState.REGISTERING);
            }
            else if (currentState != stoppedState)
            {
                if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public boolean updateServiceStates()
        {
            // Same pattern as IDLE, but the fallback never swaps sockets, because only the primary
            // is registered here.
            registerPending = true;
            if (sendRegister(true, activePrimary))
            {
                setState(ProtocolState.REGISTERING);
                return true;
            }
            else if (currentState != stoppedState)
            {
                if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
            return false;
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            // Only a primary disconnect matters here. A disconnect on the secondary is ignored
            // because the secondary is not registered in this state.
            if (socket == activePrimary)
            {
                if (activePrimary.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }
    }

    /**
     * Waits for the deregister to finish. An ack, a timeout or a disconnect each end in STOPPED,
     * and setState forces STOPPED for any other target from this state.
     */
    private class DeregisterState extends State
    {
        @Override
        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
            // The ack is not checked for sequence or status before stopping.
            setState(ProtocolState.STOPPED);
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.DEREGISTER;
        }

        @Override
        public void onResponseTimeout()
        {
            setState(ProtocolState.STOPPED);
        }

        @Override
        public void onAuthChallenge(int sequence, int kind, byte[] data)
        {
            // Challenges are still answered here, but the state never changes in response to them.
            RedundancyProtocol.this.onAuthChallenge(sequence, kind, data);
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            setState(ProtocolState.STOPPED);
        }

        @Override
        public boolean onStopRequested()
        {
            // A repeated stop request while already deregistering reports true without sending
            // anything.
            return true;
        }

        @Override
        public boolean isReady()
        {
            return true;
        }
    }

    /**
     * Only the secondary holds a registration. The auto-retry timer keeps trying to reconnect the
     * primary, and setState ends this state after SECONDARY_ONLY_MAX_DELAY.
     */
    private class SecondaryOnlyState extends State
    {
        /**
         * Stamped by setState on first entry. It is cleared on IDLE, on DEGRADED and by
         * resetState, so repeated entries share one window.
         */
        long secondaryOnlySince = 0L;

        @Override
        public void onAutoRetryTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".autoRetryTimerExpired");
            // A successful connect moves to CONNECTING. ConnectingState then registers the primary
            // while the secondary registration stays in place.
            if (activePrimary.connect(primaryName, configuration.serverPort, true))
            {
                setState(ProtocolState.CONNECTING);
            }
            else
            {
                startAutoRetryTimer();
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            // Losing the secondary leaves nothing registered. The choice is DISCONNECTED when the
            // primary still reports isReady(false), and a full reset otherwise.
            if (socket == activeSecondary)
            {
                if (activePrimary.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }

        @Override
        public boolean isReady()
        {
            // A forced re-register here means an immediate primary reconnect attempt, not a
            // secondary register.
            dispatcher.post(new AutoRetryAction());
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.SECONDARY_ONLY;
        }

        @Override
        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".reRegTimerExpired");

            // Re-registers on the secondary only, and the ack is handled in REGISTERING_S.
            if (sendRegister(true, activeSecondary))
            {
                setState(ProtocolState.REGISTERING_S);
            }
            else if (currentState != stoppedState)
            {
                if (activePrimary.isReady(false) || activeSecondary.isReady(false))
                    setState(ProtocolState.DISCONNECTED);
                else
                    setState(ProtocolState.UNREGISTERED);
            }
        }
    }

    /**
     * No usable registration, though a socket may still be connected. The state retries the
     * primary connect until DISCONNECTED_MAX_DELAY sends it to UNREGISTERED.
     */
    private class DisconnectedState extends State
    {
        long disconnectedSince = 0L;

        @Override
        public void onAutoRetryTimer()
        {
            // Dials primaryName on activePrimary, which can be the physical secondary socket after
            // a swap.
            if (activePrimary.connect(primaryName, configuration.serverPort, true))
            {
                setState(ProtocolState.CONNECTING);
            }
            else
            {
                startAutoRetryTimer();
            }
        }

        @Override
        public boolean onStopRequested()
        {
            // No deregister is sent from here. The machine stops at once and returns false.
            setState(ProtocolState.STOPPED);
            return false;
        }

        @Override
        public boolean isReady()
        {
            dispatcher.post(new AutoRetryAction());
            return true;
        }

        @Override
        public ProtocolState getStateType()
        {
            return ProtocolState.DISCONNECTED;
        }

        @Override
        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".reRegTimerExpired");

            // A due re-register with no registration to renew becomes a full reset and reconnect.
            setState(ProtocolState.UNREGISTERED);
        }

        @Override
        public boolean updateServiceStates()
        {
            // The change is recorded for the next accepted register, and an immediate reconnect is
            // posted. Through isReady the call returns true.
            registerPending = true;
            return isReady();
        }

        @Override
        public void onDisconnected(SignalingConnection socket)
        {
            DebugLog.debug2(2, "RP: ", getStateType(), ".disconnected is weird");
            // A primary that still reports isReady(false) keeps the state and restarts the retry
            // timer. Otherwise the machine resets.
            if (!activePrimary.isReady(false))
                setState(ProtocolState.UNREGISTERED);
            else
                startAutoRetryTimer();
        }
    }

    /**
     * Base state. Defaults ignore or log unexpected events. Stop goes straight to STOPPED.
     * updateServiceStates only marks the change pending so setState replays it on reaching IDLE or
     * DEGRADED.
     */
    private abstract class State
    {
        /**
         * Used by setState to detect same-state calls and by the logging, so each subclass must
         * return its own value.
         */
        public abstract ProtocolState getStateType();

        public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates)
        {
            return false;
        }

        /**
         * The default used by states without a deregister step: stop at once and report true.
         */
        public boolean onStopRequested()
        {
            setState(ProtocolState.STOPPED);
            return true;
        }

        /**
         * Unlike requestStop, this never sends a deregister. It stops from any state other than
         * STOPPED.
         */
        public void stop()
        {
            DebugLog.debug0(8, "RP: stop");
            if (getStateType() != ProtocolState.STOPPED)
                setState(ProtocolState.STOPPED);
        }

        public boolean updateServiceStates()
        {
            stateChangePending = true;
            return true;
        }

        public boolean isReady()
        {
            // Only STOPPED keeps this default, so forceReRegister returns false only when stopped.
            return false;
        }

        public void onAutoRetryTimer()
        {
            DebugLog.debug2(2, "RP: Unexpected ", getStateType(), ".autoRetryTimerExpired");
        }

        public void onReRegisterTimer()
        {
            DebugLog.debug2(2, "RP: Unexpected ", getStateType(), ".reRegTimerExpired");
        }

        public void onResponseTimeout()
        {
            DebugLog.debug2(2, "RP: Unexpected ", getStateType(), ".responseTimerExpired");
        }

        /**
         * The message handlers below do nothing by default. States that do not override them drop
         * those messages without any log.
         */
        public void onAuthResponse(int sequence, int kind, byte[] data)
        {
        }

        public void onAuthChallenge(int sequence, int kind, byte[] data)
        {
        }

        public void onKeyAgreement(int sequence, int flags, byte[] serverPublicKey, byte[] r, byte[] s)
        {
        }

        public void onDisconnected(SignalingConnection socket)
        {
            DebugLog.debug2(2, "RP: Unexpected ", getStateType(), ".disconnected");
        }

        public void onConnected(SignalingConnection socket)
        {
            DebugLog.debug2(2, "RP: Unexpected ", getStateType(), ".connected");
        }

        public void onRegisterAck(int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
        {
        }
    }

    private Configuration configuration = null;
    private PlatformInfo platformInfo = null;
    private ServiceStates serviceStates = null;
    /**
     * Register sequence, wrapped to 0 to 255 by sendRegister, for example 255 then 0. Acks, auth
     * challenges, auth responses and key agreements must carry the current value or they are
     * dropped.
     */
    private int sequence = 0;
    /**
     * Lifetime in minutes from the last accepted ack, raised to 3 when the primary reports 1 or 2.
     * scheduleReRegister uses it, and resetState sets it back to 0.
     */
    private int lifetime = 0;
    /**
     * Set only by a verified challenge response. It gates onKeyAgreement, and onChallengeResponse2
     * and resetState clear it.
     */
    private boolean authenticated = false;
    /**
     * The sequence the current challenge was generated for. -1 forces sendAuthentication to create
     * a fresh challenge.
     */
    private int challengeSequence = -1;
    private byte[] challenge = null;
    /**
     * Set by updateServiceStates. It makes the next status-0 ack call listener.onRegistered once.
     */
    private boolean registerPending = false;
    private TimerService clock;
    private ResponseTimer responseTimer = new ResponseTimer();
    private ReRegisterTimer reRegTimer = new ReRegisterTimer();

    private LocationUpdateTimer locUpTimer = new LocationUpdateTimer();
    private AutoRetryTimer autoRetryTimer = new AutoRetryTimer();
    /**
     * Primary backoff state, advanced by startAutoRetryTimer and cleared by resetBackoff.
     * resetState does not touch these counters.
     */
    private int retryCount = 0;
    private int retryDelay = RETRY_DELAY_MIN;
    private boolean reuseSession = false;
    private boolean serverTrusted = false;
    private RedundancyListener listener = null;
    /**
     * -1 means no redundancy. 0 and 1 select the different failover paths in IdleState and in
     * onRedundancyStatus.
     */
    private int redundancyType = -1;
    /**
     * A re-register asked for while busy. setState runs it on reaching IDLE, DEGRADED,
     * SECONDARY_ONLY or DISCONNECTED, and entering REGISTERING clears it.
     */
    private boolean reRegRequired = false;
    /**
     * A service-state change made while busy. setState replays it on reaching IDLE or DEGRADED.
     */
    private boolean stateChangePending = false;
    /**
     * Set by onNetworkChanged. It is cleared on IDLE, on DEGRADED and by resetState.
     */
    private boolean networkChanging = false;
    private String primaryName = null;
    private String secondaryName = null;
    /**
     * true until a register on the active primary is accepted. The change in either direction
     * drives the failure report and onSocketsReady.
     */
    private boolean primaryDown = true;
    private EventQueue dispatcher;
    private NetworkInterface2 platform;
    private EpttProtocol session;

    /**
     * The active references can be swapped between the two physical sockets. States work through
     * these, while resetState and signing act on the physical pair.
     */
    private SignalingConnection activePrimary;
    private SignalingConnection activeSecondary;
    private SignalingConnection primarySocket;
    private SignalingConnection secondarySocket;

    /**
     * Assumed up at first. onLowerLayerDown clears it, and startAutoRetryTimer schedules nothing
     * while it is false.
     */
    private boolean lowerLayerUp = true;
    private boolean progressEnabled = false;

    private LocationProvider observer = null;

    /**
     * Started when the primary is lost or the lower layer goes down. It is handed to the listener
     * and dropped once recovery is reached.
     */
    private ExtendedSettings failureReport = null;

    private CryptoService crypto;

    private void flushFailureReport()
    {
        if (failureReport != null)
        {
            // A zero retryInterval means resetBackoff has not yet recorded the counters, so the
            // current ones are used.
            if (failureReport.retryInterval == 0)
            {
                failureReport.retryInterval = retryCount;
                failureReport.backoffLimit = retryDelay;
            }
            // Elapsed seconds since the report started. Example: timeSeconds 1000 and a clock of
            // 1,045,000 ms give 1045 minus 1000, which is 45.
            failureReport.pingInterval = (int) ((clock.currentTime() / 1000L) - failureReport.timeSeconds);
            DebugLog.debug5(8, "RP: doNetworkFailureReport: fc=", failureReport.retryInterval, ", btm=", failureReport.backoffLimit, ", dt=", failureReport.pingInterval);
            listener.onFailureReport(failureReport);
            failureReport = null;
        }
    }

    private void initNetworkFailureReport()
    {
        // Only one report exists at a time. Later losses before a flush keep the first start time
        // and conditions.
        if (failureReport == null)
        {
            DebugLog.debug0(8, "RP: initNetworkFailureReport");
            failureReport = new ExtendedSettings();
            failureReport.timeSeconds = (int) (clock.currentTime() / 1000L);
            failureReport.networkType = platform.getNetworkType();
            failureReport.signalStrength = platform.getSignalStrength();
            if (observer != null)
                failureReport.locationInfo = observer.getCurrentLocation(false);
        }
    }

    /**
     * Clears per-session data: all four timers, both physical sockets, pending DNS lookups, flags,
     * state timestamps and the session. The register sequence, backoff counters, redundancyType,
     * server names and active-socket roles are left unchanged.
     */
    private void resetState()
    {
        DebugLog.debug0(4, "RP: reset");
        clock.cancel(responseTimer);
        clock.cancel(reRegTimer);
        clock.cancel(locUpTimer);
        clock.cancel(autoRetryTimer);
        primarySocket.resetState();
        secondarySocket.resetState();
        platform.cancelResolveHostname(null);
        registerPending = false;
        stateChangePending = false;
        reRegRequired = false;
        serverTrusted = false;
        networkChanging = false;
        lifetime = 0;
        authenticated = false;
        challengeSequence = -1;
        degradedState.degradedRetries = 0;
        degradedState.firstEntry = true;
        secondaryOnlyState.secondaryOnlySince = 0L;
        disconnectedState.disconnectedSince = 0L;

        // On a move to STOPPED, setState has already made stoppedState current. A stop therefore
        // marks the primary down without starting a failure report, while UNREGISTERED does start
        // one.
        if (!primaryDown)
        {
            primaryDown = true;
            if (currentState != stoppedState)
            {
                initNetworkFailureReport();
                listener.onFailureReportReady();
            }
        }
        session.reset(platformInfo);
    }

    private void resetBackoff()
    {
        int netType = platform.getNetworkType();
        // The counters are copied into any pending failure report before they are cleared, so the
        // report keeps how many retries recovery took.
        if (failureReport != null)
        {
            failureReport.retryInterval = retryCount;
            failureReport.backoffLimit = retryDelay;
        }
        if (netType == 1 || netType == 18)
            retryDelay = RETRY_DELAY_MIN;
        else
            retryDelay = RETRY_DELAY_MIN;
        retryCount = 0;
    }

    private void startAutoRetryTimer()
    {
        // Nothing is scheduled while the lower layer is down. onLowerLayerUp posts the retry that
        // resumes the cycle.
        if (!lowerLayerUp)
        {
            DebugLog.debug0(2, "RP: not starting auto retry timer because lowerLayerDown");
            return;
        }

        int curRetryCount = 0;
        if (currentState.getStateType() == ProtocolState.DEGRADED)
        {
            // In DEGRADED the secondary retries use their own count. They stop scheduling entirely
            // once ten minutes have passed since degradedSince.
            curRetryCount = degradedState.degradedRetries;
            degradedState.degradedRetries++;
            long currentTime = clock.currentTime();
            if (currentTime - degradedState.degradedSince > DEGRADED_MAX_DELAY)
            {
                DebugLog.debug0(2, "RP: not starting auto retry timer in degraded state because ten minutes has elapsed");
                return;
            }
        }
        else
        {
            curRetryCount = retryCount;
            retryCount++;
        }

        int curRetryDelay = retryDelay;

        // Example with the primary count: attempt 0 waits 10 ms and attempts 1 to 20 wait 1000 ms.
        // Attempt 21 waits 1000 and doubles the stored delay to 2000; attempt 22 waits 2000, then
        // 4000, 8000, 16000 and 32000. After that the doubled 64000 is capped to 60000.
        if (curRetryCount <= 20)
        {
            int netType = platform.getNetworkType();
            if (netType == 1 || netType == 18)
                retryDelay = RETRY_DELAY_MIN;
            else
                retryDelay = RETRY_DELAY_MIN;
            if (curRetryCount == 0)
                curRetryDelay = 10;
            else
                curRetryDelay = retryDelay;
        }
        else
        {
            curRetryDelay = retryDelay;
            retryDelay = retryDelay * 2;
            int netType = platform.getNetworkType();
            if (netType == 1 || netType == 18)
            {
                if (retryDelay > RETRY_DELAY_MAX)
                    retryDelay = RETRY_DELAY_MAX;
            }
            else
            {
                if (retryDelay > RETRY_DELAY_MAX)
                    retryDelay = RETRY_DELAY_MAX;
            }
        }
        DebugLog.debug3(8, "RP: Start AutoRetryTimer count=", curRetryCount, ", timeout=", curRetryDelay);

        clock.schedule(autoRetryTimer, curRetryDelay);
    }

    private void scheduleReRegister()
    {
        // re-register two minutes and five seconds before the lifetime ends
        int originalDelay = (lifetime - 2) * 60000;

        int delay = originalDelay - 5000;
        clock.schedule(reRegTimer, delay);
        // location update 20 seconds before the re-register
        if (observer != null)
                clock.schedule(locUpTimer, delay - 20000);
    }

    private void startResponseTimer()
    {
        // Uses the value last given to setResponseTimeout, or the 6000 default.
        clock.schedule(responseTimer, responseTimeout);
    }

    public ProtocolState getState()
    {
        return currentState.getStateType();
    }

    public boolean isActive()
    {
        // true only between an accepted register on the active primary and the next loss or reset.
        return !primaryDown;
    }

    public void onLowerLayerUp()
    {
        lowerLayerUp = true;
        // Waiting states retry at once, and IDLE re-registers in case the registration went stale.
        // States already in the middle of an exchange are left to finish.
        switch (currentState.getStateType())
        {
            case DEGRADED:
            case SECONDARY_ONLY:
            case DISCONNECTED:
            case UNREGISTERED:
                dispatcher.post(new AutoRetryAction());
                return;
            case IDLE:
                forceReRegister();
                return;
            case STOPPED:
            case CONNECTING:
            case REGISTERING:
            case AUTHENTICATING:
            case KEY_AGREEMENT:
            case CONNECTING_S:
            case REGISTERING_S:
            case DEREGISTER:
                return;
            default:
                return;
        }
    }

    /**
     * On a network change both sockets clear their DNS cache. networkChanging is then set so a
     * register disconnect during the change goes straight to UNREGISTERED. A connected primary is
     * disconnected and waits in DISCONNECTED. Otherwise both are reset and a retry is posted.
     */
    public void onNetworkChanged()
    {
        boolean bPrimaryConnected = activePrimary.isReady(false);
        DebugLog.debug3(8, "RP: networkChanged state=", getState(), ", primaryReady=", bPrimaryConnected ? "Yes" : "No");
        // When stopped, nothing is changed and networkChanging stays false.
        if (getState() != ProtocolState.STOPPED)
        {
            activePrimary.clearDnsCache();
            activeSecondary.clearDnsCache();
            networkChanging = true;
            if (bPrimaryConnected)
            {
                activePrimary.disconnect();
                // if the secondary is connected, disconnect it as well, otherwise reset
                if (activeSecondary.isReady(false))
                    activeSecondary.disconnect();
                else
                    activeSecondary.resetState();
                // If the machine is already in DISCONNECTED, setState ignores the call and no new
                // retry timer is started.
                setState(ProtocolState.DISCONNECTED);
            }
            else
            {
                activePrimary.resetState();
                activeSecondary.resetState();
                setState(ProtocolState.UNREGISTERED);
                dispatcher.post(new AutoRetryAction());
            }
        }
    }

    public void stop()
    {
        // Stops at once without a deregister. requestStop is the path that deregisters first when
        // possible.
        currentState.stop();
    }

    public boolean handleServiceStateChange()
    {
        // Returns the current state's result. States without their own handler only mark the
        // change pending and return true.
        return currentState.updateServiceStates();
    }

    public String[][] getDebugState()
    {
        // Fifteen rows of label and value. Rows 0, 3 and 9 are section headers with a null value,
        // and addresses are shown as hex.
        int width = 2;
        int height = 15;
        String[][] debugState = new String[height][width];

        debugState[0][0] = "RegisterProc";
        debugState[0][1] = null;

        debugState[1][0] = "lowerLayerUp";
        debugState[1][1] = String.valueOf(lowerLayerUp);
        debugState[2][0] = "redundancyType";
        debugState[2][1] = String.valueOf(redundancyType);

        debugState[3][0] = "Primary Server";
        debugState[3][1] = null;
        debugState[4][0] = "Name";
        debugState[4][1] = String.valueOf(primaryName);
        HostAddress address = activePrimary.getLocalAddress();
        debugState[5][0] = "Local IP:Port";
        debugState[5][1] = (((address != null) && (address.address != null)) ? Helpers.toHexString(address.address) : "null") + ":" + activePrimary.getLocalPort();
        address = activePrimary.getRemoteAddress();
        debugState[6][0] = "Remote IP:Port";
        debugState[6][1] = (((address != null) && (address.address != null)) ? Helpers.toHexString(address.address) : "null") + ":" + activePrimary.getRemotePort();
        debugState[7][0] = "State";
        debugState[7][1] = String.valueOf(activePrimary.getState());
        debugState[8][0] = "Last Use";
        debugState[8][1] = String.valueOf(activePrimary.getLastActivityTime());

        debugState[9][0] = "Secondary Server";
        debugState[9][1] = null;
        debugState[10][0] = "Name";
        debugState[10][1] = String.valueOf(secondaryName);
        address = activeSecondary.getLocalAddress();
        debugState[11][0] = "Local IP:Port";
        debugState[11][1] = (((address != null) && (address.address != null)) ? Helpers.toHexString(address.address) : "null") + ":" + activeSecondary.getLocalPort();
        address = activeSecondary.getRemoteAddress();
        debugState[12][0] = "Remote IP:Port";
        debugState[12][1] = (((address != null) && (address.address != null)) ? Helpers.toHexString(address.address) : "null") + ":" + activeSecondary.getRemotePort();
        debugState[13][0] = "State";
        debugState[13][1] = String.valueOf(activeSecondary.getState());
        debugState[14][0] = "Last Use";
        debugState[14][1] = String.valueOf(activeSecondary.getLastActivityTime());

        return debugState;
    }

    public SignalingConnection getPrimarySocket()
    {
        // The active primary, which can be the physical secondary socket after a swap.
        return activePrimary;
    }

    public SignalingConnection getSecondarySocket()
    {
        return activeSecondary;
    }

    public boolean forceReRegister()
    {
        DebugLog.debug2(8, "RP: ", getState(), ".forceReRegister");
        // Each state decides what a forced re-register means, from posting a reconnect to only
        // marking reRegRequired. It returns false only in STOPPED.
        return currentState.isReady();
    }

    public void setResponseTimeout(int value)
    {
        if (value > 0)
            responseTimeout = value;
        else
            responseTimeout = RESPONSE_TIMEOUT_DEFAULT;
    }

    private int responseTimeout = RESPONSE_TIMEOUT_DEFAULT;

    public void setReuseSession(boolean b)
    {
        reuseSession = b;
    }

    private boolean sendAuthentication(int sequence, int kind, byte[] data)
    {
        // Only the current register sequence is answered, so a reply to an older register is
        // dropped.
        if (sequence != this.sequence)
        {
            DebugLog.debug3(8, "RP: Sequence mismatch in Authenticate: ", Integer.toString(sequence), " != ", Integer.toString(this.sequence));
            return false;
        }
        // calculate challenge response
        byte[] signatureR = new byte[48];
        byte[] signatureS = new byte[48];
        // Signs the server's data into the two 48-byte buffers. A failed signature leaves the
        // state unchanged.
        if (!crypto.ecdsaSignData(data, signatureR, signatureS))
        {
            DebugLog.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
            return false;
        }

        // now create a new challenge
        if (challengeSequence != sequence)
        {
            challenge = crypto.generateChallenge();
            challengeSequence = sequence;
        }

        Packet packet = session.createAuthChallenge(sequence, kind, challenge, signatureR, signatureS);
        if (packet == null)
        {
            listener.onError(ErrorCode2.FATAL, "null packet");
            setState(ProtocolState.STOPPED);
            return false;
        }
        // The packet is freed whatever the send result, so it must not be used after this point.
        boolean result = activePrimary.sendPacket(packet);
        platform.freePacket(packet);
        return result;
    }

    public RedundancyProtocol(TimerService clock, NetworkInterface2 platform, EventQueue dispatcher, EpttProtocol session, CryptoService crypto, SignalingConnection primarySocket, SignalingConnection secondarySocket)
    {
        this.clock = clock;
        this.platform = platform;
        this.dispatcher = dispatcher;
        this.session = session;
        // Both sockets and the session route their callbacks here from construction on. The
        // listener is still null until setListener is called.
        session.setAuthListener(new ProtocolCallbacks());
        this.crypto = crypto;

        this.primarySocket = primarySocket;
        primarySocket.setListener(new SocketCallbacks(primarySocket));
        this.secondarySocket = secondarySocket;
        secondarySocket.setListener(new SocketCallbacks(secondarySocket));

        // assign initial sockets so we use primary until state is reset
        activePrimary = primarySocket;
        activeSecondary = secondarySocket;
    }


    private boolean sendRegister(boolean login, SignalingConnection link)
    {
        // increment reg sequence
        sequence = (sequence + 1) % 256;

        // check if server has been trusted
        if (serverTrusted || configuration.certificate != null)
        {
            int vpRet = crypto.isServerPublicKeyValid(configuration.serverName);
            if (vpRet != 0)
            {
                DebugLog.debug0(1, "RP: Server public key untrusted");
                DebugLog.debug1(32, "RP: Server public key untrusted, serverName=", configuration.serverName);
                // Only a login reports why the server key was rejected. A failed deregister stops
                // silently.
                if (login)
                {
                    if (vpRet == 10)
                    {
                        listener.onError(ErrorCode2.SERVER_CERTIFICATE_EXPIRED, "Server public key expired");
                    }
                    else if (vpRet == 11)
                    {
                        listener.onError(ErrorCode2.SERVER_CERTIFICATE_NAME_MISMATCH, "Server public key name mismatch");
                    }
                    else
                    {
                        listener.onError(ErrorCode2.SERVER_CERTIFICATE_INVALID, "Server public key invalid, error=" + vpRet);
                    }
                }
                setState(ProtocolState.STOPPED);
                return false;
            }
            else
            {
                DebugLog.debug1(32, "RP: Server trusted, serverName=", configuration.serverName);
            }
        }

        StampedState wrapper = new StampedState();
        // state of the other link
        SignalingConnection fateSharingLink = activePrimary;
        if (link == activePrimary)
            fateSharingLink = activeSecondary;
        wrapper.valid = fateSharingLink.isReady(true);
        wrapper.count = wrapper.valid ? 0 : retryCount;
        wrapper.timestamp = new Date(fateSharingLink.getLastActivityTime());

        Packet p = null;
        // A server or configured protocol version of 12 or more selects userId as the identity.
        // Older versions use username.
        if (session.getServerVersion() >= 12 || (configuration != null && configuration.protocolVersion >= 12))
            p = session.createRegister(sequence, configuration.userId, login, configuration.globalToken, configuration.userToken, serviceStates, reuseSession, listener.getCapabilities(), wrapper);
        else
            p = session.createRegister(sequence, configuration.username, login, configuration.globalToken, configuration.userToken, serviceStates, reuseSession, listener.getCapabilities(), wrapper);
        if (p == null)
        {
            listener.onError(ErrorCode2.FATAL, "null packet");
            setState(ProtocolState.STOPPED);
            return false;
        }

        boolean result = link.sendPacket(p);
        platform.freePacket(p);
        // A response timer runs for every register actually sent, including deregisters and
        // secondary registers.
        if (result)
            startResponseTimer();
        return result;
    }

    private boolean onRegisterAck(SignalingConnection link, int sequence, int flags, int uid, boolean listReset, int status, int lifetimeMinutes, int redundancyStatus, boolean isPrimary, boolean signatureValid)
    {
        DebugLog.debug3(8, "RP: registerAck: ", Integer.toString(status), ": ", Integer.toString(lifetimeMinutes));

        // Stale acks from earlier registers are dropped before any trust check or uid change.
        if (sequence != this.sequence)
        {
            DebugLog.debug3(8, "RP: Sequence Mismatch in RegisterAck: ", Integer.toString(sequence), " != ", Integer.toString(this.sequence));
            return false;
        }
        if (serverTrusted || configuration.certificate != null)
        {
            RedundancyListener.ErrorCode2 errCode = ErrorCode2.SERVER_UNTRUSTED;
            int vpRet = crypto.isServerPublicKeyValid(configuration.serverName);
            if (vpRet != 0)
            {
                DebugLog.debug3(1, "RP: Server public key untrusted, vpRet=", vpRet, ", serverName=", configuration.serverName);
                if (vpRet == 10)
                {
                    errCode = ErrorCode2.SERVER_CERTIFICATE_EXPIRED;
                }
                else if (vpRet == 11)
                {
                    errCode = ErrorCode2.SERVER_CERTIFICATE_NAME_MISMATCH;
                }
                else
                {
                    errCode = ErrorCode2.SERVER_CERTIFICATE_INVALID;
                }
            }
            else if (!signatureValid)
            {
                DebugLog.debug1(32, "RP: Server trusted but signature on register ack failed, serverName=", configuration.serverName);
            }
            // Either a bad signature or an invalid server key stops the machine. The error code
            // reflects the key check result and stays SERVER_UNTRUSTED when the key is valid but
            // the signature is not.
            if (!signatureValid || vpRet != 0)
            {
                listener.onError(errCode, "register ack signature failed");
                setState(ProtocolState.STOPPED);
                return false;
            }
        }

        // The previous uid is kept because status 1 chooses between retrying and stopping based on
        // it.
        int oldUid = session.getUid();
        session.setUid(uid);

        switch (status)
        {

            case 0:
                // A positive lifetime from a server below protocol 11 stops the machine and
                // reports the version to the listener.
                if (lifetimeMinutes > 0 && session.getServerVersion() < 11)
                {
                    DebugLog.debug1(2, "RP: No longer support protocol < 11, version=", session.getServerVersion());
                    listener.onProtocolVersion(session.getServerVersion());
                    setState(ProtocolState.STOPPED);
                    return false;
                }
                // The redundancy status is checked for acks that claim primary or that arrive on
                // any link other than the active secondary. onRedundancyStatus can itself swap
                // sockets or change state before returning false.
                if ((isPrimary || link != activeSecondary) && !onRedundancyStatus(redundancyStatus, isPrimary, link))
                {
                    DebugLog.debug0(2, "RP: Redundancy status check failed");
                    return false;
                }
                // The registration expiry is now plus the lifetime. Example: 30 minutes gives now
                // plus 1,800,000 ms.
                link.setRegistered(true, clock.currentTime() + 60000 * lifetimeMinutes);
                // if primary is recovering, notify the listener
                if (primaryDown && link == activePrimary)
                {
                    primaryDown = false;

                    flushFailureReport();
                    listener.onSocketsReady(redundancyStatus, activePrimary, activeSecondary);
                }
                listener.onRegisterAccepted();
                if (listReset)
                {
                    DebugLog.debug0(8, "RP: ListReset");
                    listener.onListReset();
                }

                // Stored even for a secondary ack. A later scheduleReRegister then uses whichever
                // lifetime was stored last.
                lifetime = lifetimeMinutes;
                // only the primary link schedules the re-register
                if (link == activePrimary && lifetimeMinutes > 0)
                {
                    if (lifetimeMinutes < 3)
                    {
                        DebugLog.debug1(1, "RP: lifetime is invalid: ", Integer.toString(lifetimeMinutes));
                        lifetime = 3; // fix-up lifetime to prevent a re-register loop
                    }
                    scheduleReRegister();
                }
                // registerPending is set by updateServiceStates. The listener hears onRegistered
                // only for registers started that way.
                if (registerPending)
                {
                    registerPending = false;
                    listener.onRegistered();
                }
                return true;

            case 1:
                // A uid other than 0xffff before this ack leads to an immediate fresh retry.
                // Otherwise the registration is refused as an auth failure.
                if (oldUid != 0xffff)
                {
                    DebugLog.debug0(8, "RP: Session was lost. Trying again.");
                    resetBackoff();
                    setState(ProtocolState.UNREGISTERED);
                    dispatcher.post(new AutoRetryAction());
                }
                else
                {
                    setState(ProtocolState.STOPPED);
                    listener.onError(ErrorCode2.REGISTER_FAILURE_AUTH, null);
                }
                break;

            case 2:
                setState(ProtocolState.STOPPED);
                listener.onError(ErrorCode2.REGISTER_FAILURE_BUSY, null);
                break;

            case 3:
                // UNREGISTERED schedules a retry timer, so it is cancelled here. No automatic
                // reconnect happens after a config update until something posts a retry.
                setState(ProtocolState.UNREGISTERED);
                clock.cancel(autoRetryTimer);
                listener.onError(ErrorCode2.REGISTER_CONFIG_UPDATE, null);
                break;

            case 4:
                setState(ProtocolState.STOPPED);
                listener.onError(ErrorCode2.SOFTWARE_INVALID, null);
                break;

            case 5:
                setState(ProtocolState.STOPPED);
                listener.onError(ErrorCode2.UNTRUSTED, null);
                break;

            case 6:
                setState(ProtocolState.STOPPED);
                listener.onError(ErrorCode2.KEY_AGREE_FAILED, null);
                break;

            case 7:
                setState(ProtocolState.STOPPED);
                listener.onError(ErrorCode2.VP_REQUIRED, null);
                break;

            case 10:
                DebugLog.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
                // The standby answer registers nothing. Its result comes only from the redundancy
                // status check.
                return onRedundancyStatus(redundancyStatus, isPrimary, link);

            default:
                DebugLog.debug1(2, "RP: Unknown status code in RegisterAck: ", Integer.toString(status));
                break;
        }
        // Every status other than 0 and 10 reports false, so the calling state does not advance.
        return false;
    }

    private boolean onKeyAgreement(int sequence, int flags, byte[] serverPublicKey, byte[] serverSignatureR, byte[] serverSignatureS)
    {
        // Key agreement is only accepted after a verified challenge response in this session.
        if (!authenticated)
        {
            // ignore because we dont know if this is a server we trust
            DebugLog.debug0(2, "RP: Server not authenticated. Dropping KeyAgreement message");
            return false;
        }

        if (sequence != this.sequence)
        {
            DebugLog.debug3(2, "RP: Sequence mismatch in KeyAgreement: ", Integer.toString(sequence), " != ", Integer.toString(this.sequence));
            return false;
        }

        byte[] handsetEcPublicKey = null;
        byte[] signatureR = new byte[48];
        byte[] signatureS = new byte[48];
        try
        {
            handsetEcPublicKey = crypto.getEcDhPublicKey();
            // The crypto call is told whether the active primary is the physical primary socket,
            // which differs after a swap.
            if (!crypto.keyAgreement(serverPublicKey, serverSignatureR, serverSignatureS, flags, primarySocket == activePrimary))
            {
                DebugLog.debug0(2, "RP: Failed key agreement");
                return false;
            }

            // now sign handset public ECC key
            if (!crypto.ecdsaSignData(handsetEcPublicKey, signatureR, signatureS))
            {
                DebugLog.debug0(2, "RP: Failed to sign handset public key");
                return false;
            }
        }
        catch (CodecException vpex)
        {
            DebugLog.debug1(2, "RP: Fail keyAgreement: KeyInvalidException: ", vpex.toString());
            DebugLog.exception(vpex);
            return false;
        }

        Packet p = session.createKeyAgreement(sequence, flags, handsetEcPublicKey, signatureR, signatureS);
        if (p == null)
        {
            listener.onError(ErrorCode2.FATAL, "null packet");
            setState(ProtocolState.STOPPED);
            return false;
        }
        boolean result = activePrimary.sendPacket(p);
        platform.freePacket(p);
        return result;
    }

    private void onChallengeResponse2(byte[] serverResponse, byte[] signatureR)
    {
        // A response outside AUTHENTICATING is logged but still processed.
        if (getState() != ProtocolState.AUTHENTICATING)
        {
            DebugLog.debug1(2, "RP: ChallengeResponse in wrong state ", getState());
        }

        // Clearing both first means any failure or exception below leaves the server
        // unauthenticated, and the next register gets a new challenge.
        authenticated = false;
        challengeSequence = -1; // force new challenge on next registration
        try
        {
            // verify challenge response is correct
            if (!crypto.verifyChallengeResponse(challenge, serverResponse, signatureR))
            {
                DebugLog.debug0(1, "RP: Server ChallengeResponse failed");
            }
            else
            {
                authenticated = true;
            }
        }
        catch (CodecException vpex)
        {
            DebugLog.exception(vpex);
        }
        finally
        {
            // if the server is not authenticated, report why and stop
            if (!authenticated)
            {
                // The error reported depends on the server key check. A valid key means the
                // response itself was wrong.
                int vpRet = crypto.isServerPublicKeyValid(configuration.serverName);
                if (vpRet == 0)
                {
                    listener.onError(ErrorCode2.CHALLENGE_RESPONSE_FAILURE, null);
                }
                else if (vpRet == 10)
                {
                    listener.onError(ErrorCode2.SERVER_CERTIFICATE_EXPIRED, "Server public key expired");
                }
                else if (vpRet == 11)
                {
                    listener.onError(ErrorCode2.SERVER_CERTIFICATE_NAME_MISMATCH, "Server public key name mismatch");
                }
                else
                {
                    listener.onError(ErrorCode2.SERVER_CERTIFICATE_INVALID, "vplib error=" + vpRet);
                }
                setState(ProtocolState.STOPPED);
            }
        }
    }

    private boolean onAuthChallenge(int sequence, int kind, byte[] data)
    {
        // Challenges for older registers are ignored.
        if (sequence != this.sequence)
        {
            DebugLog.debug3(8, "RP: Sequence mismatch in AuthChallenge: ", Integer.toString(sequence), " != ", Integer.toString(this.sequence));
            return false;
        }

        // sign the challenge
        byte[] response = listener.buildChallengeResponse(sequence, kind, data);
        // create response
        Packet p = session.createAuthenticateResponse(sequence, kind, response);
        if (p == null)
        {
            listener.onError(ErrorCode2.FATAL, "null packet");
            setState(ProtocolState.STOPPED);
            return false;
        }
        boolean result = activePrimary.sendPacket(p);
        platform.freePacket(p);
        return result;
    }

    public void setListener(RedundancyListener listener)
    {
        this.listener = listener;
    }

    public void setObserver(LocationProvider observer)
    {
        this.observer = observer;
    }

    public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates)
    {
        // Only STOPPED accepts a start. In any other state this returns false and changes nothing.
        return currentState.start(configuration, platformInfo, serviceStates);
    }

    public boolean requestStop()
    {
        // States that can deregister return true once a deregister is sent and false when they had
        // to stop directly. Most others stop at once and return true, but DISCONNECTED stops and
        // returns false.
        return currentState.onStopRequested();
    }

    public void setProgressEnabled(boolean enabled)
    {
        progressEnabled = enabled;
    }

    /**
     * The hasFailover argument is the ack's isPrimary flag. A true result lets the caller continue
     * its normal success path. False means this method has either changed state or ignored the
     * status.
     */
    public boolean onRedundancyStatus(int status, boolean hasFailover, SignalingConnection connection)
    {

        DebugLog.debug7(8, "RP: redundancyStatus type=", status, ", isPrimary=", hasFailover ? "Yes" : "No", " excpectedSocket=",
                (hasFailover && connection == activePrimary || !hasFailover && connection == activeSecondary) ? "Yes" : "No", ", connState=", connection.getState());

        if (getState() == ProtocolState.DEREGISTER)
        {
            DebugLog.debug0(2, "RP: ignore redudnancy status while de-registering");
            return false;
        }

        // Without a configured second server the reported type is ignored and redundancy is turned
        // off.
        if (configuration.serverNameB == null || configuration.serverNameB.length() == 0)
        {
            DebugLog.debug0(1, "RP: second server not configured. Cannot change redundancy type");
            redundancyType = -1;
        }
        else
        {
            redundancyType = status;

            if (hasFailover && connection == activePrimary)
            {
                // status from the expected primary. progress normally in its state machine
            }
            else if (!hasFailover && connection == activeSecondary)
            {
                // The secondary answered as secondary while the primary is not registered. The
                // machine runs on the secondary alone, and the primary is reset so its retry
                // starts clean.
                if (!activePrimary.isReady(true))
                {
                    DebugLog.debug0(4, "RP: secondary OK, enter secondary only state");
                    setState(ProtocolState.SECONDARY_ONLY);
                    // restart whatever primary was trying to do
                    activePrimary.resetState();
                    return false;
                }
            }
            else if ((!hasFailover && connection == activePrimary)
                     || (hasFailover && connection == activeSecondary))
            {
                // swap sockets and primary servers
                boolean ppCon = activePrimary.isReady(false);
                boolean psCon = activeSecondary.isReady(false);
                boolean psCon2 = activeSecondary.isReady(true);
                // The secondary now claims primary. The roles are swapped when both sockets are
                // connected or the secondary reports isReady(true).
                if (hasFailover && connection == activeSecondary
                    && ((ppCon && psCon) || psCon2))
                {
                    DebugLog.debug0(4, "RP: redundancyStatus, secondary is now primary. swap sockets.");
                    SignalingConnection tmp = activePrimary;
                    activePrimary = activeSecondary;
                    activeSecondary = tmp;
                    activeSecondary.resetState();
                    if (status == 0)
                    {
                        // swap the server names so the primary points to the secondary
                        DebugLog.debug0(4, "RP: swap server names and addresses.");

                        String tmp2 = primaryName;
                        primaryName = secondaryName;
                        secondaryName = tmp2;
                    }
                    // Entering DEGRADED with reRegRequired set makes setState register on the new
                    // primary at once, before the listener hears about the new active socket.
                    reRegRequired = true;
                    setState(ProtocolState.DEGRADED);
                    // notify the listener of the new active primary socket
                    listener.onActiveSocket(status, true, activePrimary);
                }
                else if ((!ppCon) && (!psCon))
                {
                    DebugLog.debug8(8, "RP: no connections p(", activePrimary.getState(), ":", activePrimary.isReady(false), ") s(", activeSecondary
                            .getState(), ":", activeSecondary.isReady(false), "). swap server names");
                    String tmp2 = primaryName;
                    primaryName = secondaryName;
                    secondaryName = tmp2;
                    setState(ProtocolState.UNREGISTERED);
                }
                else
                {
                    DebugLog.debug0(4, "RP: redundancyStatus, primary told us its the secondary or secondary socket not ready.");
                    // The roles are swapped only when the secondary is connected, and the names
                    // only when status is 0. DISCONNECTED then retries the connection.
                    if (psCon)
                    {
                        DebugLog.debug0(4, "RP: swap sockets for next pass.");
                        SignalingConnection tmp = activePrimary;
                        activePrimary = activeSecondary;
                        activeSecondary = tmp;
                        if (status == 0)
                        {
                            String tmp2 = primaryName;
                            primaryName = secondaryName;
                            secondaryName = tmp2;
                        }
                    }
                    setState(ProtocolState.DISCONNECTED);
                }
                return false;
            }
        }
        return true;
    }

    public void onLowerLayerDown(int reason)
    {
        DebugLog.debug3(8, "RP: lowerLayerDown state=", getState(), ", reason=", reason);
        lowerLayerUp = false;

        // Example: reason 1 gives 3, reason 2 gives 4, and any other reason keeps 2.
        int maxRetries = 2;
        switch (reason)
        {
            case 1:
                maxRetries = 3;
                break;
            case 2:
                maxRetries = 4;
                break;
        }
        // A report is created if none exists, so failureReport is never null on the next line.
        initNetworkFailureReport();
        failureReport.maxRetries = maxRetries;
    }

    public void onAddressResolved(TcpSocket connection, String name, HostAddress[] addresses)
    {
        // An empty answer falls back to DISCONNECTED while any socket is connected. Otherwise the
        // machine resets and reports the DNS failure after the state change.
        if (addresses == null || addresses.length == 0)
        {
            DebugLog.debug0(2, "RP: DNS_RESOLVE.addressForHost failed");
            if (activePrimary.isReady(false) || activeSecondary.isReady(false))
            {
                setState(ProtocolState.DISCONNECTED);
            }
            else
            {
                setState(ProtocolState.UNREGISTERED);
                listener.onError(ErrorCode2.DNS_LOOKUP_FAILED, "address was null");
            }
        }
        else
        {
            if (activePrimary.ownsSocket(connection))
            {
                // Answers are matched to the socket that asked and to the name it is currently
                // meant to reach. An answer for a name that was swapped away meanwhile is dropped.
                if (name.equals(primaryName))
                    activePrimary.onDnsResult(name, addresses);
                else
                {
                    DebugLog.debug3(32, "RP: ignoring ", name, " != ", primaryName);
                }
            }
            else if (activeSecondary.ownsSocket(connection))
            {
                if (name.equals(secondaryName))
                {
                    // if the primary already uses this address, swap the server names
                    // and re-register instead of connecting twice to the same server
                    if (activePrimary.matchesAddresses(addresses))
                    {
                        DebugLog.debug0(2, "RP: Primary and secondary IP match: " + Helpers.toHexString(addresses[0].address)
                                + ", Swap names just in case and go to degraded state. Also double check with primary.");
                        String tmp2 = primaryName;
                        primaryName = secondaryName;
                        secondaryName = tmp2;

                        currentState.onDisconnected(activeSecondary);
                        forceReRegister();
                    }
                    else
                        activeSecondary.onDnsResult(name, addresses);
                }
                else
                {
                    DebugLog.debug3(32, "RP: ignoring ", name, " != ", secondaryName);
                }
            }
            else
            {
                DebugLog.debug2(32, "RP: drop address for host ", name, " to bad socket");
            }
        }
    }

    private void setState(ProtocolState newState)
    {
        ProtocolState currentType = currentState.getStateType();
        DebugLog.debug3(4, "RP: StateChange: ", currentType, "->", newState);

        // ignore setting the same state
        if (currentType == newState)
        {
            // Same-state calls do nothing at all, not even cancel timers, so callers can use
            // setState to mean "ensure this state".
            DebugLog.debug1(8, "RP: Same state in setState: ", currentType);
            return;
        }

        // DEREGISTER can only end in STOPPED, whatever target is asked for.
        if (currentType == ProtocolState.DEREGISTER && newState != ProtocolState.STOPPED)
        {
            DebugLog.debug0(2, "RP: Invalid state change from de-register. Force stopped");
            newState = ProtocolState.STOPPED;
        }
        if (currentType == ProtocolState.DEGRADED
            || currentType == ProtocolState.SECONDARY_ONLY
            || currentType == ProtocolState.DISCONNECTED)
        {
            // Falling back to UNREGISTERED from one of the waiting states restarts the primary
            // backoff, so the first reconnect waits 10 ms.
            if (newState == ProtocolState.UNREGISTERED)
                resetBackoff();
        }
        if (newState == ProtocolState.DEGRADED && degradedState.firstEntry)
        {
            degradedState.firstEntry = false;
            degradedState.degradedSince = clock.currentTime();
        }

        // stop pending response and auto retry timers
        clock.cancel(responseTimer);
        clock.cancel(autoRetryTimer);

        switch (newState)
        {
            case STOPPED:
                // currentState is switched before resetState so that resetState sees STOPPED and
                // starts no failure report.
                currentState = stoppedState;
                resetState();
                break;
            case UNREGISTERED:
                currentState = unregisteredState;
                resetState();
                startAutoRetryTimer();
                break;
            case CONNECTING:
                currentState = connectingState;
                break;
            case REGISTERING:
                currentState = registeringState;
                // The register being sent carries the latest service states and renews the
                // registration. Deferred work is dropped here, and isReady or updateServiceStates
                // can set it again while the register is in flight.
                reRegRequired = false;
                stateChangePending = false;
                startResponseTimer();
                break;
            case AUTHENTICATING:
                currentState = authenticatingState;
                degradedState.firstEntry = true;
                startResponseTimer();
                break;
            case KEY_AGREEMENT:
                currentState = keyAgreementState;
                degradedState.firstEntry = true;
                startResponseTimer();
                break;
            case CONNECTING_S:
                currentState = connectingSecondaryState;
                break;
            case REGISTERING_S:
                currentState = registeringSecondaryState;
                startResponseTimer();
                break;
            case IDLE:
                currentState = idleState;
                networkChanging = false;
                degradedState.firstEntry = true;
                degradedState.degradedRetries = 0;
                secondaryOnlyState.secondaryOnlySince = 0L;
                disconnectedState.disconnectedSince = 0L;
                resetBackoff();
                break;
            case DEGRADED:
                currentState = degradedState;
                networkChanging = false;
                secondaryOnlyState.secondaryOnlySince = 0L;
                disconnectedState.disconnectedSince = 0L;
                startAutoRetryTimer();
                break;
            case SECONDARY_ONLY:
                currentState = secondaryOnlyState;
                // Example: first entry at 100,000 ms and re-entry at 135,000 ms give 35,000, which
                // is over 30,000. The nested setState then goes from SECONDARY_ONLY to
                // UNREGISTERED, and the listener never hears SECONDARY_ONLY for this entry.
                if (secondaryOnlyState.secondaryOnlySince == 0L)
                {
                    secondaryOnlyState.secondaryOnlySince = clock.currentTime();
                }
                else
                {
                    if (clock.currentTime() - secondaryOnlyState.secondaryOnlySince > SECONDARY_ONLY_MAX_DELAY)
                    {
                        DebugLog.debug1(2, "RP: Too long in secondary only state. Go unregistered. elapsed=", clock.currentTime() - secondaryOnlyState.secondaryOnlySince);
                        setState(ProtocolState.UNREGISTERED);
                        return;
                    }
                }
                startAutoRetryTimer();
                break;
            case DISCONNECTED:
                currentState = disconnectedState;
                if (disconnectedState.disconnectedSince == 0L)
                {
                    disconnectedState.disconnectedSince = clock.currentTime();
                }
                else
                {
                    // Same window as SECONDARY_ONLY with a 60,000 ms limit. Re-entering after it
                    // has passed turns into UNREGISTERED through a nested setState.
                    if (clock.currentTime() - disconnectedState.disconnectedSince > DISCONNECTED_MAX_DELAY)
                    {
                        DebugLog.debug1(2, "RP: Too long in disconnected state. Go unregistered. elapsed=", clock.currentTime() - disconnectedState.disconnectedSince);
                        setState(ProtocolState.UNREGISTERED);
                        return;
                    }
                }
                startAutoRetryTimer();
                break;
            case DEREGISTER:
                currentState = deregisterState;
                startResponseTimer();
                break;
            default:
                break;
        }

        listener.onStateChanged(newState);

        // Losing the primary starts a failure report and tells the listener it is ready. Reaching
        // a state with a registered primary flushes the report and reports the sockets once.
        if (!primaryDown && (newState == ProtocolState.UNREGISTERED || newState == ProtocolState.SECONDARY_ONLY || newState == ProtocolState.DISCONNECTED))
        {
            primaryDown = true;
            initNetworkFailureReport();
            listener.onFailureReportReady();
        }
        else if (newState == ProtocolState.CONNECTING_S || newState == ProtocolState.IDLE || newState == ProtocolState.DEGRADED)
        {
            flushFailureReport();
            if (primaryDown)
            {
                primaryDown = false;
                listener.onSocketsReady(redundancyType, activePrimary, activeSecondary);
            }
        }

        // A deferred service-state change takes priority over a deferred re-register, since
        // updateServiceStates sends a register anyway.
        if (stateChangePending && (newState == ProtocolState.IDLE || newState == ProtocolState.DEGRADED))
        {
            DebugLog.debug0(8, "RP: serviceStateChangePending");
            currentState.updateServiceStates();
        }
        else if (reRegRequired &&
                 (newState == ProtocolState.IDLE ||
                  newState == ProtocolState.DEGRADED ||
                  newState == ProtocolState.SECONDARY_ONLY ||
                  newState == ProtocolState.DISCONNECTED))
        {
            DebugLog.debug0(8, "RP: reReqRequired");
            // In SECONDARY_ONLY and DISCONNECTED the flag is cleared before running the state's
            // re-register. In IDLE and DEGRADED it stays set until REGISTERING clears it.
            if (newState == ProtocolState.SECONDARY_ONLY || newState == ProtocolState.DISCONNECTED)
                reRegRequired = false;
            // The scheduled re-register is cancelled so it does not fire again right after this
            // one.
            clock.cancel(reRegTimer);
            currentState.onReRegisterTimer();
        }
    }

    private StoppedState stoppedState = new StoppedState();
    private UnregisteredState unregisteredState = new UnregisteredState();
    private ConnectingState connectingState = new ConnectingState();
    private RegisteringState registeringState = new RegisteringState();
    private AuthenticatingState authenticatingState = new AuthenticatingState();
    private KeyAgreementState keyAgreementState = new KeyAgreementState();
    private ConnectingSecondaryState connectingSecondaryState = new ConnectingSecondaryState();
    private RegisteringSecondaryState registeringSecondaryState = new RegisteringSecondaryState();
    private IdleState idleState = new IdleState();
    private DegradedState degradedState = new DegradedState();
    private DeregisterState deregisterState = new DeregisterState();
    private SecondaryOnlyState secondaryOnlyState = new SecondaryOnlyState();
    private DisconnectedState disconnectedState = new DisconnectedState();
    /**
     * State objects are created in field initializers before the constructor body runs. The
     * machine starts in STOPPED and waits for start.
     */
    private State currentState = stoppedState;
}
