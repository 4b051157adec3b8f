/*
 * Implements the CryptoService interface by forwarding key setup, encryption, signing and
 * verification calls to a native JniVoicePrivacy object. Most cipher calls copy the native result
 * back over the caller's own buffer. The class also keeps MAC sequence counters in Java. A
 * transmit counter starts at 0 and is stamped into each outgoing signature. A receive counter
 * starts at -1 and is raised to each accepted sequence, so a later sequence that is not strictly
 * greater is rejected as a replay. setIdleNonce, a successful keyAgreement and setKey reset these
 * counters, and the stored version decides whether SOD packets use per-call counters or one shared
 * pair.
 */
package com.milalia.eptt.jcommon;

import codec.exception.CodecException;
import app.ptt.network.CryptoService;
import app.ptt.network.VoiceBuffer;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Voice privacy implementation backed by the native library.
 */
public class RealVoicePrivacy implements CryptoService {
    private final static String TAG = "RVP";

    /** Number of signaling sockets, each with its own MAC sequence counters. */
    private final static int SIG_SOCKETS_MAX = 2;

    /**
     * The native wrapper is created and initialised here, so every forwarding method below can use
     * jniVp without its own setup check.
     */
    protected RealVoicePrivacy() {
        Debugger.i(TAG, "NEW!");
        jniVp = new JniVoicePrivacy();
        jniVp.init();
    }

    //region Native methods
    @Override public byte[] generateChallenge() {
        return jniVp.generateChallenge();
    }
    @Override public byte[] getEcDhPublicKey() throws CodecException {
        return jniVp.getEcDhPublicKey();
    }
    @Override public byte[] getEcDsaPublicKey() throws CodecException {
        Debugger.i(TAG, "getEcDsaPublicKey");
        return jniVp.getEcDsaPublicKey();
    }
    /**
     * Resets the signaling, shared SOD and web counters but leaves the eight per-call SOD counters
     * unchanged. Receive counters go to -1 so that a first incoming sequence of 0 passes the
     * strictly-greater check.
     */
    @Override public void setIdleNonce(byte[] nonce) {
        jniVp.setIdleNonce(nonce);
        for (int n=0; n<SIG_SOCKETS_MAX; n++) {
            sigMacSequenceNumberTx[n] = 0;
            sigMacSequenceNumberRx[n] = -1;
        }
        sodMacSequenceNumberTxV2 = 0;
        sodMacSequenceNumberRxV2 = -1;
        webMacSequenceNumberTx = 0;
        webMacSequenceNumberRx = -1;
    }
    /**
     * Only the native layer gets these starting values; none of the Java-side MAC counters in this
     * class change.
     */
    @Override public void setGlobalSequenceStart(int vpMacSequenceNumberTx, int vpMacSequenceNumberRx) {
        jniVp.setGlobalSequenceStart(vpMacSequenceNumberTx, vpMacSequenceNumberRx);
    }
    @Override public int getVoicePrivacyVersion() {
        return version;
    }
    /**
     * The version is cached so that getVoicePrivacyVersion and the SOD sign and verify paths can
     * read it without a native call.
     */
    @Override public void setVoicePrivacyVersion(int version) {
        this.version = version;
        jniVp.setVoicePrivacyVersion(version);
    }
    @Override public int setServerPublicKeyCertificate(String serverCertificate) {
        return jniVp.setServerPublicKeyCertificate(serverCertificate);
    }

    @Override public int setIntermediatePublicKeyCertificate(String intermediateCertificate) {
        return jniVp.setIntermediatePublicKeyCertificate(intermediateCertificate);
    }

