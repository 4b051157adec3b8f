/*
 * Stands in for the product's native voice-privacy library (JNI library "jnivp"), which is not
 * available: the same members RealVoicePrivacy calls, in plain Java over the JDK providers
 * (EC secp384r1, HmacSHA384, AES). The server stand-in mirrors this scheme; as the scheme is
 * symmetric, one instance of this class per client connection can play the server side.
 *
 * Keys and formats
 *   EC keys: P-384 (secp384r1). Private key d = 48 bytes big-endian, public key = 97 bytes
 *   04 || X48 || Y48. Signatures: ECDSA with SHA-384, raw r48 || s48 (the DER form turned into two
 *   fixed 48-byte big-endian numbers).
 *   Server certificate (config vpInfo.CERTIFICATE) and bundle (vpInfo.CERTBUNDLE): PEM text of
 *   X.509 certificates holding a P-384 key. The certificate's key verifies everything the server
 *   signs (challenge response, ephemeral key, DSA-signed packets).
 *   isServerPublicKeyValid(serverName): 1 no readable certificate; 12 the certificate is not
 *   signed by a bundle certificate (by itself when the bundle is empty); 10 the certificate or a
 *   bundle certificate is outside its notBefore..notAfter; 11 the subject CN is not serverName
 *   (case ignored); 0 valid. No root is built in: the bundle arrives with the configuration.
 *   Issuing one: an X.509 v3 certificate, subject CN=<server name>, signed (SHA384withECDSA) by
 *   the bundle's key, or self-signed with no bundle.
 *
 * Key agreement (keyAgreement(peerPub97, r, s, ...)): (r, s) must verify over peerPub97 with the
 *   certificate key; Z = ECDH(own ephemeral from getEcDhPublicKey, peerPub97), the 48-byte X.
 *   K(label) = HMAC-SHA384(key Z, ASCII label), 48 bytes:
 *     "sig-active"  signalling MAC key of the connection the agreement ran on (index 0 when the
 *                   last argument is true, else index 1), "sig-other" the other connection's,
 *     "sod"         signalling-on-data MAC key, "web" transaction HMAC key,
 *     "idle"        first 32 bytes: AES-256 key of idle messages and web transactions,
 *     "call"        first 32 bytes: AES-256 key that wraps per-call keys.
 * MACs (48 bytes, callers keep the first 24 on packets):
 *   signalling / SoD: HMAC-SHA384(K, seq32 || bytes[0, len)); transaction: HMAC-SHA384(K"web",
 *   headers); list management: HMAC-SHA384(K"web", nonce4 || headers), nonce 4 random bytes.
 * Ciphers (AES-CTR, length kept):
 *   idle / web: key K"idle", IV = seq32 || idleNonce12.
 *   call key: setKey(idx, key32, token9) takes key32 wrapped as AES-256-ECB(K"call", call key)
 *   (the server wraps it with each member's own K"call").
 *   voice blob: call key, IV = token9 || 01 || globalSequenceStart32 || seq8 || 00.
 *   call data (location): call key, IV = token9 || 02 || opcode32 || seq8 || 00.
 *   recorded call key: reWrapRecordedCallKey unwraps key32 as above and stores it as
 *   iv12 || AES-GCM(key, iv12), key = first 32 bytes of HMAC-SHA384(own ECDSA d48, "rec");
 *   recorded blobs decrypt like voice blobs with the stored token and sequence start.
 */
