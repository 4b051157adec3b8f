/*
 * Declares voice recording and playback keyed by integer call ids, with VoiceBlob as the unit of
 * voice data passed between recorder, player and callers. allocateVoiceBlob and release pair up
 * the blob lifecycle, and recorder events reach a listener that is set per call.
 */
package app.ptt.network;

import com.milalia.eptt.core.common.Packet;

public interface VoiceBuffer {
  public interface VoiceBufferListener {
    /**
     * @param errorCode identifier of the error
     * @param errorMesg descriptive of error.
     */
    void error(int errorCode, String errorMesg);

    void recordComplete();

    /**
     *
     * @param voiceBlob the blob of voice.
     */
    void recordedVoiceBlob(VoiceBlob voiceBlob);

    /**
     *
     * @param samples the recorded samples.
     */
    void recordedVoiceData(short[] samples);

    void voiceBlobBurstComplete();
  }

  class VoiceBlob {

    /**
     * Counter shared by all blobs; each constructor call takes the next value as its id.
     */
    private static int nextId;
    public int id;

    public byte[] data = null;
    public int length = 0;
    public int offset = 0;
    public int state = 0;

    public VoiceBlob() {
      id = nextId++;
    }

    /**
     * Writes length bytes starting at index 0 of data, ignoring offset, with one unpack8 per byte,
     * so data must already hold at least length bytes.
     */
    public void readFrom(Packet packet, int length) {
      this.length = length;
      for (int i = 0; i < length; i++) {
        data[i] = (byte) packet.unpack8();
      }
    }

    /**
     * Deep-copies the whole data array, not just the first length bytes, and keeps the same id,
     * although constructing the copy still advances nextId. A null or empty array leaves the
     * copy's data null.
     */
    public VoiceBlob clone() {
      VoiceBlob copyTo = new VoiceBlob();
      copyTo.id = id;
      copyTo.length = length;
      copyTo.offset = offset;
      if ((data != null) && (data.length > 0)) {
        copyTo.data = new byte[data.length];
        System.arraycopy(data, 0, copyTo.data, 0, data.length);
      } else {
        copyTo.data = null;
      }

      return copyTo;
    }
  }

  VoiceBlob recordSamples(short[] ps);

  int getFrameCount(VoiceBlob blob, boolean valid);

  int getVocoderFormat();

  int stopPlayback(int callId);

  VoiceBlob createFillBlob(int callId, int seq);

  int playBlob(int callId, VoiceBlob voiceBlob);

  int getRecorderState(int callId);

  int startVoiceRecord(int callId);

  int stopVoiceRecord(int callId);

  int startPlayback(int callId);

  void setRecorderObserver(int callId, VoiceBufferListener voiceBufferListener);

  VoiceBlob allocateVoiceBlob();

  void release(VoiceBlob voiceBlob);

  int getVocoderFormat(VoiceBlob blob);

  void cleanupCall(int callId);

  int getFramesPerBlob();
}
