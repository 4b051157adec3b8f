package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;
import app.ptt.network.VoiceBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * This class provides frame positioning (where one frame is what we put into a voice blob).
 * Playback access of the recording time can be done, including jumping forward and back (though
 * jumping back is limited by the size of the PAST_BUFFER_SIZE_IN_FRAMES buffer)
 *
 */
public class FrameInputStream
{
    /**
     * Reads a file of records, each a flags byte, a length byte, a pad length byte, then
     * pad+length bytes. It keeps up to about 1000 frames already read so skipReverse can step back
     * without rereading.
     */
    private static final String TAG = "FIS";

    private static final int PAST_BUFFER_SIZE_IN_FRAMES = 1000; // allow jumping back
    private static final int FUTURE_BUFFER_SIZE_IN_FRAMES = 1000; // read ahead
    private static final int FILL_IF_MORE_THAN_FRAMES = 50;
    private static final int PACKETS_PER_READ = 100;

    private Helper helper;
    private File file;
    private BufferedInputStream fis;

    // contains the logical position of frames in the recording file
    private int frameCount = 0;
    private ArrayList<VoiceBuffer.VoiceBlob> pastBlobs;

    // the total number of frames in all blobs in pastBlobs
    private int pastFrameCount = 0;
    // contains the future (unread from fis) blobs
    private ArrayList<VoiceBuffer.VoiceBlob> futureBlobs;
    // contains the total number of frames in all blobs in futureBlobs
    private int futureFrameCount = 0;
    /**
     * Read size is sized from the last record seen. Example: 179*100 = 17900 bytes per read until
     * the first record updates it.
     */
    private int estimatedPacketSize = 179;
    private byte[] saved = null;

    public interface Helper
    {
        public VoiceBuffer.VoiceBlob allocateVoiceBlob();
        public boolean decryptBlob(int flags, VoiceBuffer.VoiceBlob blob);
        public int getFrameCount(VoiceBuffer.VoiceBlob blob);
    }

    public FrameInputStream(File inFile, Helper helper) {
        DebugLog.debug0(8, TAG + ": start");
        file = inFile;
        this.helper = helper;
        futureBlobs = new ArrayList<VoiceBuffer.VoiceBlob>();
        pastBlobs = new ArrayList<VoiceBuffer.VoiceBlob>();

        try {
            DebugLog.debug0(32, TAG + ": start: file=" +
                    file.getName() + ", len=" + file.length());
            fis = new BufferedInputStream(new FileInputStream(file));
        } catch (Exception e) {
            DebugLog.debug0(1, TAG + ": Fail FileInputStream: " + e);
        }
    }

    /**
     * Reads only when fewer than 950 frames are buffered ahead. A record split across reads is
     * kept in saved and placed first in the next read.
     */
    private void fill() throws Exception {
        DebugLog.debug0(8, TAG + ": fill" +
                ", eps=" + estimatedPacketSize +
                ", ffc=" + futureFrameCount + ", fis=" + fis);

        if ((futureFrameCount < (FUTURE_BUFFER_SIZE_IN_FRAMES - FILL_IF_MORE_THAN_FRAMES)) &&
                fis != null) {
            byte[] inputBuffer = new byte[estimatedPacketSize * PACKETS_PER_READ];
            int destOffset = 0;
            int endOffset;
            int s;
            int flags;

            endOffset = 0;

            if (saved != null) {
                // saved is always shorter than one record (at most 257 bytes), and the buffer is
                // at least 300 bytes, so it fits.
                System.arraycopy(saved, 0, inputBuffer, 0, saved.length);
                endOffset = saved.length;
                saved = null;
            }

            s = fis.read(inputBuffer, endOffset, (inputBuffer.length - endOffset));

            boolean eof = s <= 0;

            if (s > 0) {
                endOffset += s;
            } else {
                // At end of stream endOffset becomes 0 or -1, so leftovers are not parsed; bytes
                // already in saved are lost and not reported.
                endOffset = s;
            }

            boolean fail = false;
            int len;
            int padLen;

            while (((destOffset + 3) <= endOffset) && fail == false) {
                flags = (inputBuffer[destOffset] & 0xFF);
                len = (inputBuffer[destOffset + 1] & 0xFF);
                padLen = (inputBuffer[destOffset + 2] & 0xFF);

                // Example: length 200 with padLen 60 gives 260, which is rejected even though each
                // byte is in range.
                if ((len + padLen) > 255) {
                    throw new Exception("FrameInputStream.fill: " +
                            "failed len=" + len + ", padLen=" + padLen);
                }

                int wholeBlobLen = (3 + len + padLen);

                if ((destOffset + wholeBlobLen) <= endOffset) {
                    // drop empty blobs
                    if (len == 0) {
                        DebugLog.debug0(2, TAG +
                                ": got a 0 length blob. Drop it");
                        destOffset += 3 + padLen;
                        continue;
                    }

                    VoiceBuffer.VoiceBlob v = helper.allocateVoiceBlob();
                    v.length = len;
                    v.offset = padLen;
                    v.data = new byte[v.length + v.offset];
                    // The pad bytes come first in data, which is why offset equals padLen.
                    System.arraycopy(inputBuffer, (destOffset + 3), v.data, 0, v.data.length);
                    destOffset += 3 + len + padLen;

                    helper.decryptBlob(flags, v);

                    // state is reused to hold the blob's frame count, which all frame bookkeeping
                    // sums.
                    v.state = helper.getFrameCount(v);
                    futureBlobs.add(v);
                    futureFrameCount += v.state;
                    estimatedPacketSize = len + 3 + padLen;
                } else {
                    // we did not read in enough data for the full packet.
                    // quit processing. go back to the beginning of the
                    // partial and copy it into 'saved' for later.
                    fail = true;
                }
            }

            // Only a partial trailing record remains here, since the loop stops at the first
            // record that does not fit.
            if (destOffset < endOffset) {
                if (eof == false) {
                    len = (endOffset - destOffset);
                    DebugLog.debug0(8, TAG +
                        ": did not get whole packet. save for later" +
                        ", len=" + len);
                    saved = new byte[len];
                    System.arraycopy(inputBuffer, destOffset, saved, 0, saved.length);
                } else {
                    DebugLog.debug3(2, TAG + ": Yikes hit EOF and have data left over! ",
                        destOffset, " < ", endOffset);
                }
            }
        }
    }

