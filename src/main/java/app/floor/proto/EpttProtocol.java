/*
 * Builds outgoing signalling messages in packets taken from the transport, and parses incoming
 * ones into calls on four listener interfaces. Each create method asks the transport for a packet
 * and writes a message id and the caller's sequence byte, usually followed by a uid and then IEs,
 * each a length byte and a type byte. processMessage reads the id, parses the fields and IEs for
 * that id, checks signatures once encryption is on, calls a listener and always frees the packet.
 * The uid, the encryption flag, serverVersion and subProtocols are shared state. reset sets them,
 * createKeyAgreement turns encryption on and the ProtocolVersion IE updates the version, which in
 * turn shapes later register and location layouts.
 */
package app.floor.proto;

import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;

import java.util.Date;

/**
 * Holds the state of one signalling session. Both the create methods and processMessage read the
 * same fields, so an incoming ProtocolVersion IE or a key agreement changes how every later packet
 * is laid out.
 */
public final class EpttProtocol {
    /**
     * Read only by messageName to turn a message id into a log label. Its length sets the highest
     * id that gets a name.
     */
    private static String[] messageNames = new String[]{"ERROR", "Register", "RegisterAck", "Invite", "Trying", "TryingAck-ERROR", "Ringing-ERROR", "RingingAck-ERROR", "OK-ERROR", "Ack-ERROR", "Cancel", "CancelAck", "Bye-ERROR", "ByeAck-ERROR", "Notify-ERROR", "NotifyAck-ERROR", "UpdatePresence", "Presence", "PresenceAck", "ListRequest", "ListRowAck", "ListComplete", "ListCompleteAck", "FloorRequest-ERROR", "FloorGrant-ERROR", "FloorGrantAck-ERROR", "FloorTaken-ERROR", "FloorTakenAck-ERROR", "FloorRelease-ERROR", "FloorIdle-ERROR", "FloorIdleAck-ERROR", "FloorDeny-ERROR", "FloorDenyAck-ERROR", "FloorRevoke-ERROR", "FloorRevokeAck-ERROR", "ListRowBundle", "FloorTakenPing-ERROR", "NetStartPing", "GroupPresenceReq", "GroupPresenceAck", "AuthChallenge", "AuthResponse", "ConfigUpdate", "ConfigUpdateAck", "Ping", "PingAck", "Debug", "DebugAck", "FloorTakenName", "IdleUpdate", "IdleUpdateAck", "InviteEx", "ListRowBundleEx", "Authenticate", "KeyAgreement", "PagingHello", "GroupPresenceReqV9", "GroupPresenceAckV9", "RegisterV12"};
    /**
     * All four listeners stay null until their setters run, and processMessage calls them with no
     * null check. A message that reaches a listener before it is set throws a
     * NullPointerException, which is not caught there; the finally block still frees the packet.
     */
    private EpttProtocol.AuthListener authListener = null;
    /**
     * Receives pings, config updates, group and contact states, and the IEs that follow idle
     * updates.
     */
    private EpttProtocol.PresenceListener presenceListener = null;
    /**
     * Receives cancel, cancel-ack, trying and invite results.
     */
    private EpttProtocol.CallListener callListener = null;
    /**
     * Set only through the deprecated setter, yet list-complete and list-row messages are
     * delivered only here.
     */
    private EpttProtocol.ListListener listListener = null;
    /**
     * Supplies every outgoing packet, takes back freed ones and reports the network type sent at
     * registration.
     */
    private NetworkInterface2 transport;
    /**
     * currentTime is divided by 1000 wherever it is used, so it is read as milliseconds and sent
     * as seconds.
     */
    private TimerService clock;
    /**
     * Can be null. When it is, register acks are never signature-checked and the crypto capability
     * IE advertises 0. It encrypts locations, decrypts list rows and takes the nonce from a key
     * agreement.
     */
    private CryptoService idleCrypto;
    /**
     * Queried only for the vocoder format during a full registration.
     */
    private VoiceBuffer identity;
    /**
     * Null until reset supplies it. Both register builders dereference it on a full registration.
     */
    private PlatformInfo platformInfo = null;
    /**
     * 65535 means no uid is assigned yet. Only setUid and reset change it; processMessage only
     * compares against it.
     */
    private int uid = 65535;
    /**
     * Kept to 5 bits and sent with the high bit set in the register vocoder IE.
     */
    private int vocoderFormat = 0;
    /**
     * Set only by createKeyAgreement and cleared only by reset. While it is true, incoming
     * messages need a valid signature and outgoing locations are encrypted and padded.
     */
    private boolean encrypted = false;
    /**
     * Set once in the constructor and sent in the priority IE of every full registration.
     */
    private int callPriority = 1;
    /**
     * Starts at 10 here and in reset, and is replaced by the ProtocolVersion IE. Outgoing layouts
     * switch at 11 (register and location) and at 12 (contact and group presence IEs).
     */
    private int serverVersion = 10;
    /**
     * Six slots, all zero until reset stores the defaults. Entries are overwritten by the
     * sub-protocol bytes of a ProtocolVersion IE.
     */
    private int[] subProtocols = new int[6];

    /**
     * Stores the collaborators only. platformInfo stays null, so reset must run before any full
     * registration.
     */
    public EpttProtocol(NetworkInterface2 transport, TimerService clock, CryptoService idleCrypto, VoiceBuffer identity, int callPriority) {
        this.transport = transport;
        this.clock = clock;
        this.idleCrypto = idleCrypto;
        this.identity = identity;
        this.callPriority = callPriority;
    }

    /**
     * Index 0 and ids outside the table are rendered as "MID-" plus the number.
     */
    static String messageName(int messageId) {
        // Example: messageName(3) gives "Invite", while messageName(0) and messageName(200) give
        // "MID-0" and "MID-200".
        return messageId > 0 && messageId < messageNames.length ? messageNames[messageId] : "MID-" + messageId;
    }

    /**
     * Must run before registering: it clears the uid to the unassigned 65535, turns encryption off
     * and restores the server version and sub-protocol defaults. The listeners are kept.
     */
    public void reset(PlatformInfo platformInfo) {
        // Setting uid back to 65535 makes the next full registration send the platform IEs again
        // and lets register acks and challenges with any uid be accepted.
        this.uid = 65535;
        this.platformInfo = platformInfo;
        this.encrypted = false;
        this.serverVersion = 10;
        // Defaults 2, 2, 1, 1, 1, 1. A later ProtocolVersion IE overwrites only as many entries as
        // it carries.
        this.subProtocols[0] = 2;
        this.subProtocols[1] = 2;
        this.subProtocols[2] = 1;
        this.subProtocols[3] = 1;
        this.subProtocols[4] = 1;
        this.subProtocols[5] = 1;
    }

    /**
     * Starts at 10 and changes only when a ProtocolVersion IE is processed.
     */
    public int getServerVersion() {
        return this.serverVersion;
    }

    /**
     * Returns 65535 until the owner stores the uid reported in onRegisterAck through setUid.
     */
    public int getUid() {
        return this.uid;
    }

    /**
     * Becomes true once createKeyAgreement has built a packet.
     */
    public boolean isEncrypted() {
        return this.encrypted;
    }

