package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the platform's "AndroidKeyStore" provider, which the JVM (and Robolectric) lacks. Key
 * pairs made by its KeyPairGenerator (from a KeyGenParameterSpec: alias, key size or RSA parameters)
 * are kept in memory for the life of the process under their alias; its KeyStore finds, lists and
 * deletes them and hands out the private key and a certificate carrying the public key. install() adds the provider only where none of that name exists.
 */
public final class AndroidKeyStoreProvider extends Provider {

	public static final String NAME = "AndroidKeyStore";

	private static final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

	private static final class Entry {
		final PrivateKey key;
		final Certificate cert;
		final Date created = new Date();

		Entry(PrivateKey key, Certificate cert) {
			this.key = key;
			this.cert = cert;
		}
	}

	public static synchronized void install() {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new AndroidKeyStoreProvider());
		}
	}

	private AndroidKeyStoreProvider() {
		super(NAME, "1.0", "In-memory stand-in for the Android key store");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object param) {
				return new Store();
			}
		});
		// Only an RSA generator is registered here, while the platform provider also generates EC
		// key pairs.
		putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object param) {
				return new Generator();
			}
		});
	}

	/** A certificate that carries the public key of a generated pair and verifies against it. */
	static final class KeyCertificate extends Certificate {
		private final PublicKey publicKey;

		KeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		@Override
		public byte[] getEncoded() {
			return publicKey.getEncoded();
		}

		@Override
		public void verify(PublicKey key) throws SignatureException {
			if (!publicKey.equals(key)) throw new SignatureException("not signed by this key");
		}

		@Override
		public void verify(PublicKey key, String sigProvider) throws SignatureException {
			verify(key);
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}

		@Override
		public String toString() {
			return "KeyCertificate[" + publicKey.getAlgorithm() + "]";
		}
	}

	public static final class Generator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;
		private SecureRandom random;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// Only a KeyGenParameterSpec is accepted here; the platform also takes the older
			// KeyPairGeneratorSpec.
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
			}
			spec = (KeyGenParameterSpec) params;
			this.random = random;
		}

		@Override
		public KeyPair generateKeyPair() {
			if (spec == null) throw new IllegalStateException("not initialized");
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				AlgorithmParameterSpec p = spec.getAlgorithmParameterSpec();
				SecureRandom r = random != null ? random : new SecureRandom();
				if (p instanceof RSAKeyGenParameterSpec) {
					g.initialize(p, r);
				} else {
					g.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, r);
				}
				// The private key is an ordinary software RSA key with a readable encoding,
				// whereas private keys from the platform key store return no encoding.
				KeyPair kp = g.generateKeyPair();
				// The platform stores a self-signed X.509 certificate for a new pair; this stub
				// stores a KeyCertificate whose encoding is only the public key's.
				entries.put(spec.getKeystoreAlias(), new Entry(kp.getPrivate(), new KeyCertificate(kp.getPublic())));
				return kp;
			} catch (java.security.GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			Entry e = entries.get(alias);
			return e == null ? null : e.key;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Entry e = entries.get(alias);
			return e == null ? null : new Certificate[] {e.cert};
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			Entry e = entries.get(alias);
			return e == null ? null : e.cert;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			Entry e = entries.get(alias);
			return e == null ? null : e.created;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
				throw new KeyStoreException("only private keys with a certificate are kept");
			}
			entries.put(alias, new Entry((PrivateKey) key, chain[0]));
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("encoded keys are not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			// The platform key store keeps trusted certificate entries; this stub refuses them.
			throw new KeyStoreException("certificate entries are not supported");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			entries.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			synchronized (entries) {
				return Collections.enumeration(new java.util.ArrayList<>(entries.keySet()));
			}
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return entries.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			synchronized (entries) {
				for (Map.Entry<String, Entry> e : entries.entrySet()) {
					if (e.getValue().cert.equals(cert)) return e.getKey();
				}
			}
			return null;
		}

		/**
		 * Does nothing here; the platform provider throws UnsupportedOperationException.
		 */
		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		/**
		 * Ignores the stream here; the platform provider throws on a non-null one.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
}
