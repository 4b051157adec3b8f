/*
 * Builds an EpttProtocol over proxies that hand out 1500-byte packets and answer every int call
 * with 1, then checks the leading bytes of built Register packets and the arguments that a parsed
 * RegisterAck passes to the auth listener.
 */
package app.floor.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ptt.network.NetworkInterface2;
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Register packets built by EpttProtocol and the RegisterAck it parses for RedundancyProtocol. */
public class EpttProtocolTest {

    /**
     * Holds the last arguments of each AuthListener method, keyed by method name, so a second call
     * would replace the first.
     */
    private final Map<String, Object[]> calls = new HashMap<>();

    private EpttProtocol protocol() {
        NetworkInterface2 net = (NetworkInterface2) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NetworkInterface2.class},
                (p, m, a) -> m.getName().equals("allocatePacket") ? new Packet(1500)
                        : m.getReturnType() == int.class ? 1 : null);
        VoiceBuffer voice = (VoiceBuffer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VoiceBuffer.class}, (p, m, a) -> m.getReturnType() == int.class ? 1 : null);
        EpttProtocol protocol = new EpttProtocol(net, null, null, voice, 1);
        PlatformInfo platform = new PlatformInfo();
        platform.make = platform.model = platform.brand = platform.os = platform.osVer = "test";
        // reset takes the platform info, here with all five fields set to "test", before any
        // packet is built.
        protocol.reset(platform);
        // The proxy stores each call's arguments and returns what the map held before, which is
        // null on the first call.
        protocol.setAuthListener((EpttProtocol.AuthListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {EpttProtocol.AuthListener.class}, (p, m, a) -> calls.put(m.getName(), a)));
        return protocol;
    }

    @Test
    public void registerByNameAndById() {
        EpttProtocol protocol = protocol();
        Packet byName = protocol.createRegister(5, "alice", true, 0, 0, new ServiceStates(), false, null, null);
        Packet byId = protocol.createRegister(6, 1234, true, 0, 0, new ServiceStates(), false, null, null);
        // Only the first byte tells the by-name and by-id forms apart; the second byte is the
        // sequence passed as the first argument, 5 and 6.
        assertEquals(1, byName.data[0]);
        assertEquals(5, byName.data[1]);
        assertEquals(58, byId.data[0]);
        assertEquals(6, byId.data[1]);
    }

    @Test
    public void registerAckAssignsUidAndRedundancy() {
        EpttProtocol protocol = protocol();
        Packet ack = new Packet(64);
        ack.pack8(2);        // RegisterAck
        ack.pack8(9);        // seq
        ack.pack8(0);        // flags
        // The uid 0x0102, i.e. 258, is expected back unchanged.
        ack.pack16(0x0102);  // uid
        // 4 << 1 puts 8 on the wire; the parser shifts it back, so the listener gets status 4.
        ack.pack8(4 << 1);   // status 4 in the upper bits
        ack.pack16(60);      // interval
        ack.pack8(3);        // IE RedundancyStatus
        ack.pack8(55);
        ack.pack8(1);
        ack.pack8(1);
        // Packing advanced the read position past the last byte, so it is rewound to the start for
        // parsing.
        ack.loc = 0;
        assertTrue(protocol.processMessage(ack, null));
        // Sequence 9, flags 0 and the uid come first, status 4 and interval 60 follow, and the
        // remaining values come from the bytes after them.
        assertArrayEquals(new Object[] {9, 0, 0x0102, true, 4, 60, 1, true, false}, calls.get("onRegisterAck"));
    }
}