    public synchronized boolean available() {
        boolean result;
        int a = -1;

        if (futureBlobs.size() > 0) {
            result = true;
        } else {
            try {
                if (fis != null) {
                    a = fis.available();
                } else {
                    a = 0;
                }
            } catch (Exception e) {
                DebugLog.debug0(8, TAG + ": Fail available: " + e);
            }

            result = (a > 0 ? true : false);
        }

        return result;
    }

    /**
     * Releases the buffered blobs and the file. Use skipForward/skipReverse to reposition
     * the file instead.
     */
    public synchronized void close() {
        DebugLog.debug0(8, TAG + ": close");

        pastBlobs.clear();
        futureBlobs.clear();
        frameCount = 0;
        pastFrameCount = 0;
        futureFrameCount = 0;
        saved = null;

        try {
            // Throws a NullPointerException if the file never opened; it is caught and fis is
            // still set to null.
            fis.close();
        } catch (Exception e) {
            DebugLog.debug0(1, TAG + ": close Fail: " + e);
        } finally {
            fis = null;
        }
    }

    // this keeps moving us forward in the file. frameCount does not decrease
    public synchronized VoiceBuffer.VoiceBlob getNextBlob() throws Exception {
        DebugLog.debug0(8, TAG + ": " +
                " getNextBlob" +
                " frameCount=" + frameCount);
        // After close, fis is null, so fill reads nothing and only buffered future blobs are
        // returned.
        fill();

        if (futureBlobs.size() > 0) {
            VoiceBuffer.VoiceBlob v = futureBlobs.get(0);
            int blobFrames = v.state;

            futureBlobs.remove(0);
            pastBlobs.add(v);
            futureFrameCount -= blobFrames;
            pastFrameCount += blobFrames;
            frameCount += blobFrames;

            // Trims whole blobs from the oldest end, so pastFrameCount can end a little under
            // 1000.
            while (pastFrameCount > PAST_BUFFER_SIZE_IN_FRAMES &&
                    pastBlobs.size() > 0) {
                VoiceBuffer.VoiceBlob oldest = pastBlobs.get(0);
                pastBlobs.remove(0);
                pastFrameCount -= oldest.state;
            }

            return v;
        } else {
            return null;
        }
    }


    /**
     * Gets the amount of *frames* preceding the current read position. This can also be
     * thought of as the file position.
     *
     * @return offset in frames of the current read position
     */
    public synchronized int getPosition() {
        DebugLog.debug0(8, TAG + ": getPosition: " + frameCount);
        return frameCount;
    }

    public synchronized boolean reset() {
        DebugLog.debug0(8, TAG + ": reset");
        close();
        try {
            DebugLog.debug0(32, TAG + ": reset: file=" +
                    file.getName() + ", len=" + file.length());
            fis = new BufferedInputStream(new FileInputStream(file));
            return true;
        } catch (Exception e) {
            DebugLog.debug0(1, TAG + ": reset Fail new: " + e);
            return false;
        }
    }


    /**
     * Returns true if the frames were skipped, false otherwise.
     */
    public synchronized boolean skipForward(int offset) throws Exception {
        // offset can afford to be negative, which would keep us at our current
        // location
        DebugLog.debug0(8, TAG + ": skipForward by " + offset);

        int frames = frameCount + offset;
        VoiceBuffer.VoiceBlob v;

        // Always reads at least one blob, so an offset of 0 or less still advances by one blob.
        do {
            v = getNextBlob();
        } while (frameCount < frames && v != null);

        return (v != null);
    }

    /**
     * Jump "backwards" a certain amount of frames to reprocess them as input again. Jumps
     * beyond the buffered past blobs reopen the file and skip forward.
     *
     * @param offset number of frames to go back
     */
    public synchronized boolean skipReverse(int offset) throws Exception {
        int targetCount = (frameCount - offset);

        DebugLog.debug0(8, TAG + ": skipReverse by " + offset);

        boolean ok = true;

        if (targetCount < 0) {
            ok = reset();

            if (ok == false) {
                DebugLog.debug0(2, TAG + ": skipReverse Fail reset by " + offset);
            }
        } else if (targetCount < (frameCount - pastFrameCount)) {
            // we need a file position that is prior to the current
            // contents of pastBlobs, so start over and skip forward.
            ok = reset();

            if (ok == true) {
                // reset zeroes frameCount, so targetCount serves as an absolute frame from the
                // start.
                ok = (targetCount == 0) || skipForward(targetCount);
            } else {
                DebugLog.debug0(2, TAG + ": skipReverse Fail skipForward reset by " + offset);
            }
        } else {
            int index = (pastBlobs.size() - 1);

            // Moves whole blobs, so it may stop up to one blob before targetCount.
            while (frameCount > targetCount && index >= 0) {
                VoiceBuffer.VoiceBlob v = pastBlobs.get(index);
                int blobFrames = v.state;

                pastBlobs.remove(index);
                futureBlobs.add(0, v);
                --index;
                futureFrameCount += blobFrames;
                pastFrameCount -= blobFrames;
                frameCount -= blobFrames;
            }
        }

        return ok;
    }
}
