/*
 * Builds location web-service requests (contact, group and participant lookups, plus bulk uploads
 * of own positions), sends them as signed transactions through the transaction processor and turns
 * the replies into named-location callbacks. The three lookup entry points post their work onto
 * the event queue and check the enabled, supported and lower-layer states first, reporting a
 * separate error code for each failed check. uploadLocations instead enqueues directly on the
 * caller's thread. Every request is packed by the codec with a fresh transaction nonce in hex and
 * wrapped in a LocationRequest whose reply goes to the one shared ResponseListener, then to
 * parseResponse.
 */
package app.location;

import app.eventqueue.EventQueue;
import app.ptt.network.CryptoService;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.ptt.network.WebserviceCodec;
import app.transaction.TransactionProcessor;
import app.transaction.TransactionProcessor.SignedTransaction;
import app.transaction.TransactionProcessor.Transaction;
import app.transaction.TransactionProcessor.TransactionListener;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.webservice.BulkUploadRequest;
import com.milalia.eptt.core.webservice.ContactsLocationRequest;
import com.milalia.eptt.core.webservice.GroupLocationRequest;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;
import com.milalia.eptt.core.webservice.WebserviceRequest;

import java.util.Vector;

public class LocationRequester2 extends LocationServiceBase {
    /**
     * Used as the reported code when parsing fails and the codec holds no last error.
     */
    private static int defaultErrorCode = 3;
    /**
     * Type tags stamped on each LocationRequest so parseResponse can tell lookup replies from
     * bulk-upload replies.
     */
    private static int locationRequestType = 8192;
    private static int bulkUploadType = 8193;
    private WebserviceCodec messageCodec;
    private CryptoService nonceProvider;
    /**
     * A single listener instance serves every request this class sends.
     */
    private ResponseListener responseListener = new ResponseListener();

    /**
     * The base class keeps the queue, network interface and transport; the codec and nonce
     * provider are used for every outgoing request.
     */
    public LocationRequester2(EventQueue queue, NetworkInterface2 networkInterface, WebserviceCodec messageCodec, CryptoService nonceProvider, TransactionProcessor transport) {
        super(queue, networkInterface, transport);
        this.messageCodec = messageCodec;
        this.nonceProvider = nonceProvider;
    }

    @Override
    public void onContactLocations(final ContactList.Entry[] contacts) {
        executor.post(new EventQueue.Event() {
            @Override
            public void process() {
                // Checks run in a fixed order: disabled wins over unsupported, which wins over a
                // down lower layer; only the first failure is reported and nothing is sent.
                if (!LocationRequester2.this.enabled) {
                    LocationRequester2.this.callback.error(49, "Location");
                } else if (!LocationRequester2.this.supported) {
                    LocationRequester2.this.callback.error(33, "getLocationInformation");
                } else if (!LocationRequester2.this.lowerLayer.isLowerLayerUp(false)) {
                    LocationRequester2.this.callback.error(19, null);
                } else {
                    // ids stays null when contacts is null or no entry has a location, and the
                    // request is still sent with that null list.
                    int[] ids = null;
                    if (contacts != null) {
                        // Two passes size the array exactly: for contacts [A with location, B
                        // without, C with], nHasLoc is 2 and ids becomes [A.id, C.id].
                        int nHasLoc = 0;
                        for (int i = 0; i < contacts.length; i++) {
                            if (contacts[i].hasLocation) {
                                nHasLoc++;
                            }
                        }
                        if (nHasLoc > 0) {
                            ids = new int[nHasLoc];
                            int index = 0;
                            for (int i = 0; i < contacts.length; i++) {
                                if (contacts[i].hasLocation) {
                                    ids[index] = contacts[i].id;
                                    index++;
                                }
                            }
                        }
                    }
                    // The nonce is rendered as hex and packed together with the request into the
                    // string body of the transaction.
                    String txn = LocationRequester2.this.messageCodec.packWebserviceRequest(new WebserviceRequest(new ContactsLocationRequest(ids), Helpers.toHexString(LocationRequester2.this.nonceProvider.getTransactionNonce())));
                    LocationRequest locationRequest = LocationRequester2.this.new LocationRequest(txn);
                    // The type must be set after construction because the LocationRequest
                    // constructor leaves it unset, and parseResponse relies on it.
                    locationRequest.type = LocationRequester2.locationRequestType;
                    LocationRequester2.this.transport.enqueue(locationRequest);
                }
            }
        });
    }

