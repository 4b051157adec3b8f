/*
 * Each voice burst of a call is written to its own file. startNewVoiceBurst opens the file,
 * recordVoiceBlob appends to it, and stopVoiceBurst closes it and renames it to carry the frame
 * count and an .opus suffix. burstMap holds at most one open burst per call, keyed by the call
 * UUID string. The storageGood flag gates all writing. Only startNewCall sets it from a storage
 * check, and any open, write or close failure clears it until the next call starts. The storage
 * budget is storageHours' share of a daily allowance, and trimming deletes the oldest top-level
 * files first.
 */
package com.milalia.eptt.jcommon.recording;

import app.ptt.network.CallService;
import app.ptt.network.DebugLog;
import app.ptt.network.VoiceBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

/**
 * Writes the voice bursts of a call to files in a directory and keeps
 * the directory within a storage budget by deleting the oldest files.
 */
public class RealVoiceRecorder implements CallService {
    /**
     * This is the allowance for a full day, scaled by storageHours/24. For example, 12 hours gives
     * 104857600*12/24.0 = 52428800 bytes.
     */
    private static final long MAX_STORAGE_SIZE_PER_DAY = 100 * 1024 * 1024L;
    /**
     * This is the least free space on the volume that counts as healthy.
     */
    private static final long MIN_STORAGE_SIZE = 1024 * 1024L;

    /**
     * filename is the base name without the frame-count suffix. framecount is the running sum of
     * the state field of each appended blob.
     */
    private final class Recording {
        BufferedOutputStream fos;
        String filename;
        int framecount = 0;
    }

    private boolean storageGood;
    private File directory;
    private HashMap<String, Recording> burstMap = new HashMap<String, Recording>(8);
    /**
     * This defaults to 0, which makes the allowance 0, so any stored bytes fail the check until
     * setStorageHours is called.
     */
    private int storageHours;

    public RealVoiceRecorder(File dir) {
        directory = dir;
        if (!directory.isDirectory()) {
            directory.mkdir();
        }
    }

    /**
     * Sizes are summed recursively, so files in subdirectories count toward usage.
     */
    private long getUsageSize(File dir) {
        long sz = 0;

        if (dir != null && dir.isDirectory()) {
            File[] flist = dir.listFiles();
            for (File f : flist) {
                sz += (f.isFile() ? f.length() : getUsageSize(f));
            }
        } else if (dir != null && dir.isFile()) {
            sz += dir.length();
        }
        return sz;
    }

