/*
 * Looks up named locations for contacts, a group or call participants, and uploads batches of the
 * device's own locations, all through the transport. Each lookup posts an event to the executor.
 * That event checks enabled, supported and link status in that order before queuing a getLocation
 * transaction; uploads are sent at once without these checks. Every reply and error comes back
 * through bulkCallback. onResponse reads a leading numeric result code, and for code 36
 * parseLocationResponse turns the rest into NamedLocationInfo records for the shared callback. Any
 * malformed part of a location result produces a single onNamedLocations(null) instead of partial
 * data.
 */
package app.location;

import app.eventqueue.EventQueue;
import app.ptt.network.DebugLog;
import app.ptt.network.NetworkInterface2;
import app.transaction.TransactionProcessor;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;

import java.util.Hashtable;
import java.util.Vector;

public final class LocationRequester extends LocationServiceBase {
    
    public LocationRequester(EventQueue executor, NetworkInterface2 lowerLayer, TransactionProcessor transport) {
        super(executor, lowerLayer, transport);
    }
    
    /**
     * Shared by all lookups and uploads, so a failed upload and a failed lookup both report error
     * 34 with the transport's info text.
     */
    private final class BulkCallback implements TransactionProcessor.TransactionListener {
        @Override
        public void onResponse(TransactionProcessor.Transaction trans, byte[] data) {
            LocationRequester.this.onResponse(trans, data);
        }

        @Override
        public void onError(TransactionProcessor.Transaction trans, int status,String info) {
            DebugLog.debug3(1, "LOCMv1: error=",status,", extra=",info);
            callback.error(34,info);
        }
    }

    private BulkCallback bulkCallback = new BulkCallback();

    /**
     * Expects a count line followed by exactly that many lines of seven comma-separated fields.
     * For example, "2\nann,1,2,3,4,5,6\nbob,7,8,9,10,11,12" gives two records, while a count of 2
     * with only one data line gives null.
     */
    private void parseLocationResponse(String result) {
        String[] resultArray;

        if (result == null) {
            callback.onNamedLocations(null);
            return;
        }

        // split drops trailing empty strings, so a final newline after the last record does not
        // upset the line-count check below.
        resultArray = result.split("\n");

        if (resultArray == null || resultArray.length == 0 || resultArray[0] == null) {
            callback.onNamedLocations(null);
            return;
        }

        int resultCount;
        try {
            resultCount = Integer.parseInt(resultArray[0]);
        } catch (NumberFormatException e) {
            DebugLog.debug1(2, "LOCMv1: ", e.toString());
            callback.onNamedLocations(null);
            return;
        }
        DebugLog.debug1(8, "LOCMv1: Result count: ", Integer.toString(resultCount));

        // A count of zero or less is treated as a failure and reported as null, not as an empty
        // array.
        if (resultCount <= 0 || resultArray.length != resultCount + 1) {
            DebugLog.debug3(2, "LOCMv1: Results size error: ",
                    Integer.toString(resultCount), ":", Integer.toString(resultArray.length));
            callback.onNamedLocations(null);
            return;
        }

        String[] valueArray;
        NamedLocationInfo[] locationArray = new NamedLocationInfo[resultCount];

        for (int index = 1; index <= resultCount; ++index) {
            valueArray = resultArray[index].split(",");
            // Each value array must have 7 elements:
            // username, longitude, latitude, altitude, heading, speed, accuracy

            if (valueArray == null || valueArray.length != 7) {
                DebugLog.debug3(32, "LOCMv1: Location results error: Line=",
                        Integer.toString(index), ":", resultArray[index]);
                callback.onNamedLocations(null);
                return;
            }

            // Records are stored from index 0, while their lines start at 1 after the count line.
            int resultIndex = index - 1;
            locationArray[resultIndex] = new NamedLocationInfo();
            // valid starts empty and gains one flag for each field that parses. A field that fails
            // to parse leaves its flag clear but does not reject the record.
            locationArray[resultIndex].valid = 0;
            locationArray[resultIndex].userId = 0;

            locationArray[resultIndex].username = valueArray[0];

            try {
                locationArray[resultIndex].longitude =
                        Integer.parseInt(valueArray[1]);
                // parseInt cannot return more than Integer.MAX_VALUE, so only a value equal to it
                // is left unflagged; latitude, heading and speed use the same test.
                if (locationArray[resultIndex].longitude < Integer.MAX_VALUE) {
                    locationArray[resultIndex].valid |= LocationInfo.IS_VALID_LONGITUDE;
                }
            } catch (NumberFormatException e) {
            }

            try {
                locationArray[resultIndex].latitude =
                        Integer.parseInt(valueArray[2]);
                if (locationArray[resultIndex].latitude < Integer.MAX_VALUE) {
                    locationArray[resultIndex].valid |= LocationInfo.IS_VALID_LATITUDE;
                }
            } catch (NumberFormatException e) {
            }

            try {
                locationArray[resultIndex].altitude =
                        Integer.parseInt(valueArray[3]);
                if (locationArray[resultIndex].altitude < 12) {
                    locationArray[resultIndex].valid |= LocationInfo.IS_VALID_ALTITUDE;
                }
            } catch (NumberFormatException e) {
            }

            try {
                locationArray[resultIndex].heading =
                        Integer.parseInt(valueArray[4]);
                if (locationArray[resultIndex].heading < Integer.MAX_VALUE) {
                    locationArray[resultIndex].valid |= LocationInfo.IS_VALID_HEADING;
                }
            } catch (NumberFormatException e) {
            }

            try {
                locationArray[resultIndex].speed = Integer.parseInt(valueArray[5]);
                if (locationArray[resultIndex].speed < Integer.MAX_VALUE) {
                    locationArray[resultIndex].valid |= LocationInfo.IS_VALID_SPEED;
                }
            } catch (NumberFormatException e) {
            }

            try {
                locationArray[resultIndex].accuracy =
                        Integer.parseInt(valueArray[6]);
                if (locationArray[resultIndex].accuracy < 17) {
                    locationArray[resultIndex].valid |= LocationInfo.IS_VALID_ACCURACY;
                }
            } catch (NumberFormatException e) {
            }
        }

        callback.onNamedLocations(locationArray);
    }