    @Override public int isServerPublicKeyValid(String nonce) {
        return jniVp.isServerPublicKeyValid(nonce);
    }
    @Override public boolean keyAgreement(byte[] publicKey, byte[] nonce,
            byte[] seedKey, int sizeOfSeedKey, boolean authenticate) throws CodecException {
        Debugger.i(TAG, "keyAgreement");
        // Counters are reset only when the native agreement succeeds. After a failed agreement,
        // every counter keeps its previous value.
        if (jniVp.keyAgreement(publicKey, nonce, seedKey, sizeOfSeedKey, 0, authenticate)) {
            for (int n=0; n<SIG_SOCKETS_MAX; n++) {
                sigMacSequenceNumberTx[n] = 0;
                sigMacSequenceNumberRx[n] = -1;
            }
            for (int n=0; n<8; n++) {
                sodMacSequenceNumberTxV3[n] = 0;
                sodMacSequenceNumberRxV3[n] = -1;
            }
            sodMacSequenceNumberTxV2 = 0;
            sodMacSequenceNumberRxV2 = -1;
            webMacSequenceNumberTx = 0;
            webMacSequenceNumberRx = -1;
            return true;
        } else
            return false;
    }
    /**
     * An index outside 0..7 is ignored without any native call. The slot's counters are reset
     * before the native call, so they stay reset even if a CodecException follows.
     */
    @Override public void setKey(int index, byte[] privateKey, byte[] publicKey) throws CodecException {
        if ((index >= 0) && (index < 8)) {
            sodMacSequenceNumberTxV3[index] = 0;
            sodMacSequenceNumberRxV3[index] = -1;

            if (!jniVp.setKey(index, privateKey, publicKey)) {
                throw new CodecException("JNI Failure");
            }
        }
    }
    public void setRecordedCallKey(byte[] callKey, byte[] cokRandomPart, int duration) throws CodecException {
        if (!jniVp.setRecordedCallKey(callKey, cokRandomPart, duration)) {
            throw new CodecException("JNI Failure");
        }
    }
    @Override public void encryptVoiceBlob(int index, int sequence, VoiceBuffer.VoiceBlob voiceBlob) throws CodecException {
        // The byte count is length plus offset, so native processes the buffer from index 0
        // through the end of the payload. For example, offset 4 and length 20 give 24 bytes, and
        // the same 24 bytes are overwritten below.
        byte[] result = jniVp.encryptVoiceBlob(index, sequence, voiceBlob.data, voiceBlob.length + voiceBlob.offset);
        if (result == null) {
            throw new CodecException("JNI Failure");
        } else {
            System.arraycopy(result, 0, voiceBlob.data, 0, voiceBlob.length + voiceBlob.offset);
        }
    }
    @Override public void decryptVoiceBlob(int index, int sequence, VoiceBuffer.VoiceBlob voiceBlob) throws CodecException {
        byte[] result = jniVp.decryptVoiceBlob(index, sequence, voiceBlob.data, voiceBlob.length + voiceBlob.offset);
        if (result == null) {
            throw new CodecException("JNI Failure");
        } else {
            System.arraycopy(result, 0, voiceBlob.data, 0, voiceBlob.length + voiceBlob.offset);
        }
    }
    /**
     * On null the packet is left untouched. Otherwise len bytes of the result replace packet.data
     * starting at ptr.
     */
    @Override public boolean encryptIdleMessage(Packet packet, int ptr, int len, int sequence) {
        byte[] result = jniVp.encryptIdleMessage(packet.data, ptr, len, sequence);
        if (result == null) {
            return false;
        } else {
            System.arraycopy(result, 0, packet.data, ptr, len);
            return true;
        }
    }
    @Override public boolean decryptIdleMessage(Packet packet, int ptr, int len, int sequence) {
        byte[] result = jniVp.decryptIdleMessage(packet.data, ptr, len, sequence);
        if (result == null) {
            return false;
        } else {
            System.arraycopy(result, 0, packet.data, ptr, len);
            return true;
        }
    }
    @Override public boolean encryptCallData(int controlWord, int sequence, int duration, byte[] data, int offset, int len) {
        // The native call takes data, offset and len before sequence and duration, which is a
        // different order from this method's parameters.
        byte[] result = jniVp.encryptCallData(controlWord, data, offset, len, sequence, duration);
        if (result == null) {
            return false;
        } else {
            System.arraycopy(result, 0, data, offset, len);
            return true;
        }
    }
    @Override public boolean decryptCallData(int controlWord, int sequence, int duration, byte[] data, int offset, int len) {
        byte[] result = jniVp.decryptCallData(controlWord, data, offset, len, sequence, duration);
        if (result == null) {
            return false;
        } else {
            System.arraycopy(result, 0, data, offset, len);
            return true;
        }
    }
    @Override public void signSignalingPacketHmac(int index, Packet packet)
            throws CodecException {
        // The HMAC covers packet.data up to packet.len before the trailer is appended. The trailer
        // is then written as 0x1D, 0xC, the 32-bit sequence and the first 24 HMAC bytes. index
        // must be 0 or 1, or the array access throws.
        byte[] hMac = jniVp.signSignalingPacketHmac(index, packet.data, packet.len,
                sigMacSequenceNumberTx[index]);
        if (hMac == null) {
            throw new CodecException("MAC key invalid");
        }
        packet.pack8(0x1D);
        packet.pack8(0xC);
        // Post-increment stamps the current value and then advances it, so the first packet after
        // a reset carries sequence 0.
        packet.pack32(sigMacSequenceNumberTx[index]++);
        packet.packData(hMac, 0, 24);
    }
    @Override public boolean verifySignalingHmacSignature(int index, Packet packet, int ptr, int sequence, byte[] hMac)
            throws CodecException {
        // Replay window: with a last accepted value of 5, sequences 3 and 5 are rejected while 6
        // or 9 pass, so gaps are allowed.
        if (sequence <= sigMacSequenceNumberRx[index]) {
            Debugger.i("EIC", "Sequence number replication "
                    + Integer.toString(sequence) + " <= " + Integer.toString(sigMacSequenceNumberRx[index]));
            return false; // Always fail on sequence number replication
        }
        if (jniVp.verifySignalingHmacSignature(index, packet.data, ptr, sequence, hMac)) {
            // The receive counter advances only after the native MAC check passes, so a forged
            // packet with a high sequence cannot push the window forward.
            sigMacSequenceNumberRx[index] = sequence;
            return true;
        }
        return false;
    }
    @Override public void signSodPacketHmac(int index, Packet packet) throws CodecException {
        byte[] hMac;
        int sequence;
        // Per-call counters apply only at version 3 or above with index 0..7. Any other
        // combination, including an out-of-range index at version 3, falls back to the shared
        // version 2 counter.
        if (version >= 3 && index >= 0 && index < 8) {
            sequence = sodMacSequenceNumberTxV3[index];
        } else {
            sequence = sodMacSequenceNumberTxV2;
        }
        hMac = jniVp.signSodPacketHmac(index, packet.data, packet.len, sequence);
        if (hMac == null) {
            throw new CodecException("MAC key invalid");
        }
        packet.pack8(0x1D);
        packet.pack8(0xB);
        packet.pack32(sequence);
        packet.packData(hMac, 0, 24);
        // The counter advances only after native signing returned a MAC and the trailer was
        // packed. A thrown CodecException leaves the sequence unused.
        if (version >= 3 && index >= 0 && index < 8) {
            sodMacSequenceNumberTxV3[index]++;
        } else {
            sodMacSequenceNumberTxV2++;
        }
    }
    @Override public boolean verifySodHmacSignature(int index, Packet packet, int ptr, int sequence,
            byte[] hMac) throws CodecException {
        int last;
        // The same version and index rule as signSodPacketHmac picks which receive counter this
        // packet is checked against and later updated.
        if (version >= 3 && index >= 0 && index < 8) {
            last = sodMacSequenceNumberRxV3[index];
        } else {
            last = sodMacSequenceNumberRxV2;
        }
        if (sequence <= last) {
            Debugger.i("EIC", "Sequence number replication on call " + index + ", "
                    + Integer.toString(sequence) + " <= " + Integer.toString(last));
            return false; // Always fail on sequence number replication
        }
        if (jniVp.verifySodHmacSignature(index, packet.data, ptr, sequence, hMac)) {
            if (version >= 3 && index >= 0 && index < 8) {
                sodMacSequenceNumberRxV3[index] = sequence;
            } else {
                sodMacSequenceNumberRxV2 = sequence;
            }
            return true;
        }
        return false;
    }
    @Override public int encryptTransaction(byte[] transaction) throws CodecException {
        byte[] result;
        // Pre-increment means the first transaction after a reset uses sequence 1. The counter
        // also advances when native fails and -1 is returned. On success the returned sequence is
        // the one the same nonce-based cipher used.
        webMacSequenceNumberTx++;
        result = jniVp.encryptIdleMessage(transaction, 0, transaction.length, webMacSequenceNumberTx);
        if (result == null) {
            return -1;
        } else {
            // result.length bytes are copied, so a native result longer than transaction would
            // throw IndexOutOfBoundsException.
            System.arraycopy(result, 0, transaction, 0, result.length);
            return webMacSequenceNumberTx;
        }
    }
    @Override public boolean decryptTransaction(int sequence, byte[] transaction) throws CodecException {
        // This only checks against webMacSequenceNumberRx. The value is raised by
        // verifyTransaction after a successful verification, and decryptTransaction itself never
        // raises it.
        if (sequence <= webMacSequenceNumberRx) {
            Debugger.i("EIC", "Sequence number replication "
                    + Integer.toString(sequence) + " <= " + Integer.toString(webMacSequenceNumberRx));
            return false;
        } else {
            byte[] result = jniVp.decryptIdleMessage(transaction, 0, transaction.length, sequence);
            if (result == null) {
                return false;
            } else {
                System.arraycopy(result, 0, transaction, 0, result.length);
                return true;
            }
        }
    }
    @Override public boolean ecdsaSignData(byte[] data, byte[] sigR, byte[] sigS) throws CodecException {
        // result[0:47] is r
        // result[48:95] is s
        byte[] result = jniVp.ecdsaSignData(data, data.length);
        if (result != null) {
            System.arraycopy(result, 0, sigR, 0, 48);
            System.arraycopy(result, 48, sigS, 0, 48);
            return true;
        } else {
            return false;
        }
    }
    @Override public void signListManagementTransaction(String headers, byte[] sigR, byte[] sigS)
            throws CodecException {
        // Headers are encoded as ISO Latin-1 here, while signTransaction and verifyTransaction use
        // the platform default charset from getBytes().
        byte[] headersBin = Helpers.stringToByteArray(headers, "iso-latin-1");
        if (!jniVp.signListManagementTransaction(headersBin, headersBin.length, sigR, sigR.length,
            sigS, sigS.length)) {
            throw new CodecException("JNI Failure");
        }
    }
    @Override public void signTransaction(String headers, byte[] signature) throws CodecException {
        byte[] headersBin = headers.getBytes();
        if (!jniVp.signTransaction(headersBin, headersBin.length, signature)) {
            throw new CodecException("JNI Failure");
        }
    }
    @Override public boolean verifyChallengeResponse(byte[] message, byte[] sigR, byte[] sigS)
            throws CodecException {
        return jniVp.verifyDsaSignatureInternal(message, message.length, sigR, sigS);
    }
    @Override public boolean verifyDsaSignature(Packet packet, int msgLength, byte[] nonce, byte[] sigR, byte[] sigS)
            throws CodecException {
        // The buffer is the first msgLength bytes of packet.data followed by the nonce. For
        // example, msgLength 40 and a 16-byte nonce give 56 bytes, with the nonce at positions
        // 40..55.
        byte[] buffer = new byte[nonce.length + msgLength];
        int n;
        // Copy the signalling message buffer into a separate byte[] because signatures must be done
        // on discrete byte[]s, which are not equivalent to contiguous fragments of a larger byte[].
        for (n = 0; n < msgLength; n++) {
            buffer[n] = packet.data[n];
        }
        for (; n < nonce.length + msgLength; n++) {
            buffer[n] = nonce[n - msgLength];
        }
        return jniVp.verifyDsaSignatureInternal(buffer, msgLength + nonce.length, sigR, sigS);
    }
    @Override public boolean verifyTransaction(int sequence, String headers, byte[] signature)
            throws CodecException {
        boolean miltiTransStat;
        byte[] headersBin = headers.getBytes();
        miltiTransStat = jniVp.verifyTransaction(headersBin, headersBin.length, signature);
        if (miltiTransStat) {
            // Recording the verified sequence makes later decryptTransaction calls reject any
            // sequence less than or equal to it.
            this.webMacSequenceNumberRx = sequence;
        }
        return miltiTransStat;
    }
    public void decryptRecordedVoiceBlob(int index, VoiceBuffer.VoiceBlob voiceBlob)
            throws CodecException {
        // Recorded voice is decrypted by index alone, with no sequence, over the same
        // offset-plus-length span used for live voice blobs.
        byte[] result = jniVp.decryptRecordedVoiceBlob(index,
                voiceBlob.data, voiceBlob.length + voiceBlob.offset);
        if (result == null) {
            throw new CodecException("JNI Failure");
        } else {
            System.arraycopy(result, 0, voiceBlob.data, 0, voiceBlob.length + voiceBlob.offset);
        }
    }
    /**
     * This does nothing: counters, version and native state all stay as they were.
     */
    @Override public void reset() {}
    @Override public byte[] reWrapRecordedCallKey(byte[] newWKTKdid) throws CodecException {
        byte[] temporaryWKTK;
        Debugger.i(TAG, "reWrapRecordedCallKey");
        temporaryWKTK = jniVp.reWrapRecordedCallKey(newWKTKdid);
        // The rewrapped key comes only from native, and a null result is turned into a
        // CodecException rather than returned.
        if (temporaryWKTK == null) {
            throw new CodecException("JNI Failure");
        }
        return temporaryWKTK;
    }

