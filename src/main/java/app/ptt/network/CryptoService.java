/*
 * Declares the security contract of the network layer: key agreement, public keys and nonces,
 * signing and verifying transactions, challenges and packet HMACs, and encrypting or decrypting
 * call data, idle messages and voice blobs. Most methods that build or read key material declare
 * CodecException, while checks report through boolean or int results. Setters such as setKey,
 * setIdleNonce, setGlobalSequenceStart and setVoicePrivacyVersion take inputs that later calls do
 * not receive as parameters, so an implementation keeps that state between calls. reset takes no
 * arguments and returns nothing.
 */
package app.ptt.network;

import codec.exception.CodecException;
import com.milalia.eptt.core.common.Packet;

public interface CryptoService {

  int getVoicePrivacyVersion();

  void setVoicePrivacyVersion(int ma);

  boolean keyAgreement(byte[] key, byte[] nonce, byte[] create, int sequenceStart, boolean sod)
      throws CodecException;

  /**
   * Data is passed as an array with an offset and length, and only a boolean comes back, so any
   * output travels through the passed array or the implementation's state.
   */
  boolean encryptCallData(int critData, int keyIndex, int offset, byte[] data, int length,
      int pack);

  boolean decryptCallData(int critData, int keyIndex, int offset, byte[] data, int length,
      int unpack);

  byte[] getEcDhPublicKey() throws CodecException;

  byte[] getTransactionNonce();

  int encryptTransaction(byte[] data) throws CodecException;

  boolean verifyTransaction(int transactionId, String name, byte[] data) throws CodecException;

  boolean verifyChallengeResponse(byte[] nonce, byte[] signature, byte[] certificate)
      throws CodecException;

  byte[] generateChallenge();

  /**
   * This check and the two set...Certificate methods report through an int rather than a boolean.
   */
  int isServerPublicKeyValid(String certificate);

  boolean encryptIdleMessage(Packet packetToEncrypt, int iv, int sequenceNum, int myGDT);

  boolean decryptIdleMessage(Packet packetToEncrypt, int iv, int myGDT, int nonce);

  boolean decryptTransaction(int nonce, byte[] key) throws CodecException;

  void setKey(int critData, byte[] cert, byte[] dTrue) throws CodecException;

  void setIdleNonce(byte[] idleNonce);

  int setIntermediatePublicKeyCertificate(String certificate);

  byte[] getEcDsaPublicKey() throws CodecException;

  boolean ecdsaSignData(byte[] keyDigest, byte[] nonce, byte[] signedData) throws CodecException;

  void signTransaction(String string, byte[] mKey) throws CodecException;

  void signSignalingPacketHmac(int ohMac, Packet nsp) throws CodecException;

  void signSodPacketHmac(int ohMac, Packet nsp) throws CodecException;

  boolean verifySignalingHmacSignature(int ohMac, Packet nsp, int ma, int hdr, byte[] tgCert)
      throws CodecException;

  boolean verifySodHmacSignature(int ohMac, Packet np, int ma, int hdr, byte[] tgCert)
      throws CodecException;

  boolean verifyDsaSignature(Packet nsp, int offset, byte[] hmac, byte[] tgCert, byte[] nonce)
      throws CodecException;

  /**
   * Returns nothing, so results travel through the passed blob or the implementation's state.
   */
  void encryptVoiceBlob(int withNonce, int blobSeq, VoiceBuffer.VoiceBlob voiceBlob)
      throws CodecException;

  void decryptVoiceBlob(int withNonce, int blobSeq, VoiceBuffer.VoiceBlob voiceBlob)
      throws CodecException;

  void setGlobalSequenceStart(int ipEgressServerUpTime, int initialSequence);

  int setServerPublicKeyCertificate(String certificate);

  void signListManagementTransaction(String location, byte[] noVersion, byte[] gtpStack)
      throws CodecException;

  byte[] getSha384(byte[] nspPub);

  byte[] reWrapRecordedCallKey(byte[] key) throws CodecException;

  void reset();
}