    @Override
    public void onGroupLocations(final GroupList.Entry entry) {
        executor.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!LocationRequester2.this.enabled) {
                    LocationRequester2.this.callback.error(49, "Location");
                } else if (!LocationRequester2.this.supported) {
                    LocationRequester2.this.callback.error(33, "getLocationInformation");
                } else if (!LocationRequester2.this.lowerLayer.isLowerLayerUp(false)) {
                    LocationRequester2.this.callback.error(19, null);
                } else {
                    String txn = LocationRequester2.this.messageCodec.packWebserviceRequest(new WebserviceRequest(new GroupLocationRequest(entry.id), Helpers.toHexString(LocationRequester2.this.nonceProvider.getTransactionNonce())));
                    LocationRequest locationRequest = LocationRequester2.this.new LocationRequest(txn);
                    locationRequest.type = LocationRequester2.locationRequestType;
                    LocationRequester2.this.transport.enqueue(locationRequest);
                }
            }
        });
    }

    @Override
    public void onParticipants(final Participant[] participants) {
        executor.post(new EventQueue.Event() {
            @Override
            public void process() {
                if (!LocationRequester2.this.enabled) {
                    LocationRequester2.this.callback.error(49, "Location");
                } else if (!LocationRequester2.this.supported) {
                    LocationRequester2.this.callback.error(33, "getLocationInformation");
                } else if (!LocationRequester2.this.lowerLayer.isLowerLayerUp(false)) {
                    LocationRequester2.this.callback.error(19, null);
                } else {
                    // participants must not be null; a null entry is logged and its slot keeps the
                    // int array's default of 0.
                    int[] ids = new int[participants.length];
                    for (int i = 0; i < participants.length; i++) {
                        if (participants[i] != null) {
                            ids[i] = participants[i].userId;
                        } else {
                            DebugLog.debug0(2, "skip get location info for participant " + i);
                        }
                    }
                    String txn = LocationRequester2.this.messageCodec.packWebserviceRequest(new WebserviceRequest(new ContactsLocationRequest(ids), Helpers.toHexString(LocationRequester2.this.nonceProvider.getTransactionNonce())));
                    LocationRequest locationRequest = LocationRequester2.this.new LocationRequest(txn);
                    locationRequest.type = LocationRequester2.locationRequestType;
                    LocationRequester2.this.transport.enqueue(locationRequest);
                }
            }
        });
    }

    @Override
    public void uploadLocations(Vector<LocationInfo> locations) {
        LocationInfo[] locationRequests = locations.toArray(new LocationInfo[0]);
        String txn = this.messageCodec.packWebserviceRequest(new WebserviceRequest(new BulkUploadRequest(locationRequests), Helpers.toHexString(this.nonceProvider.getTransactionNonce())));
        LocationRequest locationRequest = new LocationRequest(txn);
        locationRequest.type = bulkUploadType;
        this.transport.enqueue(locationRequest);
    }

    /**
     * The bytes are decoded with the platform default charset. If the codec throws, the exception
     * text becomes the error description; if it returns null without throwing, the description
     * stays null.
     */
    private void parseResponse(Transaction txn, byte[] resultBuffer) {
        String result = new String(resultBuffer);
        DebugLog.debug1(32, "LOCMv2: parseResults: ", result);
        LocationManagerResponse response = null;
        String error = null;
        try {
            response = this.messageCodec.parseLocationManagerResponse(result);
        } catch (Exception ex) {
            DebugLog.exception(ex);
            error = ex.toString();
        }
        // The codec's last failure code takes precedence; otherwise defaultErrorCode is reported.
        if (response == null) {
            int code = defaultErrorCode;
            WebserviceFailureResponse.Failure lastError = this.messageCodec.getLastError();
            if (lastError != null) {
                code = lastError.code;
            }
            reportError(code, error);
        } else if (txn.type == locationRequestType) {
            applyValidity(response.results);
        }
    }

    /**
     * Rebuilds each entry's valid bitmask from zero, treating Integer.MAX_VALUE as the marker for
     * an absent longitude, latitude, heading or speed. For example, longitude 1234 with latitude
     * at MAX_VALUE sets only the longitude flag. info must not be null, since its length is read
     * first.
     */
    private void applyValidity(NamedLocationInfo[] info) {
        DebugLog.debug2(8, "LOCMv2: Got ", info.length, " results.");
        for (int i = 0; i < info.length; i++) {
            info[i].valid = 0;
            if (info[i].longitude < Integer.MAX_VALUE) {
                info[i].valid |= LocationInfo.IS_VALID_LONGITUDE;
            }
            if (info[i].latitude < Integer.MAX_VALUE) {
                info[i].valid |= LocationInfo.IS_VALID_LATITUDE;
            }
            if (info[i].altitude < 12) {
                info[i].valid |= LocationInfo.IS_VALID_ALTITUDE;
            }
            if (info[i].heading < Integer.MAX_VALUE) {
                info[i].valid |= LocationInfo.IS_VALID_HEADING;
            }
            if (info[i].speed < Integer.MAX_VALUE) {
                info[i].valid |= LocationInfo.IS_VALID_SPEED;
            }
            if (info[i].accuracy < 17) {
                info[i].valid |= LocationInfo.IS_VALID_ACCURACY;
            }
        }
        // The whole array is handed over, including entries whose mask stayed 0.
        this.callback.onNamedLocations(info);
    }

    /**
     * Routes transport callbacks for every LocationRequest back into the outer instance.
     */
    private final class ResponseListener implements TransactionListener {
        private ResponseListener() {
        }

        @Override
        public void onResponse(Transaction txn, byte[] resultBuffer) {
            LocationRequester2.this.parseResponse(txn, resultBuffer);
        }

        @Override
        public void onError(Transaction txn, int error, String description) {
            DebugLog.debug3(1, "LOCMv2: error=", error, ", extra=", description);
            LocationRequester2.this.callback.error(34, description);
        }
    }

    /**
     * The code and description appear only in the log; the callback receives 34 with no
     * description.
     */
    private void reportError(int code, String description) {
        DebugLog.debug3(1, "LOCMv2: code: ", code, ": ", description);
        this.callback.error(34, null);
    }

    /**
     * Each request is bound to the base page name and the shared response listener, and always
     * declares itself version 3.
     */
    private final class LocationRequest extends SignedTransaction {
        LocationRequest(String txn) {
            super(LocationRequester2.this.pageName, txn, LocationRequester2.this.responseListener);
        }

        @Override
        protected boolean isVersion3() {
            return true;
        }
    }
}
