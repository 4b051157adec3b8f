// Stand-in for the radio device's android.dsp services (no radio here): the PPP data link over TETRA packet data.
// Dialling brings the link up with the addresses in the public fields; with no peer on the link,
// written data comes back as read data.
package android.dsp.proxy;

import android.os.Looper;

public class PppManager {
    private final Listeners<PppManagerListener> listeners = new Listeners<>();
    private boolean dialled;

    public byte[] localIp = new byte[4], netmask = new byte[4], gatewayIp = new byte[4], dnsIp = new byte[4];

    PppManager() {
    }

    public class PppManagerListener {
        public void UNSOL_HRCPP_PPP_Dial_Result(int result, byte[] localIP, byte[] netmask, byte[] netGateIP,
                byte[] primaryDNS) { }

        public void UNSOL_HRCPP_PPP_READ_DATA(int length, byte[] data) { }
    }

    public void registerPppManagerListener(PppManagerListener listener) {
        listeners.add(listener, null);
    }

    public void registerPppManagerListener(PppManagerListener listener, Looper looper) {
        listeners.add(listener, looper);
    }

    public void REQUEST_PPP_DIAL(int type, int channelId, int pcthpw, int ipAddressType, byte[] phoneNum,
            int profileIndex, byte[] username, int retries, int dsMsdIndex, int destAddrLenIpv6,
            int destAddrDscIndexIp, byte[] destAddr) {
        dialled = true;
        listeners.each(l -> l.UNSOL_HRCPP_PPP_Dial_Result(0, localIp, netmask, gatewayIp, dnsIp));
    }

    public void REQUEST_PPP_UNDIAL() {
        dialled = false;
    }

    public void REQUEST_PPP_TCP_CLIENT_INIT(byte[] serverIp, int port) {
    }

    public void REQUEST_PPP_TCP_SERVER_INIT(int port) {
    }

    public void REQUEST_PPP_WRITE_DATA(int length, byte[] data) {
        if (dialled) {
            listeners.each(l -> l.UNSOL_HRCPP_PPP_READ_DATA(length, data));
        }
    }
}