    private synchronized boolean trimStorage(long usedSize, long remainSize, long limit) {
        // The goal is the larger of two amounts: the bytes needed to get back to the minimum free
        // space, and the bytes over the limit. For example, with 60 MiB used, a 50 MiB limit and
        // 0.5 MiB free, the goal is max(0.5, 10) = 10 MiB.
        long firstGoal = (MIN_STORAGE_SIZE > remainSize) ? MIN_STORAGE_SIZE - remainSize : 0;
        long overGoal = usedSize > limit ? usedSize - limit : 0;
        long goal = overGoal > firstGoal ? overGoal : firstGoal;
        long zapped = 0;

        DebugLog.debug7(8, "RVRE: trimStorage: max=", limit, ", used=", usedSize, ", avail=", remainSize, ", goal=", goal);
        if (goal > 0 && directory != null && directory.isDirectory()) {
            File[] flist = directory.listFiles();

            if (flist != null) {
                // Oldest files are deleted first
                Arrays.sort(flist, new Comparator<File>() {
                    @Override
                    public int compare(File arg0, File arg1) {
                        if (arg0 == null) {
                            return -1;
                        } else if (arg1 == null) {
                            return 1;
                        }
                        return Long.valueOf(arg0.lastModified()).compareTo(arg1.lastModified());
                    }
                });
                // Only top-level files are deleted. Subdirectories are skipped even though their
                // contents count toward usage.
                for (File f : flist) {
                    if (f.isFile()) {
                        // The size is added before the delete is attempted.
                        zapped += f.length();
                        DebugLog.debug3(8, "RVRE: trimStorage: delete file: ",
                                            f.getName(), ", size=", f.length());
                        if (!f.delete()) {
                            DebugLog.debug3(2, "RVRE: trimStorage: Fail delete file: ",
                                                f.getName(), ", size=", f.length());
                        }
                    } else {
                        DebugLog.debug1(2, "RVRE: trimStorage: skip dir: ",
                                            f.getName());
                    }
                    // Trimming stops once the counted bytes reach the goal. If every entry is
                    // walked without reaching it, the method returns false.
                    if (zapped >= goal) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            // When the directory is missing, the result is true only if no trimming was needed.
            return goal <= 0;
        }
    }

    /**
     * Without trim, returns true when usage and free space are within limits.
     * With trim, trims when over the limits and returns whether that succeeded.
     */
    public boolean checkStorage(boolean trim) {
        long maxAllowed = (long) (storageHours * MAX_STORAGE_SIZE_PER_DAY / 24.0);
        long usedSize = getUsageSize(directory);
        long remainSize = directory.getUsableSpace();

        DebugLog.debug7(2, "RVRE: checkStorage: max=", maxAllowed, ", used=", usedSize, ", avail=", remainSize, ", h=", storageHours);
        // check is true when storage is over budget.
        boolean check = usedSize > maxAllowed || remainSize < MIN_STORAGE_SIZE;
        // Without trim, the value is inverted so that true means healthy. With trim and no excess,
        // check stays false and is returned as false.
        if (trim == false) {
            check = !check;
        } else if (trim == true && check == true) {
            check = trimStorage(usedSize, remainSize, maxAllowed);
        }
        return check;
    }

    @Override
    public synchronized void endCall(UUID uid) {
        if (uid != null) {
            String uuid = uid.toString();
            Recording crec = burstMap.get(uuid);

            if (crec != null) {
                DebugLog.debug1(2, "RVRE: endCall: close file uuid=", uuid);
                burstMap.remove(uuid);
                try {
                    crec.fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public synchronized void recordVoiceBlob(UUID uid, int idx, VoiceBuffer.VoiceBlob vblob) {
        if (uid != null && storageGood == true) {
            String uuid = uid.toString();
            Recording crec = burstMap.get(uuid);

            if (crec != null) {
                crec.framecount += vblob.state;
                try {
                    // BufferedOutputStream.write(int) writes only the low byte. Each blob is
                    // stored as one byte each of idx, length and offset, followed by data[0 ..
                    // length+offset-1]. For example, idx 3, length 40 and offset 2 write 3, 40, 2
                    // and then 42 data bytes.
                    crec.fos.write(idx);
                    crec.fos.write(vblob.length);
                    crec.fos.write(vblob.offset);
                    crec.fos.write(vblob.data, 0, vblob.length + vblob.offset);
                } catch (Exception e) {
                    // A failed write stops all further recording until startNewCall checks storage
                    // again.
                    storageGood = false;
                    DebugLog.debug1(1, "RVRE: recordVoiceBlob: Fail write blob uuid: ", uuid);
                    e.printStackTrace();
                }
            } else {
                DebugLog.debug1(2, "RVRE: recordVoiceBlob: Skip no file uuid: ", uuid);
            }
        }
    }

    public void setStorageHours(int hours) {
        storageHours = hours;
        // Changing the budget trims at once, and the result is not used.
        checkStorage(true);
    }

    @Override
    public UUID startNewCall() {
        // This only checks and never trims. A null UUID is returned when storage is bad, and the
        // other methods ignore a null UUID.
        storageGood = checkStorage(false);
        UUID cid = storageGood ? UUID.randomUUID() : null;
        DebugLog.debug3(8, "RVRE: new call uuid=", cid, ", s=", storageGood);
        return cid;
    }

    @Override
    public synchronized void startNewVoiceBurst(UUID uid, long stime, int etime, int idx) {
        if (uid != null && storageGood == true) {
            String uuid = uid.toString();
            // The name joins the call UUID, stime, etime and idx, for example "<uuid>-1000-250-4".
            String fname = String.format("%s-%d-%d-%d", uuid, stime, etime, idx);
            DebugLog.debug1(8, "RVRE: startNewVoiceBurst f=", fname);
            Recording crec = burstMap.get(uuid);
            // A burst still open for the same call is closed without renaming before it is
            // replaced.
            if (crec != null) {
                DebugLog.debug1(2, "RVRE: startNewVoiceBurst: close existing: uuid=", uuid);
                try {
                    crec.fos.close();
                } catch (Exception e) {
                }
                burstMap.remove(uuid);
            }
            try {
                crec = new Recording();
                crec.filename = fname;
                // FileOutputStream truncates any existing file of the same name.
                crec.fos = new BufferedOutputStream(new FileOutputStream(new File(directory, fname)));
                burstMap.put(uid.toString(), crec);
            } catch (Exception e) {
                storageGood = false;
                DebugLog.debug1(2, "RVRE: startNewVoiceBurst: Fail ", e);
                DebugLog.exception(e);
            }
        }
    }

    @Override
    public synchronized void stopVoiceBurst(UUID uid) {
        if (uid != null) {
            String uuid = uid.toString();
            Recording crec = burstMap.get(uuid);

            if (crec != null) {
                // The final name appends the summed frame count, for example
                // "<uuid>-1000-250-4-12.opus".
                String fname = String.format("%s-%d.opus", crec.filename, crec.framecount);
                // The entry is removed before closing, so a failing close still leaves the call
                // without an open burst.
                burstMap.remove(uid.toString());
                try {
                    crec.fos.close();
                    File otmp = new File(directory, crec.filename);
                    File nfile = new File(directory, fname);
                    otmp.renameTo(nfile);
                    DebugLog.debug1(8, "RVRE: stopVoiceBurst: f=", fname);
                } catch (Exception e) {
                    storageGood = false;
                    DebugLog.debug1(1, "RVRE: stopVoiceBurst: Fail write uuid: ", uuid);
                    e.printStackTrace();
                }
            } else {
                DebugLog.debug1(2, "RVRE: stopVoiceBurst: Skip no file uuid: ", uuid);
            }
        }
    }
}
