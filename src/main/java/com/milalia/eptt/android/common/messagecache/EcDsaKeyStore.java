/*
 * Keeps the inherited EC signing key pair on disk across runs. The key material is 145 bytes: a
 * 48-byte private part followed by a 97-byte public part, and it is split that way before being
 * passed to setEcDsaKey. generateKey creates a new pair, activates it and saves the RSA-encrypted
 * blob as "keyfileE". loadKey first migrates a legacy "keyfile" into "keyfileE" when no
 * "EPTT_KEY_ALIAS" keystore entry exists. It then decrypts "keyfileE" and activates the key,
 * deleting the legacy file once that succeeds.
 */
package com.milalia.eptt.android.common.messagecache;

import android.content.Context;

import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class EcDsaKeyStore extends RealVoicePrivacy {
    private Context context;

    public EcDsaKeyStore(Context context) {
        this.context = context;
    }

    /**
     * Removes both the legacy and the encrypted key file, and touches no keystore entry.
     */
    public void deleteKeyFiles() {
        try {
            context.deleteFile("keyfile");
            context.deleteFile("keyfileE");
        } catch (Exception e) {
        }
    }

    public boolean generateKey() {
        Debugger.i("AVP", "generateKey.");

        boolean generated = false;
        byte[] n = generateEcDsaKey();
        // Only a 145-byte result is used: bytes 0 to 47 become priv and bytes 48 to 144 become
        // pub; any other length or null logs an error and returns false.
        if (n != null && n.length == 145) {
            Debugger.i("AVP", "generateEcDsaKey done length = " + n.length);
            byte[] priv = new byte[48];
            byte[] pub = new byte[97];
            System.arraycopy(n,   0, priv, 0, 48);
            System.arraycopy(n,  48,  pub, 0, 97);
            // If the key is set but the encrypted copy can't be saved, the key stays active in
            // memory while the method still returns false.
            if (!setEcDsaKey(priv, pub)) {
                Debugger.e("AVP", "failed to generate ec dsa key");
            } else {
                // Store the key
                FileOutputStream fileOut = null;
                try {
                    Debugger.i("AVP", "save key.");
                    byte[] encrypted = KeyStoreHelper.rsaEncrypt(n);
                    if (null != encrypted) {
                        fileOut = context.openFileOutput("keyfileE", Context.MODE_PRIVATE);
                        generated = writeKeyBytes(fileOut, encrypted);
                    }
                } catch (Exception e) {
                    Debugger.e("AVP", "failure writing keyfile", e);
                } finally {
                    if (null != fileOut) {
                        try {
                            fileOut.close();
                        } catch (Exception e2) {
                            // ignored
                        }
                    }
                }
            }
        } else {
            Debugger.e("AVP", "Unable to generate EcDsaKey");
        }
        return generated;
    }

    public boolean loadKey() {
        boolean set = false;
        // Without an entry for the key alias, re-encrypt the old key file into the new one
        boolean needEncrypt = false;
        FileInputStream fileIn = null;
        FileOutputStream fileOut = null;
        // Migration runs only when the keystore has no "EPTT_KEY_ALIAS" entry; any failure in this
        // block is swallowed, and loading then goes on from whatever "keyfileE" holds.
        if (!KeyStoreHelper.hasKey("EPTT_KEY_ALIAS")) {
            try {
                Debugger.i("AVP", "load old key");
                byte[] key = new byte[145]; // 48 + 97 = 145
                fileIn = context.openFileInput("keyfile");
                int rc = 0;
                // rc adds up both read counts, and a short file fails the check. A 100-byte legacy
                // file gives 48 + 52 = 100; an empty one gives -1 + -1 = -2. In both cases no
                // migration happens.
                rc += fileIn.read(key, 0,  48);
                rc += fileIn.read(key, 48, 97);
                Debugger.i("AVP", "  actual count " + rc + "expected count = 145");
                if (rc != 145) {
                    Debugger.e("AVP", "Failed to set ec dsa key read count wrong");
                } else {
                    // Store the key
                    fileOut = context.openFileOutput("keyfileE", Context.MODE_PRIVATE);
                    byte[] encrypted = KeyStoreHelper.rsaEncrypt(key);
                    if (null != encrypted) {
                        needEncrypt = writeKeyBytes(fileOut, encrypted);
                    }
                }
            } catch (Exception e) {
                // ignored
            } finally {
                if (null != fileIn) {
                    try {
                        fileIn.close();
                    } catch (Exception e2) {
                        // ignored
                    }
                }
                if (null != fileOut) {
                    try {
                        fileOut.flush();
                        fileOut.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }

        ByteArrayOutputStream out = null;
        try {
            Debugger.i("AVP", "load key");
            byte[] key = new byte[1024];
            out = new ByteArrayOutputStream();
            fileIn = context.openFileInput("keyfileE");
            int n;
            // The encrypted file is read in 1024-byte chunks, so a ciphertext of any length is
            // collected in full before RSA decryption.
            while ((n = fileIn.read(key)) != -1) {
                out.write(key, 0, n);
            }
            byte[] decrypted = KeyStoreHelper.rsaDecrypt(out.toByteArray());

            byte[] priv = new byte[48];
            byte[] pub = new byte[97];
            System.arraycopy(decrypted, 0, priv, 0, 48);
            System.arraycopy(decrypted,48,  pub, 0, 97);

            // The decrypted blob must be exactly 145 bytes for the key to be set; otherwise the
            // method returns false.
            if (decrypted.length != 145) {
                Debugger.e("AVP", "Failed to set ec dsa key read count wrong decrypted");
                set = false;
            } else {
                set = this.setEcDsaKey(priv, pub);
                if (!set) {
                    Debugger.e("AVP", "Failed to set ec dsa key");
                } else if (needEncrypt) {
                    // after re-encrypted, delete the old way encrypted key file
                    try {
                        context.deleteFile("keyfile");
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        } catch (Exception e) {
            Debugger.e("AVP", "failure reading keyfile, " + e.toString());
        } finally {
            if (null != fileIn) {
                try {
                    fileIn.close();
                } catch (Exception e) {
                    // ignored
                }
            }
            if (null != out) {
                try {
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
        return set;
    }

    /**
     * Writes the bytes one at a time and returns true when the loop finishes without an
     * IOException. It always closes fileOut when keyBytes is non-null, so the callers' own close
     * calls come after it.
     */
    private boolean writeKeyBytes(FileOutputStream fileOut, byte[] keyBytes) {
        boolean isSuccess = false;
        if (keyBytes != null) {
            try {
                int i = 0;
                for (byte keyByte : keyBytes) {
                    fileOut.write(keyByte);
                    i++;
                }
                isSuccess = i == keyBytes.length;
            } catch (IOException e) {
                Debugger.e("AVP", "failure writing keyfile", e);
            } finally {
                if (null != fileOut) {
                    try {
                        fileOut.close();
                    } catch (Exception e2) {
                        // ignored
                    }
                }
            }
        } else {
            Debugger.e("AVP", "Unable to generate EcDsaKey");
        }
        return isSuccess;
    }
}
