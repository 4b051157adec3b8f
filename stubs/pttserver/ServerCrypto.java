/*
 * Server-side half of the voice-privacy scheme, for the PTT server stand-in (PttServer). It mirrors
 * the client's Java replacement of the voice-privacy library (com.milalia.eptt.vplib.JniVoicePrivacy):
 * P-384 keys (public key 04 || X48 || Y48), ECDSA-SHA384 signatures as r48 || s48, ECDH secret Z
 * (48-byte X), keys K(label) = HMAC-SHA384(Z, label), signalling MAC = HMAC-SHA384(K, seq32 ||
 * bytes) of which the first 24 bytes travel. It also issues the stand-in's own X.509 certificate
 * (subject CN = server name, SHA384withECDSA) as PEM text for the config's vpInfo.CERTIFICATE.
 */
package pttserver;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ServerCrypto {
    static final SecureRandom RANDOM = new SecureRandom();

    private ServerCrypto() {
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp384r1"));
        return g.generateKeyPair();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] encode(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] out = new byte[97];
        out[0] = 4;
        System.arraycopy(fixed(w.getAffineX()), 0, out, 1, 48);
        System.arraycopy(fixed(w.getAffineY()), 0, out, 49, 48);
        return out;
    }

    /** Decodes 04 || X || Y on the curve of the given key. */
    static PublicKey decode(byte[] pub, PublicKey sameCurve) throws Exception {
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(pub, 1, 49)), new BigInteger(1, Arrays.copyOfRange(pub, 49, 97)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, ((ECPublicKey) sameCurve).getParams()));
    }

    /** r48 || s48 */
    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA384withECDSAinP1363Format");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    static boolean verify(PublicKey key, byte[] data, byte[] r, byte[] s) {
        try {
            Signature v = Signature.getInstance("SHA384withECDSAinP1363Format");
            v.initVerify(key);
            v.update(data);
            return v.verify(concat(r, s));
        } catch (Exception e) {
            return false;
        }
    }

    static byte[] ecdh(PrivateKey own, PublicKey peer) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(own);
        ka.doPhase(peer, true);
        return ka.generateSecret();
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(key, "HmacSHA384"));
            for (byte[] p : parts)
                mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] label(byte[] z, String label) {
        return hmac(z, label.getBytes(StandardCharsets.US_ASCII));
    }

    /** AES-256-ECB of a 32-byte key with a wrapping key, as a device's call keys arrive. */
    static byte[] wrap(byte[] wrapKey, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "AES"));
            return c.doFinal(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] int32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[48];
        int n = Math.min(b.length, 48);
        System.arraycopy(b, b.length - n, out, 48 - n, n);
        return out;
    }

    /** A self-signed X.509 v3 certificate of keys, subject and issuer CN=name, as PEM. */
    static String certificate(KeyPair keys, String name, Date notBefore, Date notAfter) throws Exception {
        byte[] ecdsaSha384 = der(0x30, new byte[] {6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 3});
        byte[] cn = der(0x30, der(0x31, der(0x30, new byte[] {6, 3, 0x55, 4, 3}, der(0x0c, name.getBytes(StandardCharsets.UTF_8)))));
        byte[] tbs = der(0x30,
                der(0xa0, der(2, new byte[] {2})),
                der(2, new BigInteger(63, RANDOM).add(BigInteger.ONE).toByteArray()),
                ecdsaSha384, cn,
                der(0x30, time(notBefore), time(notAfter)),
                cn, keys.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA384withECDSA");
        s.initSign(keys.getPrivate());
        s.update(tbs);
        byte[] cert = der(0x30, tbs, ecdsaSha384, der(3, new byte[] {0}, s.sign()));
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert)
                + "\n-----END CERTIFICATE-----\n";
    }

    private static byte[] time(Date d) {
        boolean utc = d.getTime() < 2524608000000L; // UTCTime up to 2049, GeneralizedTime after
        SimpleDateFormat f = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, f.format(d).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[]... content) {
        byte[] body = concat(content);
        int n = body.length;
        byte[] len = n < 128 ? new byte[] {(byte) n} : n < 256 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(new byte[] {(byte) tag}, len, body);
    }
}