    @Override public byte[] getTransactionNonce() {
        return jniVp.getTransactionNonce();
    }

    @Override public byte[] getSha384(byte[] bytes) {
        // Hashing uses the standard Java SHA-384 digest, which gives 48 bytes, and does not touch
        // the native library. If the algorithm is unavailable, the trace is printed and null is
        // returned.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-384");
            digest.update(bytes);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected boolean setEcDsaKey(byte[] d, byte[] pub) {
        // Returns the native success flag unchanged and does not reset any MAC counter.
        Debugger.s(TAG, "setEcDsaKey, publicKey=" + Helpers.toHexString(pub));
        return jniVp.setEcDsaKey(d, pub);
    }
    protected byte[] generateEcDsaKey() {
        Debugger.i(TAG, "generateEcDsaKey");
        return jniVp.generateEcDsaKey();
    }
    //endregion Native methods
    private int[] sigMacSequenceNumberTx = new int[SIG_SOCKETS_MAX];
    /**
     * One transmit and one receive counter per signaling socket, indexed by the index argument of
     * the signaling MAC methods.
     */
    private int[] sigMacSequenceNumberRx = new int[SIG_SOCKETS_MAX];
    /**
     * Shared SOD counters, used below version 3 or when the index falls outside 0..7.
     */
    private int sodMacSequenceNumberTxV2;
    private int sodMacSequenceNumberRxV2;
    /**
     * Per-call SOD counters. Their size of 8 matches the 0..7 bound checked in setKey and in the
     * SOD MAC methods.
     */
    private int[] sodMacSequenceNumberTxV3 = new int[8];
    private int[] sodMacSequenceNumberRxV3 = new int[8];
    /**
     * Web transaction counters. The transmit side is pre-incremented on each encryption, and the
     * receive side is raised only by verifyTransaction.
     */
    private int webMacSequenceNumberTx;
    private int webMacSequenceNumberRx;
    private JniVoicePrivacy jniVp;
    /**
     * With the default of 2, SOD MACs use the shared counters until setVoicePrivacyVersion sets a
     * value of 3 or more.
     */
    private int version = 2;
}