    /**
     * Every create method returns null when the transport has no packet to hand out.
     */
    public Packet createKeepAlive(int seq) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            // The layout is the id byte, the sequence byte, then the local uid as 16 bits: four
            // bytes in all, with no IEs.
            packet.pack8(16);
            packet.pack8(seq);
            packet.pack16(this.uid);
        }

        return packet;
    }

    /**
     * processMessage never assigns the uid. The code handling onRegisterAck must call this, or
     * later packets keep sending 65535.
     */
    public void setUid(int uid) {
        this.uid = uid;
    }

    /**
     * Both register builders call this with the identity buffer's format, which overwrites any
     * value set directly.
     */
    public void setVocoderFormat(int format) {
        // Only the low 5 bits are kept, so values from 0 to 31 survive.
        this.vocoderFormat = format & 0x1f;
    }

    public Packet createCancel(int seq, int sessionUid, int reason) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            // The header carries the peer's session uid, not the local one. The local 32-bit uid
            // follows in the IE after the reason byte.
            packet.pack8(10);
            packet.pack8(seq);
            packet.pack16(sessionUid);
            packet.pack8(reason);
            // This IE has length 5 and type 57: the type byte plus the 32-bit local uid. Cancel
            // ack, location, text and status messages carry the same IE.
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
        }

        return packet;
    }

    /**
     * requestId goes in the header after the local uid. The list version goes in an 8-byte type-52
     * IE with list type 1, the same layout processMessage reads as a ListVersion IE.
     */
    public Packet createCallSetup(int seq, int listVersion, int requestId) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(56);
            packet.pack8(seq);
            packet.pack16(this.uid);
            packet.pack16(requestId);
            // Length 8 covers the type byte, the list type byte, a 32-bit zero and the 16-bit list
            // version: 1 + 1 + 4 + 2.
            packet.pack8(8);
            packet.pack8(52);
            packet.pack8(1);
            packet.pack32(0);
            packet.pack16(listVersion);
        }

        return packet;
    }

    /**
     * Same four-byte header as the keep-alive: id, sequence and 16-bit local uid, with no IEs.
     */
    public Packet createListRequest(int seq) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(44);
            packet.pack8(seq);
            packet.pack16(this.uid);
        }

        return packet;
    }

    /**
     * Header only: id, sequence and 16-bit local uid.
     */
    public Packet createFloorGrant(int seq) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(20);
            packet.pack8(seq);
            packet.pack16(this.uid);
        }

        return packet;
    }

    /**
     * Returns label/value pairs for diagnostics. Row 0 is a header whose value is null, so readers
     * must allow for null values.
     */
    public String[][] describe() {
        String[][] description = new String[3][2];
        description[0][0] = "EpttProtocol";
        description[0][1] = null;
        description[1][0] = "UID";
        description[1][1] = Integer.toString(this.uid);
        description[2][0] = "VocoderFormat";
        description[2][1] = Integer.toString(this.vocoderFormat);
        return description;
    }

    /**
     * Header only. The sequence echoes the one from the row bundle being acknowledged.
     */
    public Packet createListRowAck(int seq) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(45);
            packet.pack8(seq);
            packet.pack16(this.uid);
        }

        return packet;
    }

    /**
     * The 16-bit listId follows the header, as in the ListComplete message that processMessage
     * parses.
     */
    public Packet createListCompleteAck(int seq, int listId) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(22);
            packet.pack8(seq);
            packet.pack16(this.uid);
            packet.pack16(listId);
        }

        return packet;
    }

    /**
     * Must be set before createKeyAgreement, and before processMessage sees register acks,
     * challenges, authenticate or key agreement messages, or any ProtocolVersion IE.
     */
    public void setAuthListener(EpttProtocol.AuthListener listener) {
        this.authListener = listener;
    }

    /**
     * Required before pings, config updates, group presence acks, idle updates, and the IEs that
     * carry contacts, group states or list versions.
     */
    public void setPresenceListener(EpttProtocol.PresenceListener listener) {
        this.presenceListener = listener;
    }

    /**
     * Returns null when the location cannot be encrypted. The packet is freed first, so callers
     * must treat null as "nothing to send".
     */
    public Packet createFloorTakenLocation(int seq, int counter, LocationInfo location) {
        // No 16-bit uid follows the sequence. The local uid travels as a 32-bit value in the 5/57
        // IE, and the location IE comes after it.
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(49);
            packet.pack8(seq);
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
            // A null location gives a packet with no location IE at all, and then the method
            // cannot return null for encryption reasons.
            if (location != null && !this.appendLocation(packet, counter, location)) {
                this.transport.freePacket(packet);
                return null;
            }
        }

        return packet;
    }

    /**
     * Needed before cancel, cancel-ack, trying or invite messages arrive.
     */
    public void setCallListener(EpttProtocol.CallListener listener) {
        this.callListener = listener;
    }

    /**
     * The only way to set listListener, which the list-complete and row-bundle branches of
     * processMessage rely on.
     */
    @Deprecated
    public void setListListener(EpttProtocol.ListListener listener) {
        this.listListener = listener;
    }

    /**
     * Builds a register message. The login is a fixed 17-byte Latin-1 field. A full registration
     * adds device details, vocoder, network, state, priority and group IEs; their layout depends
     * on serverVersion as learned from the last ProtocolVersion IE. The platformInfo given to
     * reset must be set before a full registration.
     */
    public Packet createRegister(int seq, String login, boolean fullRegistration, int presenceVersion, int groupVersion, ServiceStates states, boolean includeGroups, int[] groups, StampedState stampedState) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(1);
            packet.pack8(seq);
            // The same byte follows the sequence in the InviteEx register form.
            packet.pack8(12);
            // The login always takes 17 bytes, so the flag byte always sits at the same offset.
            packet.packFixedString(login, 17, "iso-latin-1");
            // Flag bits: 2 is always set, bit 1 marks DnD, 4 full registration, 8 is always set
            // and 16 marks silent mode. Example: full registration with DnD gives 3 | 4 | 8 = 15.
            int flags = 2;
            // flags is still 2 at this point, so setting it to 3 is the same as or-ing in bit 1.
            if (states.dnd == 1) {
                DebugLog.debug0(8, "EP: DnD mode is on");
                flags = 3;
            }

            if (fullRegistration) {
                flags |= 4;
            }

            flags |= 8;
            if (states.silent == 1) {
                DebugLog.debug0(8, "EP: Silent mode is on");
                flags |= 16;
            }

            packet.pack8(flags);
            // A 16-bit zero sits between the flag byte and the uid.
            packet.pack16(0);
            // 65535 on a first registration, which also makes the platform IEs below mandatory.
            packet.pack16(this.uid);
            packet.pack16(presenceVersion);
            packet.pack16(groupVersion);
            // A non-full registration ends after the two 16-bit versions, with no IEs.
            if (fullRegistration) {
                // Platform identity is sent while no uid is assigned yet, and on every full
                // registration once the server is version 11 or later.
                if (this.uid == 65535 || this.serverVersion >= 11) {
                    // Length 7 covers the type byte, the 32-bit platform id and the 16-bit
                    // software version.
                    packet.pack8(7);
                    packet.pack8(1);
                    packet.pack32(this.platformInfo.platformId);
                    packet.pack16(this.platformInfo.softwareVersion);
                    // A length byte of 1 followed by type 8 opens a big IE. Its real length is the
                    // 16-bit value that follows, just as processMessage reads big IEs.
                    packet.pack8(1);
                    packet.pack8(8);
                    // The big IE length is the five string lengths plus 10: the type byte, two
                    // 16-bit fields and five one-byte string lengths. The lengths are character
                    // counts, which equal byte counts only for Latin-1 text.
                    packet.pack16(this.platformInfo.make.length() + this.platformInfo.model.length() + this.platformInfo.os.length() + this.platformInfo.osVer.length() + this.platformInfo.brand.length() + 10);
                    // Example for the length above: strings of 5, 6, 7, 2 and 5 characters give a
                    // big IE length of 25 + 10 = 35.
                    packet.pack8(60);
                    packet.pack16(this.platformInfo.softwareVersion);
                    // A fixed 16-bit value written after the software version in both register
                    // forms.
                    packet.pack16(1332);
                    // Each string is preceded by its own length byte, so a string longer than 255
                    // characters would not fit its prefix.
                    packet.pack8(this.platformInfo.make.length());
                    packet.packFixedString(this.platformInfo.make, this.platformInfo.make.length(), "iso-latin-1");
                    packet.pack8(this.platformInfo.model.length());
                    packet.packFixedString(this.platformInfo.model, this.platformInfo.model.length(), "iso-latin-1");
                    packet.pack8(this.platformInfo.os.length());
                    packet.packFixedString(this.platformInfo.os, this.platformInfo.os.length(), "iso-latin-1");
                    packet.pack8(this.platformInfo.osVer.length());
                    packet.packFixedString(this.platformInfo.osVer, this.platformInfo.osVer.length(), "iso-latin-1");
                    packet.pack8(this.platformInfo.brand.length());
                    packet.packFixedString(this.platformInfo.brand, this.platformInfo.brand.length(), "iso-latin-1");
                    // The crypto capability IE is only sent to servers older than 11. It
                    // advertises 2 when idle crypto is available and 0 otherwise.
                    if (this.serverVersion < 11) {
                        // Length 3 covers the type byte, a constant 2 and the capability byte.
                        packet.pack8(3);
                        packet.pack8(7);
                        packet.pack8(2);
                        if (this.idleCrypto != null) {
                            packet.pack8(2);
                        } else {
                            packet.pack8(0);
                        }
                    }
                }

                // The vocoder value is refreshed from the identity buffer on each full
                // registration. It is masked to 5 bits, and the high bit is set when packed.
                this.setVocoderFormat(this.identity.getVocoderFormat());
                // Length 2 covers the type byte and one value byte. Example: format 3 is sent as 3
                // + 128 = 131.
                packet.pack8(2);
                packet.pack8(4);
                packet.pack8(this.vocoderFormat + 128);
                // The network type IE carries one byte from the transport.
                packet.pack8(2);
                packet.pack8(30);
                packet.pack8(this.transport.getNetworkType());
                // State IEs all use type 41, followed by an index byte: 0 for location and 1 for
                // duty mode. The InviteEx form adds 2 for DnD and 3 for silent.
                packet.pack8(3);
                packet.pack8(41);
                packet.pack8(0);
                packet.pack8(states.location);
                packet.pack8(3);
                packet.pack8(41);
                packet.pack8(1);
                packet.pack8(states.dutyMode);
                // The priority IE sends the constructor's callPriority as one byte.
                packet.pack8(2);
                packet.pack8(48);
                packet.pack8(this.callPriority);
                // Same layout as the ProtocolVersion IE that processOptionalIes parses: length 8
                // covers the type byte, a version byte (12) and six sub-protocol bytes.
                packet.pack8(8);
                packet.pack8(51);
                packet.pack8(12);
                packet.pack8(5);
                packet.pack8(3);
                packet.pack8(2);
                packet.pack8(2);
                packet.pack8(2);
                packet.pack8(1);
                // From version 11 on, all groups are listed as 16-bit values with length count * 2
                // + 2; older servers only get the first group.
                if (this.serverVersion >= 11) {
                    if (includeGroups && groups != null && groups.length > 0) {
                        // Example: three groups give length 8, covering the type byte, the count
                        // byte and 3 × 2 group bytes.
                        packet.pack8(groups.length * 2 + 2);
                        packet.pack8(49);
                        packet.pack8(groups.length);
                        for (int group : groups) {
                            packet.pack16(group);
                        }
                    }
                } else if (includeGroups && groups != null && groups.length > 0) {
                    // Length 3 covers the type byte and one 16-bit group. Any further groups are
                    // not sent.
                    packet.pack8(3);
                    packet.pack8(47);
                    packet.pack16(groups[0]);
                }

                if (stampedState != null) {
                    // Length 8 covers the type byte, the valid byte, the 16-bit count and the
                    // 32-bit time: 1 + 1 + 2 + 4.
                    packet.pack8(8);
                    packet.pack8(56);
                    packet.pack8(stampedState.valid ? 1 : 0);
                    packet.pack16(stampedState.count);
                    // The stamped state IE is written only when the caller passes one. A null
                    // stampedState omits the whole IE.
                    Date timestamp = stampedState.timestamp;
                    if (timestamp != null) {
                        // Seconds since the epoch, truncated to 32 bits. A missing timestamp is
                        // sent as 0.
                        packet.pack32((int) (timestamp.getTime() / 1000L));
                    } else {
                        packet.pack32(0);
                    }
                }
            }
        }

        return packet;
    }

    /**
     * Same header and 5/57 uid IE as the location message. It differs from createMessageTextEx
     * only in the IE type, 65 instead of 64.
     */
    public Packet createTextMessage(int seq, boolean flag, String text) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(49);
            packet.pack8(seq);
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
            // The IE length counts the type and flag bytes along with the text.
            byte[] textBytes = Helpers.stringToByteArray(text);
            // Example: a 5-byte text gives a length byte of 7.
            packet.pack8(textBytes.length + 2);
            packet.pack8(65);
            packet.pack8(flag ? 1 : 0);
            packet.packData(textBytes, 0, textBytes.length);
        }

        return packet;
    }

    /**
     * Same layout as createMessageStatusEx except for the IE type, 73 instead of 72.
     */
    public Packet createStatusMessage(int seq, boolean flag, int status) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(49);
            packet.pack8(seq);
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
            // Length 6 covers the type byte, the flag byte and the 32-bit status.
            packet.pack8(6);
            packet.pack8(73);
            packet.pack8(flag ? 1 : 0);
            packet.pack32(status);
        }

        return packet;
    }

    /**
     * Building this packet switches the machine to encrypted mode and notifies the auth listener
     * at once, before the packet is sent. From then on, incoming messages need valid signatures
     * and locations are encrypted. The auth listener must be set before this call. The arrays must
     * hold at least 97, 48 and 48 bytes.
     */
    public Packet createKeyAgreement(int seq, int sessionUid, byte[] publicKey, byte[] firstPart, byte[] secondPart) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(54);
            packet.pack8(seq);
            // The header carries the peer's session uid, as the challenge and authenticate replies
            // do.
            packet.pack16(sessionUid);
            // 194 = 1 + 97 + 48 + 48, the same size the key agreement parser requires for this IE
            // type.
            packet.pack8(194);
            packet.pack8(17);
            // Exactly 97, 48 and 48 bytes are copied whatever the array lengths; shorter arrays
            // fail in packData.
            packet.packData(publicKey, 0, 97);
            packet.packData(firstPart, 0, 48);
            packet.packData(secondPart, 0, 48);
            // Encryption stays on until reset clears it.
            this.encrypted = true;
            // encrypted is already true when the listener runs, so any location built from inside
            // the callback is encrypted.
            this.authListener.onEncryptionEnabled();
        }

        return packet;
    }

    /**
     * InviteEx variant of registration. It always sends the device details when full, and sends
     * DnD and silent as separate state IEs (41/2 and 41/3) rather than as flag bits.
     */
    public Packet createRegister(int seq, int sessionId, boolean fullRegistration, int presenceVersion, int groupVersion, ServiceStates states, boolean includeGroups, int[] groups, StampedState stampedState) {
        // It differs from the other createRegister in three ways. Full registration is a 0/1 byte
        // rather than a flag bit, a 32-bit session id precedes the uid, and serverVersion never
        // changes the layout.
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(58);
            packet.pack8(seq);
            packet.pack8(12);
            // No DnD or silent bits are packed here; those states go out as type-41 IEs with index
            // 2 and 3.
            packet.pack8(fullRegistration ? 1 : 0);
            // The 32-bit sessionId takes the place of the login field used by the other register
            // form.
            packet.pack32(sessionId);
            packet.pack16(this.uid);
            packet.pack16(presenceVersion);
            packet.pack16(groupVersion);
            // As in the other form, a non-full registration ends after the two 16-bit versions.
            if (fullRegistration) {
                // The device details big IE is always sent here, without the platform-id IE or the
                // crypto capability IE.
                packet.pack8(1);
                packet.pack8(8);
                packet.pack16(this.platformInfo.make.length() + this.platformInfo.model.length() + this.platformInfo.os.length() + this.platformInfo.osVer.length() + this.platformInfo.brand.length() + 10);
                packet.pack8(60);
                packet.pack16(this.platformInfo.softwareVersion);
                packet.pack16(1332);
                packet.pack8(this.platformInfo.make.length());
                packet.packFixedString(this.platformInfo.make, this.platformInfo.make.length(), "iso-latin-1");
                packet.pack8(this.platformInfo.model.length());
                packet.packFixedString(this.platformInfo.model, this.platformInfo.model.length(), "iso-latin-1");
                packet.pack8(this.platformInfo.os.length());
                packet.packFixedString(this.platformInfo.os, this.platformInfo.os.length(), "iso-latin-1");
                packet.pack8(this.platformInfo.osVer.length());
                packet.packFixedString(this.platformInfo.osVer, this.platformInfo.osVer.length(), "iso-latin-1");
                packet.pack8(this.platformInfo.brand.length());
                packet.packFixedString(this.platformInfo.brand, this.platformInfo.brand.length(), "iso-latin-1");
                // The vocoder is refreshed from the identity buffer here as well, so a value set
                // earlier through setVocoderFormat is replaced.
                this.setVocoderFormat(this.identity.getVocoderFormat());
                packet.pack8(2);
                packet.pack8(4);
                packet.pack8(this.vocoderFormat + 128);
                packet.pack8(2);
                packet.pack8(30);
                packet.pack8(this.transport.getNetworkType());
                // Four state IEs follow, indexes 2 and 3 (DnD and silent) and then 0 and 1
                // (location and duty mode), each 3 bytes long.
                packet.pack8(3);
                packet.pack8(41);
                packet.pack8(2);
                packet.pack8(states.dnd);
                packet.pack8(3);
                packet.pack8(41);
                packet.pack8(3);
                packet.pack8(states.silent);
                // Location state, index 0.
                packet.pack8(3);
                packet.pack8(41);
                packet.pack8(0);
                packet.pack8(states.location);
                packet.pack8(3);
                packet.pack8(41);
                packet.pack8(1);
                packet.pack8(states.dutyMode);
                packet.pack8(2);
                packet.pack8(48);
                packet.pack8(this.callPriority);
                packet.pack8(8);
                packet.pack8(51);
                packet.pack8(12);
                packet.pack8(5);
                packet.pack8(3);
                packet.pack8(2);
                packet.pack8(2);
                packet.pack8(2);
                packet.pack8(1);
                // Groups always use the count-prefixed list here, whatever serverVersion is.
                if (includeGroups && groups != null && groups.length > 0) {
                    packet.pack8(groups.length * 2 + 2);
                    packet.pack8(49);
                    packet.pack8(groups.length);
                    for (int group : groups) {
                        packet.pack16(group);
                    }
                }

                // The stamped state layout matches the other register form byte for byte.
                if (stampedState != null) {
                    packet.pack8(8);
                    packet.pack8(56);
                    packet.pack8(stampedState.valid ? 1 : 0);
                    packet.pack16(stampedState.count);
                    Date timestamp = stampedState.timestamp;
                    if (timestamp != null) {
                        packet.pack32((int) (timestamp.getTime() / 1000L));
                    } else {
                        packet.pack32(0);
                    }
                }
            }
        }

        return packet;
    }

    /**
     * The digest must hold at least 20 bytes.
     */
    public Packet createAuthenticateResponse(int seq, int sessionUid, byte[] digest) {
        // There is no IE header: the 20 digest bytes follow the 16-bit session uid directly.
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(41);
            packet.pack8(seq);
            packet.pack16(sessionUid);
            // Exactly 20 bytes are copied, so a longer digest is cut and a shorter one fails in
            // packData.
            packet.packData(digest, 0, 20);
        }

        return packet;
    }

    /**
     * members must not be null, because its length is read at once. Each member is sent as its low
     * 10 bits, so values above 1023 lose their high bits.
     */
    public Packet createGroupStatus(int seq, int messageType, int listVersion, int[] members) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(51);
            packet.pack8(seq);
            packet.pack16(this.uid);
            // The same ListVersion IE as createCallSetup, except that the list type byte is 0.
            packet.pack8(8);
            packet.pack8(52);
            packet.pack8(0);
            packet.pack32(0);
            packet.pack16(listVersion);
            // The length byte covers the type byte, the count byte and the 10-bit packed members.
            // Example: 3 members give (30 + 7) / 8 + 2 = 6.
            packet.pack8((members.length * 10 + 7) / 8 + 2);
            packet.pack8(6);
            // Type 6, then the member count byte, then the packed bits: the same layout the
            // InviteEx parser reads as an adhoc member IE.
            packet.pack8(members.length);
            // members are packed as consecutive 10-bit values
            int bitOffset = 0;
            // pending holds the bits of the current output byte that are already decided, kept in
            // its high positions.
            int pending = 0;

            // Worked example: members 1023 and 1 produce the bytes 0xFF, 0xC0 and then the flushed
            // 0x10. That is three bytes, matching (20 + 7) / 8.
            for (int member : members) {
                if (bitOffset == 0) {
                    // At offset 0 the top 8 bits of the member fill a byte. Its low 2 bits wait in
                    // the top of pending.
                    packet.pack8(member >> 2 & 255);
                    pending = member << 6 & 192;
                } else if (bitOffset == 2) {
                    packet.pack8(pending | member >> 4 & 63);
                    pending = member << 4 & 240;
                } else if (bitOffset == 4) {
                    packet.pack8(pending | member >> 6 & 15);
                    pending = member << 2 & 252;
                } else {
                    // At offset 6 the top 2 bits close the pending byte and the low 8 bits form a
                    // whole byte, so every four members take exactly five bytes.
                    pending |= member >> 8 & 3;
                    packet.pack8(pending);
                    packet.pack8(member & 255);
                }

                // bitOffset steps 0, 2, 4, 6 and back to 0, tracking how many bits of the current
                // byte are in use.
                bitOffset = (bitOffset + 2) % 8;
            }

            // Flushes the last partly filled byte, whose unused low bits are zero.
            if (bitOffset != 0) {
                packet.pack8(pending);
            }

            // The message type IE has length 2 and type 38, the layout the invite parser reads as
            // the call message type.
            packet.pack8(2);
            packet.pack8(38);
            packet.pack8(messageType);
        }

        return packet;
    }

    /**
     * A 5-byte type-71 IE carries the 32-bit dataId, followed by the same type-38 message type IE
     * as the group status.
     */
    public Packet createDataSession(int seq, int messageType, int dataId) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(51);
            packet.pack8(seq);
            packet.pack16(this.uid);
            packet.pack8(5);
            packet.pack8(71);
            packet.pack32(dataId);
            packet.pack8(2);
            packet.pack8(38);
            packet.pack8(messageType);
        }

        return packet;
    }

    /**
     * The group IE has the layout that the invite parser reads as GroupCallV11. Its two trailing
     * bytes are sent as 0, so display-missed and override both decode as false.
     */
    public Packet createGroupInvite(int seq, int groupId, boolean emergency) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(51);
            packet.pack8(seq);
            packet.pack16(this.uid);
            // Length 7 covers the type byte, the 32-bit group id and the two flag bytes.
            packet.pack8(7);
            packet.pack8(54);
            packet.pack32(groupId);
            packet.pack8(0);
            packet.pack8(0);
            // The emergency IE has length 1 and carries only its type byte. The parser sets its
            // emergency flag on seeing this type.
            if (emergency) {
                packet.pack8(1);
                packet.pack8(61);
            }
        }

        return packet;
    }

    /**
     * The text goes in a type-42 IE, followed by the message type IE.
     */
    public Packet createRequestToTalk(int seq, int messageType, String text) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(51);
            packet.pack8(seq);
            packet.pack16(this.uid);
            // The IE length counts the type byte. Text longer than 254 bytes does not fit the
            // length byte.
            byte[] textBytes = Helpers.stringToByteArray(text);
            packet.pack8(textBytes.length + 1);
            // Example: 10 text bytes give a length byte of 11.
            packet.pack8(42);
            packet.packData(textBytes, 0, textBytes.length);
            packet.pack8(2);
            packet.pack8(38);
            packet.pack8(messageType);
        }

        return packet;
    }

    /**
     * The peer's session uid goes in the header, and the local uid follows in the 5/57 IE.
     */
    public Packet createCancelAck(int seq, int sessionUid) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(11);
            packet.pack8(seq);
            packet.pack16(sessionUid);
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
        }

        return packet;
    }

    /**
     * Header only, with the sequence and the local uid.
     */
    public Packet createNotifyAck(int seq) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(43);
            packet.pack8(seq);
            packet.pack16(this.uid);
        }

        return packet;
    }

    /**
     * Appends a location IE and returns false only when encryption fails. The layout depends on
     * serverVersion. From 11 on: type 50, a 32-bit counter, then 21 bytes ending in a timestamp,
     * so the IE length is 1 + 4 + 21 = 26. Before 11: type 44 with 17 bytes and no timestamp, so
     * the length is 22. When encrypted, the data is zero-padded to 32 bytes and the length becomes
     * 37 in both formats.
     */
    private boolean appendLocation(Packet packet, int counter, LocationInfo location) {
        // The log tag reports the format chosen: "V11" for version 11 and up, otherwise "V9".
        DebugLog.debug1(8, "EP: include location ", this.serverVersion >= 11 ? "V11" : "V9");
        if (this.serverVersion >= 11) {
            if (!this.encrypted) {
                packet.pack8(26);
            } else {
                packet.pack8(37);
            }

            // The length byte was written first because it is known from the encryption flag
            // alone: 26 in clear, 37 encrypted.
            packet.pack8(50);
            // The counter is written in clear ahead of the data it protects.
            packet.pack32(counter);
            // The start offset is taken after the counter, so only the location fields and padding
            // are encrypted. The counter stays readable, since the receiver needs it to decrypt.
            int start = packet.len;
            // The payload is 21 bytes: the valid byte, 32-bit latitude and longitude, four 16-bit
            // fields and the 32-bit timestamp, so 11 bytes of padding bring it to 32.
            packet.pack8(location.valid);
            packet.pack32(location.latitude);
            packet.pack32(location.longitude);
            packet.pack16(location.altitude);
            packet.pack16(location.heading);
            packet.pack16(location.speed);
            packet.pack16(location.accuracy);
            packet.pack32(location.timestamp);
            // When not encrypted, the IE ends after the timestamp and the method returns true.
            if (this.encrypted) {
                // pad the location data to the 32 bytes that get encrypted
                for (int index = 0; index < 11; index++) {
                    packet.pack8(0);
                }

                // Encrypted in place over the 32 bytes starting at start, with counter as input to
                // the cipher. The caller must not reuse a counter value for a different location.
                if (!this.idleCrypto.encryptIdleMessage(packet, start, 32, counter)) {
                    DebugLog.debug0(1, "EP: failed to encrypt location ie");
                    // On failure the length, type, counter and location bytes stay in the packet.
                    // Each caller either frees the packet or rewinds len to before the IE.
                    return false;
                }
            }

            return true;
        } else {
            if (!this.encrypted) {
                packet.pack8(22);
            } else {
                packet.pack8(37);
            }

            // Type 44 marks the older location format. It has no 32-bit timestamp, so the payload
            // is 17 bytes and needs 15 bytes of padding.
            packet.pack8(44);
            packet.pack32(counter);
            // As in the newer format, the encrypted range starts after the counter, which stays
            // readable.
            int start = packet.len;
            packet.pack8(location.valid);
            packet.pack32(location.latitude);
            packet.pack32(location.longitude);
            packet.pack16(location.altitude);
            packet.pack16(location.heading);
            packet.pack16(location.speed);
            packet.pack16(location.accuracy);
            if (this.encrypted) {
                // pad the location data to the 32 bytes that get encrypted
                for (int index = 0; index < 15; index++) {
                    packet.pack8(0);
                }

                // The same 32-byte range and counter are passed as in the newer format, so both
                // formats encrypt the same amount of data.
                if (!this.idleCrypto.encryptIdleMessage(packet, start, 32, counter)) {
                    DebugLog.debug0(1, "EP: failed to encrypt location ie");
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Differs from createTextMessage only in the IE type, 64 instead of 65.
     */
    public Packet createMessageTextEx(int seq, boolean flag, String text) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(49);
            packet.pack8(seq);
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
            byte[] textBytes = Helpers.stringToByteArray(text);
            packet.pack8(textBytes.length + 2);
            // Example: a 5-byte text gives a length byte of 7, as in createTextMessage.
            packet.pack8(64);
            packet.pack8(flag ? 1 : 0);
            packet.packData(textBytes, 0, textBytes.length);
        }

        return packet;
    }

    /**
     * Differs from createStatusMessage only in the IE type, 72 instead of 73.
     */
    public Packet createMessageStatusEx(int seq, boolean flag, int status) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(49);
            packet.pack8(seq);
            packet.pack8(5);
            packet.pack8(57);
            packet.pack32(this.uid);
            packet.pack8(6);
            // Length 6 covers the type byte, the flag byte and the 32-bit status.
            packet.pack8(72);
            packet.pack8(flag ? 1 : 0);
            packet.pack32(status);
        }

        return packet;
    }

    /**
     * The location IE goes before the 4-byte time IE. On encryption failure the packet is freed
     * and null is returned.
     */
    public Packet createFloorTaken(int seq, int counter, LocationInfo location) {
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(50);
            packet.pack8(seq);
            // Unlike the location-only message, this header carries the 16-bit local uid, with no
            // 5/57 IE.
            packet.pack16(this.uid);
            // When location is null, no location IE is written and only the time IE follows the
            // header.
            if (location != null && !this.appendLocation(packet, counter, location)) {
                this.transport.freePacket(packet);
                return null;
            }

            // Length 5 covers the type byte and the 32-bit seconds value that follows.
            packet.pack8(5);
            packet.pack8(32);
            // The current time in seconds, truncated to 32 bits.
            packet.pack32((int) (this.clock.currentTime() / 1000L));
        }

        return packet;
    }

    /**
     * The challenge and both parts must hold at least 48 bytes each. The lengths 49 and 97 include
     * the type byte.
     */
    public Packet createAuthChallenge(int seq, int sessionUid, byte[] challenge, byte[] firstPart, byte[] secondPart) {
        // sessionUid goes in the header. Two IEs follow: a type-14 challenge and a type-15 pair of
        // parts, the same two types processMessage reads in Authenticate and key agreement
        // messages.
        Packet packet;
        if ((packet = this.transport.allocatePacket()) != null) {
            packet.pack8(53);
            packet.pack8(seq);
            packet.pack16(sessionUid);
            // 49 = 1 + 48, the length the Authenticate parser requires for a type-14 challenge.
            packet.pack8(49);
            packet.pack8(14);
            packet.packData(challenge, 0, 48);
            // 97 = 1 + 48 + 48, the length the ChallengeResponse parser requires for type 15.
            packet.pack8(97);
            packet.pack8(15);
            packet.packData(firstPart, 0, 48);
            packet.packData(secondPart, 0, 48);
        }

        return packet;
    }

    /**
     * Appends a contact IE of type 69 for servers from version 12 on; older servers get nothing,
     * and the method returns true. It returns false only when the packet would grow past 1500
     * bytes.
     */
    public boolean appendContactInfo(Packet packet, PttSettings settings, int counter) {
        // Returning true for older servers lets callers treat "nothing appended" the same as
        // success.
        if (this.serverVersion < 12) {
            return true;
        } else {
            // 11 bytes are the length byte plus the 10-byte IE. A location adds its own length
            // byte to 26 or 37, giving 27 or 38.
            int required = 11;
            // Example: with packet.len at 1480 and no location, 20 bytes remain and 11 are needed,
            // so the IE is appended. With an encrypted location 49 bytes are needed, so the method
            // returns false and writes nothing.
            if (settings.locationInfo != null) {
                byte locationSize;
                if (this.encrypted) {
                    locationSize = 38;
                } else {
                    locationSize = 27;
                }

                required = 11 + locationSize;
            }

            // 1500 is the ceiling checked against packet.len. The check runs before any byte is
            // written, so a false result leaves the packet unchanged.
            if (1500 - packet.len < required) {
                return false;
            } else {
                // Length 10 covers the type byte, a zero byte, the 32-bit time, the network byte,
                // the 16-bit signal strength and the retries byte.
                packet.pack8(10);
                packet.pack8(69);
                packet.pack8(0);
                packet.pack32(settings.timeSeconds);
                packet.pack8(settings.networkType);
                packet.pack16(settings.signalStrength);
                packet.pack8(settings.helloRetries);
                // The location follows as its own IE, after the contact IE, not inside it.
                LocationInfo location = settings.locationInfo;
                if (location != null) {
                    int start = packet.len;
                    if (!this.appendLocation(packet, counter, location)) {
                        // If the location cannot be encrypted, the packet is cut back to just
                        // before the location, so the contact IE is still sent, without a
                        // location.
                        packet.len = start;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Same rules as appendContactInfo, for type 68. That IE is 19 bytes plus the length byte,
     * hence 20, and it adds mode and a range.
     */
    public boolean appendGroupPresence(Packet packet, ExtendedSettings settings, int counter) {
        // Returns true without writing anything for servers older than 12.
        if (this.serverVersion < 12) {
            return true;
        } else {
            // Example: with an encrypted location 20 + 38 = 58 bytes must fit below 1500, so
            // packet.len must be at most 1442.
            int required = 20;
            if (settings.locationInfo != null) {
                byte locationSize;
                if (this.encrypted) {
                    locationSize = 38;
                } else {
                    locationSize = 27;
                }

                required = 20 + locationSize;
            }

            if (1500 - packet.len < required) {
                return false;
            } else {
                // Length 19 covers the type byte, a zero byte, the 32-bit time, the network byte,
                // the 16-bit signal strength, two retry bytes and two 32-bit values.
                packet.pack8(19);
                packet.pack8(68);
                packet.pack8(0);
                packet.pack32(settings.timeSeconds);
                packet.pack8(settings.networkType);
                packet.pack16(settings.signalStrength);
                packet.pack8(settings.maxRetries);
                packet.pack8(settings.retryInterval);
                packet.pack32(settings.backoffLimit);
                packet.pack32(settings.pingInterval);
                LocationInfo location = settings.locationInfo;
                if (location != null) {
                    int start = packet.len;
                    if (!this.appendLocation(packet, counter, location)) {
                        // The rewind drops the half-written location IE but keeps the group
                        // presence IE already written.
                        packet.len = start;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Parses one incoming signalling message and sends it to the matching listener. Layout: a
     * message id byte, a sequence byte, then fields that depend on the id, usually followed by
     * IEs. Each IE is a length byte followed by a type byte, and the length counts the type byte
     * but not itself, which is why skips advance by ieLength - 1. Once encryption is on, most
     * messages are dropped unless connection.verifySignature accepts them. Returns true only when
     * a listener took the message; unknown ids return false.
     */
    public boolean processMessage(Packet packet, SignalingConnection connection) {
        try {
            // Any read past the data is expected to surface as the IndexOutOfBoundsException
            // caught below, which turns a truncated packet into a false result.
            int msgId = packet.unpack8();
            int seq = packet.unpack8();
            // The label lets nested IE loops abandon the whole message with break messages. That
            // leads to the final return false, with the packet freed by finally.
            messages:
            switch (msgId) {
                case 2: {
                    // Register ack layout: a flag byte and a 16-bit uid, then a status byte and a
                    // 16-bit interval, then optional IEs.
                    int registerFlags = packet.unpack8();
                    int ackUid = packet.unpack16();
                    // 65535 marks a uid not yet assigned, on either side, so an ack is accepted on
                    // a match or when either uid is unassigned.
                    if (this.uid == 65535 || ackUid == 65535 || this.uid == ackUid) {
                        int statusByte = packet.unpack8();
                        // interval is read as a 16-bit value and passed on to the listener
                        // unchanged.
                        int interval = packet.unpack16();
                        // Status is the upper 7 bits of the status byte; the lowest bit is
                        // dropped.
                        int status = statusByte >> 1 & 0x7f;
                        // A signature is only checked when idle crypto exists. Without it,
                        // verified is always false.
                        boolean verified = this.idleCrypto != null ? connection.verifySignature(packet) : false;
                        // The IE area is walked twice: first to find the redundancy status, then
                        // again by processOptionalIes from this saved offset.
                        int optionalStart = packet.loc;
                        int redundancyType = 0;
                        boolean isPrimary = false;
                        // pre-scan for the redundancy status before the optional IEs are processed
                        while (packet.room()) {
                            int ieLength = packet.unpack8();
                            // A zero length here rejects the whole ack before any listener call,
                            // because the skip would never advance.
                            if (ieLength == 0) {
                                DebugLog.debug0(2, "EP: Invalid IE length 0");
                                return false;
                            }

                            int ieType;
                            if (packet.room()) {
                                ieType = packet.unpack8();
                            } else {
                                ieType = -1;
                            }

                            // In this pre-scan the type byte has already been read, so ordinary
                            // IEs are skipped by ieLength - 1 and big IEs by their own 16-bit
                            // length.
                            if (ieType == 8) {
                                // For a big IE the 16-bit length is read after the type byte. The
                                // next byte is consumed, so the skip is bigLength - 1.
                                int bigLength = packet.unpack16();
                                packet.unpack8();
                                packet.loc += bigLength - 1;
                            } else if (ieType == 55) {
                                if (ieLength != 3) {
                                    DebugLog.debug2(2, "EP: IE RedundancyStatus length mistmatch: ", Integer.toString(ieLength), " != 3");
                                }

                                // The redundancy IE holds a type byte and a primary flag byte,
                                // where 1 means primary. If several appear, the last one wins.
                                redundancyType = packet.unpack8();
                                if (packet.unpack8() == 1) {
                                    isPrimary = true;
                                } else {
                                    isPrimary = false;
                                }

                                DebugLog.debug3(8, "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", isPrimary ? "Yes" : "No");
                            } else {
                                packet.loc += ieLength - 1;
                            }
                        }

                        // Rewinds to the first optional IE that the pre-scan walked over.
                        packet.loc = optionalStart;
                        // processOptionalIes reports here to the auth listener, so a
                        // ProtocolVersion IE in the ack updates serverVersion before onRegisterAck
                        // runs.
                        this.processOptionalIes(packet, connection, this.authListener);
                        // uidChanged is true when the server assigned a different uid. That
                        // includes the first registration, where the local uid is still 65535.
                        this.authListener.onRegisterAck(seq, registerFlags, ackUid, this.uid != ackUid, status, interval, redundancyType, isPrimary, verified);
                        return true;
                    }

                    // A mismatch leaves the switch, and the method returns false with the packet
                    // freed.
                    DebugLog.debug3(2, "EP: uid mismatch: ", Integer.toString(this.uid), " != ", Integer.toString(ackUid));
                    break;
                }
                case 4: {
                    // Trying layout: the 16-bit session uid, then IEs. With encryption on, the
                    // signature is checked with the read position just after the uid.
                    int sessionUid = packet.unpack16();
                    if (!this.encrypted || connection.verifySignature(packet)) {
                        PacketId dataDesc = null;
                        TimerConfig timers = null;
                        boolean emergency = false;
                        int originatorId = -1;

                        // Each recognised IE reads exactly its fixed size. Unknown ones are
                        // skipped by ieLength - 1 because the type byte is already consumed.
                        while (packet.room()) {
                            int ieLength = packet.unpack8();
                            if (ieLength == 0) {
                                DebugLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msgId));
                                return false;
                            }

                            int ieType = packet.unpack8();
                            if (ieType == 8) {
                                int bigLength = packet.unpack16();
                                packet.loc += bigLength;
                            } else if (ieType == 12) {
                                // Type 12 is skipped unread here; processOptionalIes labels this
                                // type as an HMAC signature.
                                packet.loc += ieLength - 1;
                            } else if (ieType == 61) {
                                // The flag is set even when the length is wrong.
                                if (ieLength != 1) {
                                    DebugLog.debug2(2, "EP: IE EmergencyCall length mismatch: ", Integer.toString(ieLength), " != 1");
                                }

                                emergency = true;
                            } else if (ieType == 74) {
                                if (ieLength != 5) {
                                    DebugLog.debug1(2, "EP: IE OriginatorV12 length mismatch: ", Integer.toString(ieLength));
                                } else {
                                    originatorId = packet.unpack32();
                                    DebugLog.debug1(8, "EP: Got originatorV12: ", originatorId);
                                }
                            } else if (ieType == 33) {
                                DebugLog.debug0(8, "EP: Got Call Timer IE");
                                // 16 = 1 + 2 + 2 + 4 + 2 + 2 + 1 + 1 + 1: the type byte, four
                                // 16-bit timers, the 32-bit supervision timer and three resend
                                // counts.
                                if (ieLength != 16) {
                                    DebugLog.debug1(2, "EP: IE CallTimers length mismatch: ", Integer.toString(ieLength));
                                    return false;
                                }

                                timers = new TimerConfig();
                                timers.resendTimer = packet.unpack16();
                                timers.floorResendTimer = packet.unpack16();
                                timers.supervisionTimer = packet.unpack32();
                                timers.floorTakenPingTimer = packet.unpack16();
                                timers.helloResendTimer = packet.unpack16();
                                timers.maxResends = packet.unpack8();
                                timers.maxHelloResends = packet.unpack8();
                                timers.maxFloorResends = packet.unpack8();
                            } else if (ieType == 34) {
                                DebugLog.debug0(8, "EP: Got Data Desc IE");
                                // 21 = 1 + 1 + 16 + 2 + 1: the type byte, the address type, a
                                // 16-byte address, a 16-bit value and a session byte. 62 adds 9
                                // token bytes and 32 key bytes.
                                if (ieLength != 21 && ieLength != 62) {
                                    DebugLog.debug1(2, "EP: IE Data Desc length mismatch: ", Integer.toString(ieLength));
                                    return false;
                                }

                                dataDesc = new PacketId();
                                dataDesc.type = packet.unpack8();
                                dataDesc.idBytes = packet.unpackData(16);
                                dataDesc.sequence = packet.unpack16();
                                dataDesc.session = packet.unpack8();
                                DebugLog.debug2(8, "EP: Got IPv", dataDesc.type == 0 ? "4" : "6", " server address");
                                // For type 0, which the log calls IPv4, only the first 4 of the 16
                                // address bytes are kept.
                                if (dataDesc.type == 0) {
                                    byte[] ipv4 = new byte[4];
                                    System.arraycopy(dataDesc.idBytes, 0, ipv4, 0, 4);
                                    dataDesc.idBytes = ipv4;
                                }

                                if (ieLength == 62) {
                                    dataDesc.tokenBytes = packet.unpackData(9);
                                    dataDesc.keyBytes = packet.unpackData(32);
                                } else {
                                    dataDesc.tokenBytes = null;
                                    dataDesc.keyBytes = null;
                                }
                            } else {
                                DebugLog.debug3(2, "EP: Unknown IE TRYING: ", Integer.toString(ieType), ":", Integer.toString(ieLength));
                                packet.loc += ieLength - 1;
                            }
                        }

                        // Without a data descriptor the listener is not called, yet true is still
                        // returned, so the message counts as handled.
                        if (dataDesc != null) {
                            this.callListener.onTrying(seq, sessionUid, dataDesc, timers, emergency, originatorId);
                        }

                        return true;
                    }
                    break;
                }
                case 21: {
                    // The list id is read before the signature check, so verification starts after
                    // it.
                    int listId = packet.unpack16();
                    if (!this.encrypted || connection.verifySignature(packet)) {
                        this.listListener.onListComplete(seq, listId);
                        return true;
                    }
                    break;
                }
                case 40: {
                    // Challenge messages are only honoured before encryption is enabled;
                    // afterwards they are dropped.
                    if (this.encrypted) {
                        DebugLog.debug0(2, "EP: Drop invalid Challenge message");
                        break;
                    }

                    int challengeUid = packet.unpack16();
                    if (this.uid == 65535 || this.uid == challengeUid) {
                        // Exactly 24 challenge bytes are read. A shorter packet raises the caught
                        // exception and returns false.
                        byte[] challenge = packet.unpackData(24);
                        this.authListener.onAuthChallenge(seq, challengeUid, challenge);
                        return true;
                    }

                    DebugLog.debug3(2, "EP: uid mismatch: ", Integer.toString(this.uid), " != ", Integer.toString(challengeUid));
                    break;
                }
                case 42: {
                    // The config string is read before the signature check. Unlike the other
                    // branches it uses the presence listener and passes the connection along.
                    String config = packet.unpackString("iso-latin-1");
                    if (!this.encrypted || connection.verifySignature(packet)) {
                        this.presenceListener.onConfigUpdate(connection, seq, config);
                        return true;
                    }
                    break;
                }
                case 57: {
                    // At debug level 32 the whole packet is dumped before parsing.
                    DebugLog.debug0(32, DebugLog.hexDump(packet.data, 0, packet.len).toString());
                    // Group presence ack layout: a 16-bit request id, a count byte, 4-bit states,
                    // one bit per group, then IEs.
                    int requestId = packet.unpack16();
                    int groupCount = packet.unpack8();
                    // groupCount comes from a single byte, so at most 255 states are read.
                    int[] states = new int[groupCount];
                    // group states are packed as 4-bit values
                    int current = groupCount > 0 && packet.room() ? packet.unpack8() : 0;
                    // States are taken low nibble first. Example: the byte 0x52 yields state 2,
                    // then state 5.
                    int nibbleShift = 4;

                    for (int index = 0; index < groupCount; index++) {
                        states[index] = current >> 4 - nibbleShift & 0xf;
                        if (nibbleShift == 0) {
                            if (index + 1 < groupCount && packet.room()) {
                                current = packet.unpack8();
                            }

                            nibbleShift = 4;
                        } else {
                            nibbleShift -= 4;
                        }
                    }

                    // skip the following one-bit-per-group field
                    int bitIndex;
                    // With an even count the last state byte is full, so the bit field starts in a
                    // new byte. With an odd count it begins in the spare high nibble, which is why
                    // bitIndex starts at 3.
                    if (nibbleShift == 4 && packet.room()) {
                        packet.unpack8();
                        bitIndex = 7;
                    } else {
                        bitIndex = 3;
                    }

                    // The bits are read past and never stored. Example: 3 groups use two state
                    // bytes and the three bits fit in the spare nibble, so no byte is read here.
                    for (int index = 0; index < groupCount; index++) {
                        if (bitIndex == 0) {
                            if (index + 1 < groupCount && packet.room()) {
                                packet.unpack8();
                            }

                            bitIndex = 7;
                        } else {
                            bitIndex--;
                        }
                    }

                    // The signature check comes after the fixed fields have been consumed, so the
                    // read position is at the IEs.
                    if (!this.encrypted || connection.verifySignature(packet)) {
                        int firstListVersion = -1;
                        int otherListVersion = -1;

                        while (packet.room()) {
                            int ieLength = packet.unpack8();
                            if (ieLength == 0) {
                                DebugLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msgId));
                                return false;
                            }

                            int ieType = packet.unpack8();
                            if (ieType == 12) {
                                packet.loc += ieLength - 1;
                            } else if (ieType == 52) {
                                if (ieLength != 8) {
                                    DebugLog.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(ieLength), " != 8");
                                }

                                int listType = packet.unpack8();
                                // The 32-bit list id is skipped. Only list type 1 fills
                                // firstListVersion; every other type overwrites otherListVersion,
                                // so the last one seen wins.
                                packet.unpack32();
                                if (listType == 1) {
                                    firstListVersion = packet.unpack16();
                                } else {
                                    otherListVersion = packet.unpack16();
                                }
                            } else {
                                DebugLog.debug3(2, "EP: Unknown IE in GroupPresenceAckV9: ", Integer.toString(ieType), ":", Integer.toString(ieLength));
                                packet.loc += ieLength - 1;
                            }
                        }

                        // If no ListVersion IE was present, both versions are -1.
                        this.presenceListener.onGroupPresenceAck(seq, requestId, groupCount, states, firstListVersion, otherListVersion);
                        return true;
                    }
                    break;
                }
                case 10: {
                    int sessionUid = packet.unpack16();
                    // The reason byte is read before the signature check, so verification starts
                    // after it.
                    int reason = packet.unpack8();
                    if (!this.encrypted || connection.verifySignature(packet)) {
                        this.callListener.onCancel(connection, seq, sessionUid, reason);
                        return true;
                    }
                    break;
                }
                // CancelAck carries only the 16-bit session uid before the signature.
                case 11: {
                    int sessionUid = packet.unpack16();
                    if (!this.encrypted || connection.verifySignature(packet)) {
                        this.callListener.onCancelAck(seq, sessionUid);
                        return true;
                    }
                    break;
                }
                // Ping and ping ack are dispatched without any signature check, even while
                // encrypted.
                case 44:
                    this.presenceListener.onPing(connection, seq);
                    return true;
                case 45:
                    this.presenceListener.onPingAck(connection, seq);
                    return true;
                // onIdleUpdate runs before the optional IEs are processed, so the listener sees
                // the update first and the IE callbacks after it.
                case 49:
                    if (this.encrypted && !connection.verifySignature(packet)) {
                        break;
                    }

                    this.presenceListener.onIdleUpdate(connection, seq);
                    this.processOptionalIes(packet, connection, this.presenceListener);
                    return true;
                // As with the idle update, the ack callback runs before the optional IE callbacks.
                case 50:
                    if (this.encrypted && !connection.verifySignature(packet)) {
                        break;
                    }

                    this.presenceListener.onIdleUpdateAck(seq);
                    this.processOptionalIes(packet, connection, this.presenceListener);
                    return true;
                case 51: {
                    // InviteEx layout: the 16-bit session uid, then IEs. The signature is checked
                    // with the read position after the uid.
                    int sessionUid = packet.unpack16();
                    if (this.encrypted && !connection.verifySignature(packet)) {
                        break;
                    }

                    // These defaults are what the listener gets for any IE that is absent: -1 ids,
                    // null originator and members, and displayMissed true.
                    boolean isAdhoc = false;
                    boolean isGroupCall = false;
                    PacketId dataDesc = null;
                    boolean expired = false;
                    boolean reInvite = false;
                    int messageType = 0;
                    TimerConfig timers = null;
                    int originatorId = -1;
                    String originator = null;
                    int listVersion = -1;
                    int memberCount = 0;
                    int[] members = null;
                    boolean override = false;
                    boolean emergency = false;
                    boolean displayMissed = true;
                    int groupId = -1;

                    // In the inner switch, both break and continue go on to the next IE; only
                    // break messages abandons the whole invite.
                    while (packet.room()) {
                        int ieLength = packet.unpack8();
                        if (ieLength == 0) {
                            DebugLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msgId));
                            // A zero IE length would never advance the read position, so the whole
                            // message is dropped to avoid looping forever.
                            break messages;
                        }

                        int ieType = packet.unpack8();
                        switch (ieType) {
                            case 6: {
                                DebugLog.debug0(8, "EP: Got AdhocCall IE");
                                if (ieLength < 5) {
                                    DebugLog.debug1(2, "EP: IE Adhoc Call invalid length: ", Integer.toString(ieLength));
                                    break messages;
                                }

                                // ieLength now excludes the type byte. After the member count byte
                                // is read, remaining is the byte count of the packed member field.
                                ieLength--;
                                // After the type byte is removed, ieLength counts the member count
                                // byte plus the packed members.
                                memberCount = packet.unpack8();
                                int remaining = ieLength - 1;
                                // Members are packed as 10-bit values rounded up to whole bytes.
                                // For example, 3 members take 30 bits, so 4 bytes are expected.
                                if (remaining != (memberCount * 10 + 7) / 8) {
                                    DebugLog.debug3(2, "EP: IE Adhoc Call invalid: ", Integer.toString(remaining), ": ", Integer.toString(memberCount));
                                    break messages;
                                }

                                // Together with the ieLength < 5 check, this accepts only two or
                                // more members. One member needs 2 bytes, which means an IE length
                                // of 4. Example: 3 members need 4 bytes, an IE length of 6.
                                members = new int[memberCount];
                                DebugLog.debug2(8, "EP: Got ", Integer.toString(memberCount), " entries");
                                // members are packed as consecutive 10-bit values
                                int current = packet.unpack8();
                                // current and next form a sliding 16-bit window. Each member is
                                // built from the tail of current and the head of next.
                                int next = packet.unpack8();
                                remaining -= 2;
                                // bitOffset counts the bits of current already used. It goes 0, 2,
                                // 4, 6, so the masks below cover 8, 6, 4 and 2 bits of current.
                                int bitOffset = 0;
                                // At offset 0, 1020 (0x3FC) keeps the 8 bits of current shifted
                                // left by 2, and 3 keeps the top 2 bits of next.
                                int highMask = 1020;
                                int lowMask = 3;
                                for (int index = 0; index < memberCount; index++) {
                                    int shift = bitOffset + 2;
                                    // Example at offset 2: the mask 0x3F0 keeps the 6 unused bits
                                    // of current as the member's high bits, and the mask 15 takes
                                    // the top 4 bits of next.
                                    members[index] = current << shift & highMask | next >> 6 - bitOffset & lowMask;
                                    // After the fourth member both bytes are used up, so two fresh
                                    // bytes are loaded. Every 4 members consume exactly 5 bytes.
                                    if (bitOffset == 6) {
                                        if (packet.room() && remaining > 0) {
                                            current = packet.unpack8();
                                            remaining--;
                                        }

                                        if (packet.room() && remaining > 0) {
                                            next = packet.unpack8();
                                            remaining--;
                                        }

                                        bitOffset = 0;
                                    } else {
                                        int following;
                                        if (packet.room() && remaining > 0) {
                                            following = packet.unpack8();
                                            remaining--;
                                        } else {
                                            following = next;
                                        }

                                        // Otherwise the window slides by one byte. When the packed
                                        // data runs out, next is kept, which only affects members
                                        // past the declared count.
                                        current = next;
                                        bitOffset = shift;
                                        next = following;
                                    }

                                    // Mask steps: 1020, 1008 (0x3F0), 960 (0x3C0), 768 (0x300),
                                    // then back to 1020 when bitOffset returns to 0.
                                    if (bitOffset > 0) {
                                        highMask = highMask << 2 & highMask;
                                    } else {
                                        highMask = 1020;
                                    }

                                    // lowMask grows 3, 15, 63, 255 as more of next belongs to the
                                    // current member.
                                    if (bitOffset > 0) {
                                        lowMask = lowMask * 4 + 3;
                                    } else {
                                        lowMask = 3;
                                    }
                                }

                                // The adhoc flag is set only after every member was decoded. An
                                // invalid member IE ends the message before this point.
                                isAdhoc = true;
                                continue;
                            }
                            // Signature IE, skipped.
                            case 12:
                                packet.loc += ieLength - 1;
                                break;
                            // The message type IE is length 2: the type byte and one value, as
                            // written by the group status and data session builders.
                            case 38:
                                DebugLog.debug0(8, "EP: Got Call MessageType IE");
                                if (ieLength != 2) {
                                    DebugLog.debug1(2, "EP: IE Call MessageType length mismatch: ", Integer.toString(ieLength));
                                    break messages;
                                }

                                messageType = packet.unpack8();
                                break;
                            // Only the version is kept; the list type and the 32-bit id are read
                            // and dropped. A length mismatch is logged but parsing goes on with
                            // these fixed reads.
                            case 52:
                                if (ieLength != 8) {
                                    DebugLog.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(ieLength), " != 8");
                                }

                                packet.unpack8();
                                packet.unpack32();
                                listVersion = packet.unpack16();
                                break;
                            case 54:
                                DebugLog.debug0(8, "EP: Got GroupCallV11 IE");
                                if (ieLength != 7) {
                                    DebugLog.debug2(2, "EP: IE GroupCallV11 length mistmatch: ", Integer.toString(ieLength), " != 7");
                                    break messages;
                                }

                                // The 32-bit group id is followed by two flag bytes. Only 1 means
                                // display-missed, and any non-zero value means override.
                                groupId = packet.unpack32();
                                if (packet.unpack8() == 1) {
                                    displayMissed = true;
                                } else {
                                    displayMissed = false;
                                }

                                // override becomes true for any non-zero second flag byte.
                                if (packet.unpack8() != 0) {
                                    override = true;
                                } else {
                                    override = false;
                                }

                                DebugLog.debug3(8, "EP: displayMissed=", displayMissed, ", override=", override ? "true" : "false");
                                isGroupCall = true;
                                break;
                            case 66:
                                // A 1 to 16 character name, read without an explicit charset,
                                // unlike the Latin-1 list rows.
                                if (ieLength >= 2 && ieLength <= 17) {
                                    originator = packet.unpackFixedString(ieLength - 1);
                                    DebugLog.debug1(8, "EP: Got originator: ", originator);
                                    continue;
                                }

                                DebugLog.debug1(2, "EP: IE Originator length mismatch: ", Integer.toString(ieLength));
                                break;
                            // The 32-bit originator id is read only when the IE length is 5.
                            case 74:
                                if (ieLength != 5) {
                                    DebugLog.debug1(2, "EP: IE OriginatorV12 length mismatch: ", Integer.toString(ieLength));
                                    continue;
                                }

                                originatorId = packet.unpack32();
                                DebugLog.debug1(8, "EP: Got originatorV12: ", originatorId);
                                break;
                            case 8: {
                                // For a big IE the 16-bit length counts the type byte that
                                // follows. That is why a skip after reading the type advances by
                                // bigLength - 1.
                                int bigLength = packet.unpack16();
                                if (bigLength == 0) {
                                    DebugLog.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(msgId));
                                    break messages;
                                }

                                int bigType = packet.unpack8();
                                if (bigType != 10) {
                                    DebugLog.debug3(2, "EP: Unknown BigIE: ", Integer.toString(bigType), ":", Integer.toString(bigLength));
                                    packet.loc += bigLength - 1;
                                    continue;
                                }

                                DebugLog.debug0(8, "EP: Got ListRowBundle IE");
                                // The 32-bit field ahead of the row count is read and ignored
                                // here. It is not used for decryption in this path.
                                packet.unpack32();
                                // The count is a single byte, so one bundle holds at most 255
                                // rows.
                                int rowCount = packet.unpack8();
                                ListListener.ListEntry[] rows = new ListListener.ListEntry[rowCount];
                                for (int index = 0; index < rowCount; index++) {
                                    rows[index] = new ListListener.ListEntry();
                                    // Each row starts with a kind byte that sets its id width and
                                    // whether a timestamp comes before the name.
                                    int rowKind = packet.unpack8();
                                    // Row kinds 0 and 39 carry an 8-bit or 16-bit id plus a
                                    // Latin-1 name, and kind 70 adds a timestamp. Any other kind
                                    // aborts the message, because the row length would be unknown.
                                    if (rowKind != 0 && rowKind != 39) {
                                        if (rowKind != 70) {
                                            DebugLog.debug1(2, "EP: Unkown row type in adhoc list sync: ", Integer.toString(rowKind));
                                            break messages;
                                        }

                                        // Kind 70 rows always carry a 16-bit id and a 32-bit
                                        // timestamp. Their name is read without the Latin-1
                                        // charset used for kinds 0 and 39.
                                        rows[index].rowType = 0;
                                        rows[index].rowId = packet.unpack16();
                                        rows[index].rowFlags = packet.unpack16();
                                        rows[index].rowTimestamp = packet.unpack32();
                                        int nameLength = packet.unpack8();
                                        rows[index].rowName = packet.unpackFixedString(nameLength);
                                    } else {
                                        rows[index].rowType = 0;
                                        if (rowKind == 39) {
                                            rows[index].rowId = packet.unpack16();
                                        } else {
                                            rows[index].rowId = packet.unpack8();
                                        }

                                        rows[index].rowFlags = packet.unpack16();
                                        int nameLength = packet.unpack8();
                                        rows[index].rowName = packet.unpackFixedString(nameLength, "iso-latin-1");
                                    }
                                }

                                // Rows are delivered as soon as the bundle is parsed, before the
                                // rest of the invite. A later fatal IE can still drop the invite
                                // after the rows were reported.
                                this.listListener.onAdhocListRows(rows);
                                continue;
                            }
                            case 9: {
                                DebugLog.debug0(8, "EP: Got TTL IE");
                                if (ieLength != 3) {
                                    DebugLog.debug1(2, "EP: IE TTL length mismatch: ", Integer.toString(ieLength));
                                    break messages;
                                }

                                // expiry is a 16-bit seconds value, so it is compared with the
                                // current seconds cut to 16 bits.
                                int expiry = packet.unpack16();
                                int now = (int) (this.clock.currentTime() / 1000L) & 0xffff;
                                // 16-bit seconds wrap around, so values near both ends are compared across the wrap
                                if ((expiry < 8192 && now > 57344 || expiry >= now) && (expiry <= 57344 || now >= 8192)) {
                                    // Still valid, for example, with expiry 5000 and now 4000, or
                                    // with expiry 100 and now 60000, since the expiry lies just
                                    // past the wrap.
                                    continue;
                                }

                                // Expired, for example, with expiry 3000 and now 4000, or with
                                // expiry 60000 and now 100, since the expiry lies just before the
                                // wrap.
                                DebugLog.debug3(2, "EP: InviteEx Expired: ", Integer.toString(expiry), " < ", Integer.toString(now));
                                // An expired invite is not dropped: the flag travels to the
                                // listener, which decides what to do.
                                expired = true;
                                break;
                            }
                            // Same 16-byte timer layout as in the trying message.
                            case 33:
                                DebugLog.debug0(8, "EP: Got Call Timer IE");
                                if (ieLength != 16) {
                                    DebugLog.debug1(2, "EP: IE CallTimers length mismatch: ", Integer.toString(ieLength));
                                    break messages;
                                }

                                timers = new TimerConfig();
                                timers.resendTimer = packet.unpack16();
                                timers.floorResendTimer = packet.unpack16();
                                timers.supervisionTimer = packet.unpack32();
                                timers.floorTakenPingTimer = packet.unpack16();
                                timers.helloResendTimer = packet.unpack16();
                                timers.maxResends = packet.unpack8();
                                timers.maxHelloResends = packet.unpack8();
                                timers.maxFloorResends = packet.unpack8();
                                break;
                            // Same descriptor parsing as in the trying message, including the cut
                            // to 4 bytes for type 0.
                            case 34:
                                DebugLog.debug0(8, "EP: Got Data Desc IE");
                                if (ieLength != 21 && ieLength != 62) {
                                    DebugLog.debug1(2, "EP: IE Data Desc length mismatch: ", Integer.toString(ieLength));
                                    break messages;
                                }

                                dataDesc = new PacketId();
                                dataDesc.type = packet.unpack8();
                                dataDesc.idBytes = packet.unpackData(16);
                                dataDesc.sequence = packet.unpack16();
                                dataDesc.session = packet.unpack8();
                                DebugLog.debug2(8, "EP: Got IPv", dataDesc.type == 0 ? "4" : "6", " server address");
                                if (dataDesc.type == 0) {
                                    byte[] ipv4 = new byte[4];
                                    System.arraycopy(dataDesc.idBytes, 0, ipv4, 0, 4);
                                    dataDesc.idBytes = ipv4;
                                }

                                if (ieLength == 62) {
                                    dataDesc.tokenBytes = packet.unpackData(9);
                                    dataDesc.keyBytes = packet.unpackData(32);
                                } else {
                                    dataDesc.tokenBytes = null;
                                    dataDesc.keyBytes = null;
                                }
                                break;
                            // A length mismatch is logged but the flag is still set.
                            case 61:
                                if (ieLength != 1) {
                                    DebugLog.debug2(2, "EP: IE EmergencyCall length mismatch: ", Integer.toString(ieLength), " != 1");
                                }

                                emergency = true;
                                break;
                            case 62:
                                if (ieLength != 1) {
                                    DebugLog.debug2(2, "EP: IE ReInvite length mismatch: ", Integer.toString(ieLength), " != 1");
                                }

                                reInvite = true;
                                // A re-invite never shows as a missed call, even if a later group
                                // IE sets displayMissed again. IE order therefore matters here.
                                displayMissed = false;
                                break;
                            // Unknown IEs are logged along with a hex dump of the whole packet,
                            // then skipped.
                            default:
                                DebugLog.debug3(2, "EP: Unknown IE INVITE_EX: ", Integer.toString(ieType), ":", Integer.toString(ieLength));
                                DebugLog.debug1(2, "EP: ", DebugLog.hexDump(packet.data, 0, packet.len));
                                packet.loc += ieLength - 1;
                                break;
                        }
                    }

                    // Invites without a data descriptor, or without an adhoc or group IE, are
                    // consumed silently and still return true. When both IEs are present, adhoc
                    // takes precedence.
                    if (dataDesc != null && (isAdhoc || isGroupCall)) {
                        if (isAdhoc) {
                            this.callListener.onAdhocInvite(seq, sessionUid, expired, reInvite, messageType, dataDesc, timers, originatorId, originator, listVersion, memberCount, members);
                            return true;
                        }

                        // Group invites also report override, emergency and displayMissed; adhoc
                        // invites get the member list and list version.
                        if (isGroupCall) {
                            this.callListener.onGroupInvite(seq, sessionUid, expired, override, reInvite, emergency, displayMissed, dataDesc, timers, originatorId, originator, groupId);
                        }
                    }

                    return true;
                }
                // ListRowBundleEx is expected to hold one big IE of type 10. Its 16-bit length
                // counts the type byte and the 4-byte counter. The rows that follow are therefore
                // bigLength - 5 bytes and are decrypted in place when encrypted. A wrong IE type
                // is logged and returns true, so the message counts as consumed.
                case 52: {
                    if (this.encrypted && !connection.verifySignature(packet)) {
                        break;
                    }

                    // The outer IE length byte is read and ignored, because the big IE's own
                    // 16-bit length governs what follows.
                    packet.unpack8();
                    if (packet.unpack8() != 8) {
                        DebugLog.debug0(2, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    int bigLength = packet.unpack16();
                    if (bigLength == 0) {
                        DebugLog.debug1(2, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(msgId));
                        break;
                    }

                    if (packet.unpack8() != 10) {
                        DebugLog.debug0(2, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    // The counter is read in clear, ahead of the rows, and is passed to the cipher
                    // to decrypt them.
                    int counter = packet.unpack32();
                    // Example: with bigLength 37, the 32 bytes after the counter are decrypted in
                    // place, including the row count byte.
                    if (this.encrypted) {
                        if (!this.idleCrypto.decryptIdleMessage(packet, packet.loc, bigLength - 5, counter)) {
                            DebugLog.debug0(2, "EP: Failed to decrypt ListRowBundle IE");
                            return true;
                        }
                    }

                    // Rows are read from the decrypted bytes, so the decryption has to finish
                    // first.
                    int rowCount = packet.unpack8();
                    ListListener.ListEntry[] rows = new ListListener.ListEntry[rowCount];

                    for (int index = 0; index < rowCount; index++) {
                        rows[index] = new ListListener.ListEntry();
                        int rowKind = packet.unpack8();
                        if (rowKind == 0 || rowKind == 39) {
                            rows[index].rowType = 0;
                            if (rowKind == 39) {
                                rows[index].rowId = packet.unpack16();
                            } else {
                                rows[index].rowId = packet.unpack8();
                            }

                            rows[index].rowFlags = packet.unpack16();
                            int nameLength = packet.unpack8();
                            rows[index].rowName = packet.unpackFixedString(nameLength, "iso-latin-1");
                        } else if (rowKind == 70) {
                            rows[index].rowType = 0;
                            rows[index].rowId = packet.unpack16();
                            rows[index].rowFlags = packet.unpack16();
                            rows[index].rowTimestamp = packet.unpack32();
                            int nameLength = packet.unpack8();
                            rows[index].rowName = packet.unpackFixedString(nameLength);
                        } else if (rowKind == 1 || rowKind == 40) {
                            // Kinds 1 and 40 give id-only rows of type 1: no name, flags only.
                            // Unknown kinds leave a default entry and read nothing more, which
                            // shifts later rows.
                            rows[index].rowType = 1;
                            if (rowKind == 40) {
                                rows[index].rowId = packet.unpack16();
                            } else {
                                rows[index].rowId = packet.unpack8();
                            }

                            rows[index].rowFlags = packet.unpack16();
                        }
                    }

                    // Rows go to onListRowBundle with the sequence, unlike the adhoc rows found
                    // inside invites.
                    this.listListener.onListRowBundle(seq, rows);
                    return true;
                }
                case 53: {
                    // A 16-bit uid is accepted when it matches or when no uid is assigned yet.
                    int authUid = packet.unpack16();
                    if (this.uid != 65535 && this.uid != authUid) {
                        DebugLog.debug3(2, "EP: uid mismatch: ", Integer.toString(this.uid), " != ", Integer.toString(authUid));
                        break;
                    }

                    // Exactly one IE is expected, read directly rather than through a loop.
                    int ieLength = packet.unpack8();
                    int ieType = packet.unpack8();
                    // 49 is the type byte plus a 48-byte challenge.
                    if (ieLength == 49 && ieType == 14) {
                        byte[] challenge = packet.unpackData(48);
                        this.authListener.onAuthenticate(seq, authUid, challenge);
                        return true;
                    }

                    DebugLog.debug3(2, "EP: Incorrect IE in Authenticate: ", Integer.toString(ieLength), ": ", Integer.toString(ieType));
                    break;
                }
                case 54: {
                    // The key agreement accepts the same uid as the authenticate message, but a
                    // mismatch returns false here.
                    int agreementUid = packet.unpack16();
                    // Unlike most branches, a uid mismatch here returns false straight away,
                    // without the normal break.
                    if (this.uid != 65535 && this.uid != agreementUid) {
                        DebugLog.debug3(2, "EP: uid mismatch: ", Integer.toString(this.uid), " != ", Integer.toString(agreementUid));
                        return false;
                    }

                    byte[] publicKey = null;
                    byte[] firstPart = null;
                    byte[] secondPart = null;

                    // IEs may come in any order. A challenge response (type 15) is reported as
                    // soon as it is read, whether or not the public key IE follows.
                    while (packet.room()) {
                        int ieLength = packet.unpack8();
                        if (ieLength == 0) {
                            DebugLog.debug1(2, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msgId));
                            return false;
                        }

                        int ieType = packet.unpack8();
                        switch (ieType) {
                            case 15: {
                                // 97 is the type byte plus two 48-byte parts.
                                if (ieLength != 97) {
                                    DebugLog.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(ieLength));
                                    return false;
                                }

                                byte[] responseFirst = packet.unpackData(48);
                                byte[] responseSecond = packet.unpackData(48);
                                this.authListener.onChallengeResponse(responseFirst, responseSecond);
                                continue;
                            }
                            case 16: {
                                // The 12-byte nonce goes straight to idleCrypto with no length
                                // check, so idleCrypto must not be null when a key agreement
                                // carries this IE.
                                byte[] nonce = packet.unpackData(12);
                                this.idleCrypto.setIdleNonce(nonce);
                                continue;
                            }
                            case 17:
                                // 194 is the type byte plus a 97-byte public key and two 48-byte
                                // parts. createKeyAgreement writes the same layout.
                                if (ieLength != 194) {
                                    DebugLog.debug1(2, "EP: EphemeralPublicKey IE length mismatch: ", Integer.toString(ieLength));
                                    return false;
                                }

                                publicKey = packet.unpackData(97);
                                firstPart = packet.unpackData(48);
                                secondPart = packet.unpackData(48);
                                continue;
                            default:
                                DebugLog.debug3(2, "EP: Unknown IE KEY_AGREE: ", Integer.toString(ieType), ":", Integer.toString(ieLength));
                                packet.loc += ieLength - 1;
                                continue;
                        }
                    }

                    // The agreement is only reported once all three parts arrive in an IE of type
                    // 17.
                    if (publicKey != null && firstPart != null && secondPart != null) {
                        // Receiving this message does not turn encryption on; only
                        // createKeyAgreement sets encrypted.
                        this.authListener.onKeyAgreement(seq, agreementUid, publicKey, firstPart, secondPart);
                        return true;
                    }

                    DebugLog.debug0(2, "EP: Invalid key agreement msg");
                    break;
                }
                // Ids with no case return false, including the ids this class only sends; finally
                // still frees the packet.
                default:
                    return false;
            }
        } catch (IndexOutOfBoundsException e) {
            // The log covers the whole packet, not just the unread part, so the bad bytes can be
            // found in context.
            DebugLog.debug3(2, "EP: Got bad packet(", Integer.toString(packet.len), "): ", DebugLog.hexDump(packet.data, 0, packet.len));
            DebugLog.exception(e);
            return false;
        } finally {
            // Every path out of processMessage frees the packet here, including early returns and
            // parse exceptions. Callers must not touch the packet after this call, and no branch
            // may free it a second time.
            this.transport.freePacket(packet);
        }

        // Reached by every break above: a uid mismatch, a failed signature or a rejected IE all
        // end up as false.
        return false;
    }

    /**
     * Walks the remaining IEs and dispatches them to the given listener, to the presence listener
     * or to the auth listener. Returns false on a zero length or a bad ChallengeResponse length,
     * leaving the rest unread; callers ignore the result. The ProtocolVersion IE changes
     * serverVersion, and with it the layout of all later location and register IEs.
     */
    private boolean processOptionalIes(Packet packet, SignalingConnection connection, EpttProtocol.BaseListener listener) {
        // Reads from the current position to the end of the packet, so the caller must have
        // consumed all fixed fields first.
        DebugLog.debug0(8, "EP: Process OptionalIes");

        while (packet.room()) {
            int ieLength = packet.unpack8();
            if (ieLength == 0) {
                DebugLog.debug0(2, "EP: Invalid IE length 0");
                return false;
            }

            int ieType;
            if (packet.room()) {
                ieType = packet.unpack8();
            } else {
                // A length byte at the very end of the packet, with no type byte after it, lands
                // in the default case as type -1.
                ieType = -1;
            }

            // Only types 2 and 3 go to the listener passed in. The other IEs go to the presence or
            // auth listener whatever was passed, so both must be set.
            switch (ieType) {
                case 2:
                    if (ieLength != 3) {
                        DebugLog.debug2(2, "EP: IE Software Upgrade length mistmatch: ", Integer.toString(ieLength), " != 3");
                    }

                    // The software upgrade IE carries one 16-bit version, read even if the length
                    // is wrong.
                    listener.onSoftwareUpgrade(packet.unpack16());
                    break;
                case 3:
                    if (ieLength != 1) {
                        DebugLog.debug2(2, "EP: IE Session Reset length mistmatch: ", Integer.toString(ieLength), " != 1");
                    }

                    // The session reset IE has no payload, so nothing is read.
                    listener.onSessionReset();
                    break;
                // The big IE's 16-bit length counts the type byte that follows. Unknown big types
                // are skipped by bigLength - 1.
                case 8: {
                    int bigLength = packet.unpack16();
                    if (bigLength == 0) {
                        DebugLog.debug0(2, "EP: Invalid big IE length 0.");
                    }

                    // A zero big length is only logged; parsing goes on with the type byte.
                    int bigType = packet.unpack8();
                    if (bigType != 53) {
                        DebugLog.debug3(2, "EP: Unknown BigIE: ", Integer.toString(bigType), ":", Integer.toString(bigLength));
                        packet.loc += bigLength - 1;
                        break;
                    }

                    DebugLog.debug0(8, "EP: Presence Contacts V11");
                    // Contacts are read by count, not bounded by bigLength.
                    this.processContacts(packet);
                    break;
                }
                // The short form of the contact IE starts directly with the 16-bit count.
                case 27:
                    this.processContacts(packet);
                    break;
                // The IE is skipped by its length without being parsed.
                case 31:
                    DebugLog.debug0(2, "EP: LocationTrackingConfig IE no longer supported");
                    if (ieLength > 0) {
                        packet.loc += ieLength - 1;
                    }
                    break;
                case 35: {
                    // The 16-bit count allows up to 65535 groups, with no cap, unlike contacts.
                    int groupCount = packet.unpack16();
                    int[] states = new int[groupCount];
                    DebugLog.debug2(8, "EP: Unpack ", Integer.toString(groupCount), " groups");
                    // one bit per group
                    int current = groupCount > 0 && packet.room() ? packet.unpack8() : 0;
                    // Bits are taken least significant first. Example: the byte 0x05 with three
                    // groups gives states 1, 0, 1.
                    int bitIndex = 7;
                    for (int index = 0; index < groupCount; index++) {
                        states[index] = current >> 7 - bitIndex & 1;
                        if (bitIndex == 0) {
                            if (index + 1 < groupCount && packet.room()) {
                                current = packet.unpack8();
                            }

                            bitIndex = 7;
                        } else {
                            bitIndex--;
                        }
                    }

                    // Group states always go to the presence listener, even while a register ack
                    // is being processed.
                    this.presenceListener.onGroupStates(groupCount, states);
                    break;
                }
                // This IE has no payload; only the callback fires.
                case 46:
                    if (ieLength != 1) {
                        DebugLog.debug2(2, "EP: IE SentMessageStateNotify length mismatch: ", Integer.toString(ieLength), " != 1");
                    }

                    this.presenceListener.onSentMessageStateNotify();
                    break;
                case 55: {
                    if (ieLength != 3) {
                        DebugLog.debug2(2, "EP: IE RedundancyStatus length mismatch: ", Integer.toString(ieLength), " != 3");
                    }

                    // The same two bytes as the register-ack pre-scan: a type byte and a primary
                    // flag where 1 means primary.
                    int redundancyType = packet.unpack8();
                    boolean isPrimary = packet.unpack8() == 1;
                    DebugLog.debug3(8, "EP: Got RedundancyStatus type=", redundancyType, ", isPrimary=", isPrimary);
                    // Redundancy status is only delivered when processing for a presence listener.
                    // During a register ack it was already taken from the pre-scan.
                    if (listener instanceof EpttProtocol.PresenceListener) {
                        ((EpttProtocol.PresenceListener) listener).onRedundancyStatus(redundancyType, isPrimary, connection);
                    }
                    break;
                }
                // The type-57 IE is skipped unread.
                case 57:
                    packet.loc += ieLength - 1;
                    break;
                case 63: {
                    if (ieLength < 3) {
                        DebugLog.debug2(2, "EP: IE RequestToTalk length mismatch: ", Integer.toString(ieLength), " < 3");
                    }

                    // The first payload byte is an availability flag, and 1 means available.
                    boolean available = packet.unpack8() == 1;
                    // The name length is ieLength minus the type and flag bytes; for example, a
                    // length of 7 gives a 5-character name.
                    String name = packet.unpackFixedString(ieLength - 2);
                    // Goes to the presence listener only.
                    this.presenceListener.onRequestToTalk(available, name);
                    break;
                }
                // The same 97-byte check as in the key agreement message. A wrong length stops all
                // further IE processing.
                case 15: {
                    if (ieLength != 97) {
                        DebugLog.debug1(2, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(ieLength));
                        return false;
                    }

                    byte[] responseFirst = packet.unpackData(48);
                    byte[] responseSecond = packet.unpackData(48);
                    // The two 48-byte parts go to the auth listener even when the IEs belong to an
                    // idle update.
                    this.authListener.onChallengeResponse(responseFirst, responseSecond);
                    break;
                }
                // Unlike the key agreement message, a nonce here is skipped and idleCrypto is not
                // updated.
                case 16:
                    DebugLog.debug0(8, "EP: Found nonce. Ignoring");
                    packet.loc += ieLength - 1;
                    break;
                // Example: ieLength 8 gives version byte plus 6 sub-protocols; ieLength 2 gives
                // the version alone.
                case 51: {
                    if (ieLength < 2) {
                        DebugLog.debug2(2, "EP: IE ProtocolVersion length mismatch: ", Integer.toString(ieLength), " != 2");
                    }

                    // serverVersion changes at once, so the next register or location built uses
                    // the layout for the new version.
                    this.serverVersion = packet.unpack8();
                    DebugLog.debug1(4, "EP: Server Protocol Version ", this.serverVersion);
                    // The auth listener is told of the version even when the IE arrives with an
                    // idle update.
                    this.authListener.onServerProtocolVersion(this.serverVersion);
                    // Sub-protocol versions follow the main version byte. Only the first 6 are
                    // stored, matching the size of subProtocols; any further ones are left in the
                    // packet and read as if they were the next IE.
                    int subCount = ieLength - 2;
                    if (subCount > 6) {
                        DebugLog.debug3(2, "EP: Server sent more sub protocols than we support: ", subCount, ">", 6);
                        subCount = 6;
                    }

                    // Entries past subCount keep their earlier values, so a short IE updates only
                    // the leading slots.
                    for (int index = 0; index < subCount; index++) {
                        this.subProtocols[index] = packet.unpack8();
                        DebugLog.debug3(4, "EP: Server SubProtocol ", index, ", Version ", this.subProtocols[index]);
                        this.authListener.onServerSubProtocol(index, this.subProtocols[index]);
                    }
                    break;
                }
                // Reports the list type, the 32-bit list id and the 16-bit version, the same
                // layout the builders write in type-52 IEs.
                case 52: {
                    if (ieLength != 8) {
                        DebugLog.debug2(2, "EP: IE ListVersion length mismatch: ", Integer.toString(ieLength), " != 8");
                    }

                    int listType = packet.unpack8();
                    int listId = packet.unpack32();
                    int version = packet.unpack16();
                    DebugLog.debug5(8, "EP: Got List ", listType, ":", listId, " Version ", version);
                    // Every ListVersion IE is reported, unlike the group presence ack, which folds
                    // them into two values.
                    this.presenceListener.onListVersion(listType, listId, version);
                    break;
                }
                // The server message string is decoded as Latin-1 and sent to the auth listener.
                case 11: {
                    String message = packet.unpackString("iso-latin-1");
                    this.authListener.onServerMessage(message);
                    break;
                }
                // Signature IEs are skipped here; checking is done by verifySignature before this
                // method runs.
                case 12:
                    DebugLog.debug0(8, "EP: Found HMAC sig. Ignoring");
                    packet.loc += ieLength - 1;
                    break;
                case 13:
                    DebugLog.debug0(8, "EP: Found DSA sig. Ignoring");
                    packet.loc += ieLength - 1;
                    break;
                // The one-byte feature id goes to the auth listener.
                case 21:
                    if (ieLength != 2) {
                        DebugLog.debug2(2, "EP: IE Feature Supported length mistmatch: ", Integer.toString(ieLength), " != 2");
                    }

                    this.authListener.onFeatureSupported(packet.unpack8());
                    break;
                // Two 16-bit counts, total and unopened, read even if the length is wrong.
                case 22: {
                    if (ieLength != 5) {
                        DebugLog.debug2(2, "EP: IE Message Notify length mistmatch: ", Integer.toString(ieLength), " != 5");
                    }

                    int total = packet.unpack16();
                    int unopened = packet.unpack16();
                    DebugLog.debug3(8, "EP: IE Message Notify, total=", total, ", unopened=", unopened);
                    this.presenceListener.onMessageNotify(total, unopened);
                    break;
                }
                // Nothing is read or skipped, so this relies on the IE having no payload.
                case 23:
                    DebugLog.debug0(2, "EP: IE Subscription Timeout obsolete");
                    break;
                // A length byte at the end of the packet arrives here as type -1 and ends the
                // loop.
                default:
                    DebugLog.debug3(2, "EP: Unknown IE: ", Integer.toString(ieType), ":", Integer.toString(ieLength));
                    if (ieLength > 0) {
                        packet.loc += ieLength - 1;
                    }
                    break;
            }
        }

        // Reached when the IEs run out cleanly. Callers ignore the result.
        return true;
    }

    /**
     * Reads a 16-bit count and then contact states packed two per byte, low nibble first, as in
     * the group presence ack. Counts above 895 are capped, and the packed bytes beyond the cap are
     * not consumed.
     */
    private void processContacts(Packet packet) {
        // A 16-bit count, so up to 65535 could be announced before the cap.
        int contactCount = packet.unpack16();
        // Example: a count of 1000 is cut to 895, and the packed bytes for the remaining 105
        // contacts stay in the packet.
        if (contactCount > 895) {
            DebugLog.debug0(1, "EP: numContacts greater than max contacts");
            contactCount = 895;
        }

        // The array is sized to the capped count, and the listener gets the same capped count.
        int[] states = new int[contactCount];
        DebugLog.debug2(8, "EP: Unpack ", Integer.toString(contactCount), " contacts");
        // contact states are packed as 4-bit values
        int current = contactCount > 0 && packet.room() ? packet.unpack8() : 0;
        // Example: three contacts in the bytes 0x21 and 0x03 give states 1, 2, 3, so n contacts
        // use (n + 1) / 2 bytes.
        int nibbleShift = 4;

        for (int index = 0; index < contactCount; index++) {
            // When the packet ends early, current keeps its last byte, so later contacts repeat
            // its nibbles.
            states[index] = current >> 4 - nibbleShift & 15;
            if (nibbleShift == 0) {
                if (index + 1 < contactCount && packet.room()) {
                    current = packet.unpack8();
                }

                nibbleShift = 4;
            } else {
                nibbleShift -= 4;
            }
        }

        // Contact states always go to the presence listener, even during a register ack.
        this.presenceListener.onContacts(contactCount, states);
    }

    /**
     * Receives list completion and the row bundles parsed from list messages and from adhoc
     * invites.
     */
    @Deprecated
    public interface ListListener {

        /**
         * Called with the 16-bit list id after signature checks pass.
         */
        void onListComplete(int seq, int listId);

        /**
         * Rows from a ListRowBundleEx message, already decrypted when encryption is on.
         */
        void onListRowBundle(int seq, EpttProtocol.ListListener.ListEntry[] rows);

        /**
         * Rows taken from a big IE inside an InviteEx. They arrive before the invite callback, if
         * any.
         */
        void onAdhocListRows(EpttProtocol.ListListener.ListEntry[] rows);

        /**
         * One list row. Fields a row kind does not carry keep their defaults: 0, or null for the
         * name.
         */
        final class ListEntry {

            /**
             * 0 for named rows (kinds 0, 39, 70) and 1 for id-only rows (kinds 1, 40).
             */
            public int rowType;

            /**
             * An 8-bit or 16-bit id depending on the row kind, stored as an int either way.
             */
            public int rowId;

            /**
             * 16-bit flags present in every known row kind.
             */
            public int rowFlags;

            /**
             * Null for id-only rows and for rows of unknown kind.
             */
            public String rowName;

            /**
             * Set only for kind-70 rows; 0 otherwise.
             */
            public int rowTimestamp;
        }
    }

    /**
     * Call signalling callbacks. Each runs only after the message passed any required signature
     * check.
     */
    public interface CallListener {

        /**
         * Gets the session uid from a cancel ack.
         */
        void onCancelAck(int seq, int sessionUid);

        /**
         * Called only when a data descriptor IE was present. timers may be null and originatorId
         * -1.
         */
        void onTrying(int seq, int sessionUid, PacketId dataDesc, TimerConfig timers, boolean emergency, int originatorId);

        /**
         * Receives the members decoded from the 10-bit packing, with memberCount entries.
         * listVersion is -1 when no ListVersion IE came.
         */
        void onAdhocInvite(int seq, int sessionUid, boolean expired, boolean reInvite, int messageType, PacketId dataDesc, TimerConfig timers, int originatorId, String originator, int listVersion, int memberCount, int[] members);

        /**
         * groupId comes from the GroupCallV11 IE. displayMissed is forced false when a ReInvite IE
         * came before the group IE.
         */
        void onGroupInvite(int seq, int sessionUid, boolean expired, boolean override, boolean reInvite, boolean emergency, boolean displayMissed, PacketId dataDesc, TimerConfig timers, int originatorId, String originator, int groupId);

        /**
         * The connection is passed so the handler can answer on the same link.
         */
        void onCancel(SignalingConnection connection, int seq, int sessionUid, int reason);
    }

    /**
     * Idle-state callbacks. It also receives the two BaseListener callbacks when idle updates
     * carry them.
     */
    public interface PresenceListener extends EpttProtocol.BaseListener {

        /**
         * Counts from a 5-byte message notify IE.
         */
        void onMessageNotify(int total, int unopened);

        /**
         * One call per ListVersion IE found in optional IEs.
         */
        void onListVersion(int listType, int listId, int version);

        /**
         * firstListVersion comes from list type 1 and otherListVersion from the last other type;
         * both are -1 when absent.
         */
        void onGroupPresenceAck(int seq, int requestId, int groupCount, int[] states, int firstListVersion, int otherListVersion);

        /**
         * Called only while processing idle updates and their acks, never for register acks.
         */
        void onRedundancyStatus(int type, boolean isPrimary, SignalingConnection connection);

        /**
         * One 0 or 1 value per group, taken from a one-bit-per-group IE.
         */
        void onGroupStates(int count, int[] states);

        /**
         * Called for ping ack messages without any signature check.
         */
        void onPingAck(SignalingConnection connection, int seq);

        /**
         * Gets the Latin-1 config string of a config update.
         */
        void onConfigUpdate(SignalingConnection connection, int seq, String config);

        /**
         * The name length is derived from the IE length.
         */
        void onRequestToTalk(boolean available, String name);

        /**
         * Called for an IE that has no payload.
         */
        void onSentMessageStateNotify();

        /**
         * count is at most 895, and states holds 4-bit values.
         */
        void onContacts(int count, int[] states);

        /**
         * Called for ping messages without any signature check.
         */
        void onPing(SignalingConnection connection, int seq);

        /**
         * Runs before the IEs of the same message are processed.
         */
        void onIdleUpdate(SignalingConnection connection, int seq);

        /**
         * Runs before the IEs of the same ack are processed.
         */
        void onIdleUpdateAck(int seq);
    }

    /**
     * Registration and security callbacks. It also gets protocol version, server message and
     * feature IEs whatever message carried them.
     */
    public interface AuthListener extends EpttProtocol.BaseListener {

        /**
         * uid is the server's value, and uidChanged compares it with the local uid. The handler
         * must call setUid to adopt it. verified is always false without idle crypto.
         */
        void onRegisterAck(int seq, int flags, int uid, boolean uidChanged, int status, int interval, int redundancyType, boolean isPrimary, boolean verified);

        /**
         * Gets the 24-byte challenge; delivered only before encryption is on.
         */
        void onAuthChallenge(int seq, int uid, byte[] challenge);

        /**
         * Called only when a type-17 IE supplied all three parts; encryption is not turned on by
         * this.
         */
        void onKeyAgreement(int seq, int uid, byte[] publicKey, byte[] firstPart, byte[] secondPart);

        /**
         * The Latin-1 string from a type-11 IE.
         */
        void onServerMessage(String message);

        /**
         * Can fire from a key agreement message or from optional IEs, each time with two 48-byte
         * parts.
         */
        void onChallengeResponse(byte[] firstPart, byte[] secondPart);

        /**
         * serverVersion has already been updated when this runs.
         */
        void onServerProtocolVersion(int version);

        /**
         * Called once for each stored sub-protocol, with index 0 to 5.
         */
        void onServerSubProtocol(int index, int version);

        /**
         * Gets the 48-byte challenge from an Authenticate message.
         */
        void onAuthenticate(int seq, int uid, byte[] challenge);

        /**
         * Called from inside createKeyAgreement, after encrypted is set and before the packet is
         * returned.
         */
        void onEncryptionEnabled();

        /**
         * The feature byte from a type-21 IE.
         */
        void onFeatureSupported(int feature);
    }

    /**
     * The callbacks that processOptionalIes sends to whichever listener it was given: the auth
     * listener for register acks, the presence listener for idle updates.
     */
    interface BaseListener {

        /**
         * Called for a type-3 IE, which has no payload.
         */
        void onSessionReset();

        /**
         * Gets the 16-bit value of a type-2 IE.
         */
        void onSoftwareUpgrade(int version);
    }
}