    @Override
    public void onContactLocations(ContactList.Entry[] entries) {
        // The entries array is read when the queued event runs, not when this method is called.
        executor.post(new EventQueue.Event() {
            
            @Override
            public void process() {
                // These three checks run in this order and stop at the first failure, each with
                // its own error code; nothing is sent in those cases.
                if (enabled == false) {
                    callback.error(49,"Location");
                    return;
                }
         
                if (supported == false) {
                    callback.error(33,"getLocationInformation");
                    return;
                }

                if (lowerLayer.isLowerLayerUp(false) == false) {
                    callback.error(19, null);
                    return;
                }

                Hashtable<String, String> command = new Hashtable<String, String>(2);

                command.put("page", "getLocation");

                // With null or empty entries the contacts key is left out. Entries that are null
                // or lack hasLocation are skipped.
                if (entries != null && entries.length > 0) {
                    String contactNames = "";

                    for (int i = 0; i < entries.length; ++i) {
                        if (entries[i] != null && entries[i].hasLocation) {
                            if (i > 0) {
                                contactNames += ",";
                            }

                            contactNames += entries[i].username;
                        }
                    }

                    command.put("contacts", contactNames);
                }

                // The reply arrives in bulkCallback and is handled by onResponse.
                transport.addTransaction(pageName, command, bulkCallback);
            }
        });
    }

    @Override
    public void onGroupLocations(GroupList.Entry group) {
        // Asks by group name instead of a contact list. The group must not be null when the event
        // runs, because its name is read then.
        executor.post(new EventQueue.Event() {
            
            @Override
            public void process() {
                if (enabled == false) {
                    callback.error(49,"Location");
                    return;
                }
                
                if (supported == false) {
                    callback.error(33,"getLocationInformation");
                    return;
                }

                if (lowerLayer.isLowerLayerUp(false) == false) {
                    callback.error(19, null);
                    return;
                }

                Hashtable<String, String> command = new Hashtable<String, String>(2);

                command.put("page", "getLocation");
                command.put("group", group.name);
                transport.addTransaction(pageName, command, bulkCallback);
            }
        });
    }

    @Override
    public void onParticipants(Participant[] participants) {
        // Works like onContactLocations, but the names come from the participants, and every
        // non-null participant is included without a location check.
        executor.post(new EventQueue.Event() {
            
            @Override
            public void process() {
                if (enabled == false) {
                    callback.error(49,"Location");
                    return;
                }
                
                if (supported == false) {
                    callback.error(33,"getLocationInformation");
                    return;
                }

                if (lowerLayer.isLowerLayerUp(false) == false) {
                    callback.error(19, null);
                    return;
                }

                Hashtable<String, String> command = new Hashtable<String, String>(2);

                command.put("page", "getLocation");

                if (participants != null && participants.length > 0) {
                    String contactNames = "";

                    for (int i = 0; i < participants.length; ++i) {
                        if (participants[i] != null) {
                            if (i > 0) {
                                contactNames += ",";
                            }

                            contactNames += participants[i].name;
                        }
                    }

                    command.put("contacts", contactNames);
                }

                transport.addTransaction(pageName, command, bulkCallback);
            }
        });

    }