package com.milalia.eptt.vplib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JniVoicePrivacy {
    private static final SecureRandom RANDOM = new SecureRandom();

    private ECParameterSpec curve;
    private KeyPair dsa;
    private KeyPair ecdh;
    private X509Certificate serverCert;
    private Collection<? extends Certificate> bundle = new ArrayList<>();
    private final byte[][] sigKey = new byte[2][];
    private byte[] sodKey, webKey, idleKey, callWrapKey, idleNonce;
    private final byte[][] callKey = new byte[8][];
    private final byte[][] callToken = new byte[8][];
    private final int[] globalStart = new int[8];
    private byte[] recKey, recToken;
    private int recStart;

    public void init() {
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp384r1"));
            curve = p.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    //region ECDSA
    public byte[] generateEcDsaKey() {
        try {
            KeyPair k = newPair();
            return concat(fixed(((ECPrivateKey) k.getPrivate()).getS()), encode(k.getPublic()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Installs the pair only if a signature made with d verifies with pub. */
    public boolean setEcDsaKey(byte[] d, byte[] pub) {
        try {
            PrivateKey priv = KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(new BigInteger(1, d), curve));
            byte[] probe = generateChallenge();
            byte[] sig = sign(priv, probe, probe.length);
            if (!verify(decode(pub), probe, probe.length, Arrays.copyOf(sig, 48), Arrays.copyOfRange(sig, 48, 96)))
                return false;
            dsa = new KeyPair(decode(pub), priv);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] getEcDsaPublicKey() {
        return dsa == null ? null : encode(dsa.getPublic());
    }

    public byte[] ecdsaSignData(byte[] data, int len) {
        try {
            return sign(dsa.getPrivate(), data, len);
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks r||s over msg[0, len) with the server certificate's key. */
    public boolean verifyDsaSignatureInternal(byte[] msg, int len, byte[] r, byte[] s) {
        return serverCert != null && verify(serverCert.getPublicKey(), msg, len, r, s);
    }
    //endregion

    //region Certificates
    public int setServerPublicKeyCertificate(String pem) {
        serverCert = null;
        try {
            serverCert = (X509Certificate) certificates(pem).iterator().next();
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public int setIntermediatePublicKeyCertificate(String pem) {
        bundle = new ArrayList<>();
        try {
            bundle = certificates(pem);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public int isServerPublicKeyValid(String serverName) {
        if (serverCert == null)
            return 1;
        Collection<Certificate> issuers = new ArrayList<>(bundle);
        if (issuers.isEmpty())
            issuers.add(serverCert);
        boolean signed = false;
        for (Certificate issuer : issuers) {
            try {
                serverCert.verify(issuer.getPublicKey());
                signed = true;
            } catch (Exception e) {
                // not this issuer
            }
        }
        if (!signed)
            return 12;
        try {
            serverCert.checkValidity();
            for (Certificate c : bundle)
                ((X509Certificate) c).checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return 10;
        }
        for (String part : serverCert.getSubjectX500Principal().getName().split(",")) {
            if (part.equalsIgnoreCase("CN=" + serverName))
                return 0;
        }
        return 11;
    }
    //endregion

    //region Key agreement
    public byte[] generateChallenge() {
        return random(48);
    }

    /** A new ephemeral ECDH pair each call; keyAgreement uses the latest one. */
    public byte[] getEcDhPublicKey() {
        try {
            ecdh = newPair();
            return encode(ecdh.getPublic());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean keyAgreement(byte[] peerPub, byte[] r, byte[] s, int flags, int unused, boolean primary) {
        if (ecdh == null || !verifyDsaSignatureInternal(peerPub, peerPub.length, r, s))
            return false;
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(ecdh.getPrivate());
            ka.doPhase(decode(peerPub), true);
            byte[] z = ka.generateSecret();
            sigKey[primary ? 0 : 1] = hmac(z, "sig-active".getBytes(StandardCharsets.US_ASCII));
            sigKey[primary ? 1 : 0] = hmac(z, "sig-other".getBytes(StandardCharsets.US_ASCII));
            sodKey = hmac(z, "sod".getBytes(StandardCharsets.US_ASCII));
            webKey = hmac(z, "web".getBytes(StandardCharsets.US_ASCII));
            idleKey = Arrays.copyOf(hmac(z, "idle".getBytes(StandardCharsets.US_ASCII)), 32);
            callWrapKey = Arrays.copyOf(hmac(z, "call".getBytes(StandardCharsets.US_ASCII)), 32);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //endregion

    //region Signalling and web MACs
    public byte[] signSignalingPacketHmac(int idx, byte[] d, int len, int seq) {
        return hmac(sigKey[idx], int32(seq), Arrays.copyOf(d, len));
    }

    public boolean verifySignalingHmacSignature(int idx, byte[] d, int end, int seq, byte[] mac) {
        return same(signSignalingPacketHmac(idx, d, end, seq), mac);
    }

    public byte[] signSodPacketHmac(int idx, byte[] d, int len, int seq) {
        return hmac(sodKey, int32(seq), Arrays.copyOf(d, len));
    }

    public boolean verifySodHmacSignature(int idx, byte[] d, int end, int seq, byte[] mac) {
        return same(signSodPacketHmac(idx, d, end, seq), mac);
    }

    public boolean signTransaction(byte[] h, int len, byte[] out) {
        byte[] mac = hmac(webKey, Arrays.copyOf(h, len));
        if (mac == null)
            return false;
        System.arraycopy(mac, 0, out, 0, Math.min(out.length, mac.length));
        return true;
    }

    public boolean verifyTransaction(byte[] h, int len, byte[] sig) {
        return same(hmac(webKey, Arrays.copyOf(h, len)), sig);
    }

    public boolean signListManagementTransaction(byte[] h, int hl, byte[] nonce, int nl, byte[] out, int ml) {
        System.arraycopy(random(nl), 0, nonce, 0, nl);
        byte[] mac = hmac(webKey, Arrays.copyOf(nonce, nl), Arrays.copyOf(h, hl));
        if (mac == null)
            return false;
        System.arraycopy(mac, 0, out, 0, Math.min(ml, mac.length));
        return true;
    }

    public byte[] getTransactionNonce() {
        return random(4);
    }
    //endregion

    //region Ciphers
    public void setIdleNonce(byte[] nonce) {
        idleNonce = nonce.clone();
    }

    public byte[] encryptIdleMessage(byte[] d, int off, int len, int seq) {
        return ctr(idleKey, d, off, len, int32(seq), idleNonce);
    }

    public byte[] decryptIdleMessage(byte[] d, int off, int len, int seq) {
        return ctr(idleKey, d, off, len, int32(seq), idleNonce);
    }

    public void setVoicePrivacyVersion(int version) {
        // the scheme above is the same for every version
    }

    public void setGlobalSequenceStart(int idx, int seq) {
        if (idx >= 0 && idx < 8)
            globalStart[idx] = seq;
    }

    public boolean setKey(int idx, byte[] wrappedKey, byte[] token) {
        byte[] key = unwrapCallKey(wrappedKey);
        if (key == null || token == null)
            return false;
        callKey[idx] = key;
        callToken[idx] = token.clone();
        return true;
    }

    public byte[] encryptVoiceBlob(int idx, int seq, byte[] d, int len) {
        try {
            return ctr(callKey[idx], d, 0, len, callToken[idx], new byte[] {1}, int32(globalStart[idx]), new byte[] {(byte) seq, 0});
        } catch (RuntimeException e) {
            return null;
        }
    }

    public byte[] decryptVoiceBlob(int idx, int seq, byte[] d, int len) {
        return encryptVoiceBlob(idx, seq, d, len);
    }

    public byte[] encryptCallData(int idx, byte[] d, int off, int len, int seq, int opcode) {
        try {
            return ctr(callKey[idx], d, off, len, callToken[idx], new byte[] {2}, int32(opcode), new byte[] {(byte) seq, 0});
        } catch (RuntimeException e) {
            return null;
        }
    }

    public byte[] decryptCallData(int idx, byte[] d, int off, int len, int seq, int opcode) {
        return encryptCallData(idx, d, off, len, seq, opcode);
    }

    public byte[] reWrapRecordedCallKey(byte[] wrappedKey) {
        try {
            byte[] key = unwrapCallKey(wrappedKey);
            byte[] iv = random(12);
            return concat(iv, gcm(Cipher.ENCRYPT_MODE, iv, key));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean setRecordedCallKey(byte[] stored, byte[] token, int sequenceStart) {
        try {
            recKey = gcm(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, 12), Arrays.copyOfRange(stored, 12, stored.length));
            recToken = token.clone();
            recStart = sequenceStart;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] decryptRecordedVoiceBlob(int seq, byte[] d, int len) {
        try {
            return ctr(recKey, d, 0, len, recToken, new byte[] {1}, int32(recStart), new byte[] {(byte) seq, 0});
        } catch (RuntimeException e) {
            return null;
        }
    }
    //endregion

    //region Helpers
    private KeyPair newPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(curve, RANDOM);
        return g.generateKeyPair();
    }

    private static byte[] sign(PrivateKey key, byte[] data, int len) throws Exception {
        Signature s = Signature.getInstance("SHA384withECDSA");
        s.initSign(key);
        s.update(data, 0, len);
        byte[] der = s.sign();
        // DER SEQUENCE { INTEGER r, INTEGER s }; short lengths for P-384
        int rl = der[3];
        return concat(fixed(new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rl))),
                fixed(new BigInteger(1, Arrays.copyOfRange(der, 6 + rl, 6 + rl + der[5 + rl]))));
    }

    private static boolean verify(PublicKey key, byte[] msg, int len, byte[] r, byte[] s) {
        try {
            byte[] a = new BigInteger(1, r).toByteArray();
            byte[] b = new BigInteger(1, s).toByteArray();
            Signature v = Signature.getInstance("SHA384withECDSA");
            v.initVerify(key);
            v.update(msg, 0, len);
            return v.verify(concat(new byte[] {0x30, (byte) (a.length + b.length + 4), 2, (byte) a.length}, a,
                    new byte[] {2, (byte) b.length}, b));
        } catch (Exception e) {
            return false;
        }
    }

    private static Collection<? extends Certificate> certificates(String pem) throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /** AES-256-ECB decryption of the 32-byte wrapped call key with K"call". */
    private byte[] unwrapCallKey(byte[] wrappedKey) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(callWrapKey, "AES"));
            return wrappedKey.length == 32 ? c.doFinal(wrappedKey) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] gcm(int mode, byte[] iv, byte[] data) throws Exception {
        byte[] k = Arrays.copyOf(hmac(fixed(((ECPrivateKey) dsa.getPrivate()).getS()), "rec".getBytes(StandardCharsets.US_ASCII)), 32);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c.doFinal(data);
    }

    /** AES-CTR over d[off, off+len) with the IV made of ivParts; null if a key or part is missing. */
    private static byte[] ctr(byte[] key, byte[] d, int off, int len, byte[]... ivParts) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(concat(ivParts)));
            return c.doFinal(d, off, len);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac m = Mac.getInstance("HmacSHA384");
            m.init(new SecretKeySpec(key, "HmacSHA384"));
            for (byte[] p : parts)
                m.update(p);
            return m.doFinal();
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean same(byte[] mac, byte[] expected) {
        return mac != null && expected != null && expected.length <= mac.length
                && MessageDigest.isEqual(Arrays.copyOf(mac, expected.length), expected);
    }

    private PublicKey decode(byte[] pub) throws Exception {
        if (pub.length != 97 || pub[0] != 4)
            throw new IllegalArgumentException("not an uncompressed P-384 point");
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, 1, 49)), new BigInteger(1, Arrays.copyOfRange(pub, 49, 97)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curve));
    }

    private static byte[] encode(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        return concat(new byte[] {4}, fixed(w.getAffineX()), fixed(w.getAffineY()));
    }

    /** A non-negative number as exactly 48 big-endian bytes. */
    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[48];
        int n = Math.min(b.length, 48);
        System.arraycopy(b, b.length - n, out, 48 - n, n);
        return out;
    }

    private static byte[] int32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }
    //endregion
}
