/*
 * Declares call operations: starting and ending calls by UUID, per-user voice bursts, and
 * recording voice blobs into a call.
 */
package app.ptt.network;

import java.util.UUID;

public interface CallService {

  public void startNewVoiceBurst(UUID userAuthenticationId, long systemTimeSeconds,
      int arbitrationPriority, int burstTimeLimit);

  void stopVoiceBurst(UUID userAuthenticationId);

  UUID startNewCall();

  void endCall(UUID id);

  void recordVoiceBlob(UUID callId, int iFrameCount, VoiceBuffer.VoiceBlob blob);

}
