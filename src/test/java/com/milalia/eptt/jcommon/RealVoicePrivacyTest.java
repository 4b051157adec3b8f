/*
 * Runs a client and a server RealVoicePrivacy through one full exchange and checks that each step
 * agrees on both sides. makeCa creates a P-384 test CA once. issue then signs X.509 certificates
 * with it. These are built by hand from nested DER pieces made by der, name, time and spki, so
 * each side can be given the CA and a certificate for the other side's device key. The single test
 * runs these steps in order: challenge and response, a shared idle nonce, signed ephemeral key
 * exchange, a signalling HMAC trailer, and a signed, encrypted web transaction with its signed
 * reply.
 */
package com.milalia.eptt.jcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.common.Packet;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class RealVoicePrivacyTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); every certificate here is valid from a day
     * before NOW to a day after.
     */
    private static final long DAY = 86400000L;
    /**
     * Read once at class load, so the CA and all device certificates share one validity window
     * around the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Set by makeCa before any test runs; issue signs with its private key, so calling issue
     * before makeCa ends in an IllegalStateException.
     */
    private static KeyPair ca;
    private static String caPem;

    /** A RealVoicePrivacy with a new device key installed, as EcDsaKeyStore.generateKey does it. */
    private static class Side extends RealVoicePrivacy {
        Side() {
            byte[] k = generateEcDsaKey();
            // Splits the generated bytes into the first 48 and the next 97 (bytes 48 to 144); the
            // assert makes a rejected key fail the test here rather than at the first signature.
            assertTrue(setEcDsaKey(Arrays.copyOf(k, 48), Arrays.copyOfRange(k, 48, 145)));
        }
    }

    @BeforeClass
    public static void makeCa() throws Exception {
        // The CA key is on secp384r1, the curve whose signatures issue makes with SHA384withECDSA.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp384r1"));
        ca = g.generateKeyPair();
        // issue always writes "test CA" as issuer, so with the same subject and the CA's own
        // public key this certificate is self-issued and self-signed.
        caPem = issue(ca.getPublic().getEncoded(), "test CA", NOW - DAY, NOW + DAY);
    }

    @Test
    public void keyAgreementGivesBothSidesTheSameKeys() {
        Side client = new Side();
        Side server = new Side();
        // Each side gets the CA plus a certificate for the other side's device key through the
        // server-certificate setter, so on the server that setter holds the client's key.
        client.setIntermediatePublicKeyCertificate(caPem);
        client.setServerPublicKeyCertificate(issue(spki(server.getEcDsaPublicKey()), "ptt.test", NOW - DAY, NOW + DAY));
        server.setIntermediatePublicKeyCertificate(caPem);
        server.setServerPublicKeyCertificate(issue(spki(client.getEcDsaPublicKey()), "handset", NOW - DAY, NOW + DAY));
        // Shared buffers of 48 bytes each, the P-384 scalar size, that hold r and s of each
        // signature in turn.
        byte[] r = new byte[48];
        byte[] s = new byte[48];

        // Authenticate / KeyAgreement as RedundancyProtocol runs them
        byte[] challenge = client.generateChallenge();
        assertTrue(server.ecdsaSignData(challenge, r, s));
        assertTrue(client.verifyChallengeResponse(challenge, r, s));
        // The test gives both sides the same 12-byte idle nonce, the first 12 bytes of a fresh
        // server challenge, before either keyAgreement call.
        byte[] idleNonce = Arrays.copyOf(server.generateChallenge(), 12);
        client.setIdleNonce(idleNonce);
        server.setIdleNonce(idleNonce);
        byte[] serverEphemeral = server.getEcDhPublicKey();
        server.ecdsaSignData(serverEphemeral, r, s);
        // The client's ephemeral key is read before its own keyAgreement and signed after it,
        // reusing r and s once the server's values have been consumed.
        byte[] clientEphemeral = client.getEcDhPublicKey();
        assertTrue(client.keyAgreement(serverEphemeral, r, s, 0, true));
        client.ecdsaSignData(clientEphemeral, r, s);
        assertTrue(server.keyAgreement(clientEphemeral, r, s, 0, true));

        // signalling HMAC trailer
        Packet p = new Packet(64);
        // Builds a short signalling packet; end records its length before the HMAC trailer is
        // appended.
        p.pack8(16);
        p.pack8(1);
        p.pack16(7);
        int end = p.len;
        client.signSignalingPacketHmac(0, p);
        // The HMAC is read from 6 bytes past the packet body, 24 bytes long, so the trailer the
        // client appends must reach at least end + 30.
        assertTrue(server.verifySignalingHmacSignature(0, p, end, 0, Arrays.copyOfRange(p.data, end + 6, end + 30)));

        // signed, encrypted web transaction and the signed reply
        String json = "{\"auth\":{\"nonce\":\"0x01020304\"},\"data\":{\"type\":\"groups\"}}";
        byte[] sig = new byte[48];
        // The signature is made over the JSON text before the body is encrypted; the same sig
        // buffer later carries the server's reply signature.
        client.signTransaction(json, sig);
        byte[] body = json.getBytes();
        // body is encrypted and then decrypted in place, and the returned seq is passed to
        // decryption and to both verifyTransaction calls.
        int seq = client.encryptTransaction(body);
        assertFalse(Arrays.equals(json.getBytes(), body));
        assertTrue(server.decryptTransaction(seq, body));
        assertArrayEquals(json.getBytes(), body);
        assertTrue(server.verifyTransaction(seq, json, sig));
        server.signTransaction("{\"success\":{}}", sig);
        assertTrue(client.verifyTransaction(seq, "{\"success\":{}}", sig));
        // A reply changed by one character must fail, so the signature covers the text itself.
        assertFalse(client.verifyTransaction(seq, "{\"success\":{1}}", sig));
    }

    /** SubjectPublicKeyInfo of a 97-byte P-384 point. */
    private static byte[] spki(byte[] pub97) {
        // Builds SEQUENCE { SEQUENCE { OID, OID }, BIT STRING } with a leading 0 in the BIT STRING
        // for no unused bits; toByteArray yields the bare OID bytes only because each hex value
        // starts below 0x80, else it would prepend a 00 sign byte.
        return der(0x30, der(0x30, der(6, new BigInteger("2A8648CE3D0201", 16).toByteArray()),
                der(6, new BigInteger("2B81040022", 16).toByteArray())), der(3, new byte[] {0}, pub97));
    }

    /** An X.509 v3 certificate for the key, CN=cn, signed by the test CA, as PEM. */
    private static String issue(byte[] spki, String cn, long from, long to) {
        try {
            // The same algorithm bytes go inside tbs and after it, as X.509 requires the two to
            // match.
            byte[] alg = der(0x30, der(6, new BigInteger("2A8648CE3D040303", 16).toByteArray()));
            // TBSCertificate fields in X.509 order: version 2 (v3) under explicit tag [0], serial
            // 1 for every certificate, algorithm, issuer always "test CA", validity as two
            // UTCTimes, subject, then the key.
            byte[] tbs = der(0x30, der(0xA0, der(2, new byte[] {2})), der(2, new byte[] {1}), alg, name("test CA"),
                    der(0x30, time(from), time(to)), name(cn), spki);
            // The JDK returns the ECDSA signature DER-encoded; it is placed in a BIT STRING after
            // a 0 unused-bits byte.
            Signature s = Signature.getInstance("SHA384withECDSA");
            s.initSign(ca.getPrivate());
            s.update(tbs);
            byte[] cert = der(0x30, tbs, alg, der(3, new byte[] {0}, s.sign()));
            // The MIME encoder breaks the Base64 into 76-character lines joined by CRLF.
            return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert) + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            // Checked signing exceptions are rethrown unchecked, so tests and makeCa can call
            // issue inline.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] name(String cn) {
        // A Name of one RDN: SEQUENCE of SET of SEQUENCE holding the attribute OID bytes 55 04 03
        // and cn as a UTF8String (tag 0x0C).
        return der(0x30, der(0x31, der(0x30, der(6, new byte[] {0x55, 4, 3}), der(0x0C, cn.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] time(long t) {
        // UTCTime (tag 0x17) as YYMMDDHHMMSS plus Z, 13 ASCII characters.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        // The Z suffix means UTC; formatting in the default zone would shift the validity window
        // by the local offset.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, f.format(new Date(t)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[]... parts) {
        // Concatenates the parts into the content, then writes the tag, the DER length and the
        // content.
        ByteArrayOutputStream v = new ByteArrayOutputStream();
        for (byte[] p : parts)
            v.write(p, 0, p.length);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        int n = v.size();
        // The length takes one byte up to 127, 0x81 plus one byte for 128 to 255, and 0x82 plus
        // two bytes above that; for example 300 gives 82 01 2C, 200 gives 81 C8 and 5 gives 05.
        if (n > 255) {
            o.write(0x82);
            o.write(n >> 8);
        } else if (n > 127) {
            o.write(0x81);
        }
        // write keeps only the low 8 bits, so this is the whole short-form length or the last
        // long-form length byte.
        o.write(n);
        o.write(v.toByteArray(), 0, n);
        return o.toByteArray();
    }
}
