/*
 * Builds a ClientCore as a CoreManager from the caller's filter, network, task, timer, buffer,
 * crypto and codec services and a client version. Callers see only the interface type.
 */
package app.client;

import app.ptt.network.CallHistEntryFilter;
import app.ptt.network.CryptoService;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.TaskProcessor;
import app.ptt.network.TimerService;
import app.ptt.network.VoiceBuffer;
import app.ptt.network.WebserviceClient;
import app.ptt.network.WebserviceCodec;
import app.support.CoreManager;

public final class CallFactory {

    /**
     * Passes every argument straight to the CoreManager constructor in the same order with no
     * checks, so nulls reach it unchanged. Each call returns a new instance.
     */
    public static ClientCore createSession(CallHistEntryFilter callHistEntryFilter,
                                           WebserviceClient client,
                                           NetworkInterface2 net,
                                           TaskProcessor tp,
                                           TimerService ts,
                                           VoiceBuffer offerBuffer,
                                           CryptoService cryptoService,
                                           WebserviceCodec wc,
                                           int clientVersion) {
        return new CoreManager(callHistEntryFilter,
                client,
                net,
                tp,
                ts,
                offerBuffer,
                cryptoService,
                wc,
                clientVersion);
    }

}