    /**
     * Runs on the calling thread with no enabled, supported or link check. The data units hold
     * COUNT plus one line per location keyed by index; for three entries they are COUNT=3, then 0,
     * 1 and 2.
     */
    public void uploadLocations(Vector<LocationInfo> entries) {
        Hashtable<String, String> command = new Hashtable<String, String>(2);

        command.put("page", "bulkLocationUpload");

        Hashtable<String, String> dataUnits = new Hashtable<String, String>();
        int countValue = entries.size();
        dataUnits.put("COUNT", Integer.toString(countValue));

        for (int index = 0; index < countValue; ++index) {
            dataUnits.put(Integer.toString(index), formatLocation(entries.get(index)));
        }

        transport.addTransaction(pageName, command, dataUnits, bulkCallback);
    }

    /**
     * Builds one upload line: the timestamp, the location's own CSV fields, "false", network type
     * and signal strength, then 0, 255, 0 and 0. Network type and signal strength are read from
     * the lower layer when the line is formatted, not when the location was taken.
     */
    private String formatLocation(LocationInfo locationInfo) {
        // Format the location;
        String signalStrength = Integer.toString(lowerLayer.getSignalStrength());
        String radioType = Integer.toString(lowerLayer.getNetworkType());
        String timestamp = Long.toString(locationInfo.timestamp);
        String location = locationInfo.getCsvString();
        String realTime = Boolean.toString(false);
        String interpolated = Integer.toString(0);
        String gpsStrength = Integer.toString(255);
        String powerSource = Integer.toString(0);
        String pttBoxBattery = Integer.toString(0);

        String upload =
                timestamp + "," + location
                        + "," + realTime
                        + "," + radioType
                        + "," + signalStrength
                        + "," + interpolated
                        + "," + gpsStrength
                        + "," + powerSource
                        + "," + pttBoxBattery;
        return upload;
    }

    /**
     * The result code is the text before the earliest of ':', space, CR or LF. For example,
     * "36\n1\nann,1,2,3,4,5,6" has no colon or space, so the LF at position 2 wins, code 36 is
     * parsed, and everything after that LF goes to parseLocationResponse. With no separator, or a
     * non-numeric prefix, the code stays -1 and the default error applies.
     */
    private void onResponse(TransactionProcessor.Transaction trans, byte[] data) {
        byte[] messageData = data;
        String messageValue = null;
        String index = null;
        int commandIndex = Integer.MAX_VALUE;

        messageValue = Helpers.byteArrayToString(messageData);

        DebugLog.debug1(8, "LOCMv1: Result len: ", String.valueOf(messageValue.length()));
        DebugLog.debug1(32, "LOCMv1: Result data: ", messageValue);

        commandIndex = messageValue.indexOf(':');
        int nextIndex = messageValue.indexOf(' ');

        if (nextIndex > 0 && (nextIndex < commandIndex || commandIndex < 0)) {
            commandIndex = nextIndex;
        }

        nextIndex = messageValue.indexOf('\r');

        if (nextIndex > 0 && (nextIndex < commandIndex || commandIndex < 0)) {
            commandIndex = nextIndex;
        }

        nextIndex = messageValue.indexOf('\n');

        if (nextIndex > 0 && (nextIndex < commandIndex || commandIndex < 0)) {
            commandIndex = nextIndex;
        }

        int resultCode = -1;

        if (commandIndex >= 0) {
            DebugLog.debug3(32, "LOCMv1: Index: ", Integer.toString(commandIndex),
                    ", substring: ", messageValue.substring(0, commandIndex));

            try {
                resultCode = Integer.parseInt(messageValue.substring(0, commandIndex));
            } catch (NumberFormatException e) {
                DebugLog.debug1(2, "LOCMv1: ", e.toString());
            }
        }

        DebugLog.debug1(8, "LOCMv1: Result Code: ", Integer.toString(resultCode));

        // Code 40 is accepted without any callback. Code 26 is logged separately but reports the
        // same error 34 as any other unknown code.
        switch (resultCode) {
        case 36:
            // location results follow the result code
            ++commandIndex;
            index = messageValue.substring(commandIndex);
            parseLocationResponse(index);
            break;
        case 26:
            DebugLog.debug0(2, "LOCMv1: Authentication Problem");
            callback.error(34,null);
            break;
        case 40:
            // no callback for this result code
            break;
        default:
            callback.error(34,null);
            break;
        }
    }
}
