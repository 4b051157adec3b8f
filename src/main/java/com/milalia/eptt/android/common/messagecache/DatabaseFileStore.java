/*
 * Stores data in app-private files encrypted with the AES key under the "dbkey" alias, and reports
 * results through the WebserviceClient listener. Each read or write runs its own background
 * thread, and at most one Reader and one Writer are active at a time. The outcome of each request
 * reaches the listener from that thread as onResponse, onComplete or error. If the key is missing
 * when the store is built, the constructor deletes every known data file, because files from an
 * earlier key can no longer be read.
 */
package com.milalia.eptt.android.common.messagecache;

import android.content.Context;

import app.ptt.network.DebugLog;
import app.ptt.network.WebserviceClient;

import com.milalia.eptt.android.common.security.KeyStoreHelper;
import com.milalia.eptt.jcommon.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;

public final class DatabaseFileStore implements WebserviceClient {
    private final Context context;

    /**
     * The worker threads and the busy-read path call this without a null check, so
     * registerListener must come before the first readFile or writeFile.
     */
    private WebserviceClientListener listener = null;

    /**
     * Each worker clears its own field through clearReader or clearWriter before calling the
     * listener, so the listener may start the next request from inside its callback.
     */
    private Reader reader = null;
    private Writer writer = null;

    public DatabaseFileStore(Context context) {
        this.context = context;

        // Without a database key the stored files cannot be decrypted, so remove them
        if (!KeyStoreHelper.hasKey("dbkey")) {
            Debugger.i("RDB", "DB: no key, reset db");
            KeyStoreHelper.removeKey("dbkey");
            clearFiles();
        }
    }

    /**
     * Removes the numbered files 0.txt through 510.txt, the contacts and groups files, and every
     * file whose name starts with members-; files that don't exist cause no failure because
     * deleteFile drops all errors.
     */
    public void clearFiles() {
        int i = 0;
        while (i < 511) {
            deleteFile(Integer.toString(i) + ".txt");
            i++;
        }
        deleteFile("contacts.txt");
        deleteFile("groups.txt");
        deleteFilesWithPrefix("members-");
    }

    // Read request, returns response
    @Override
    public void readFile(String path) {
        if (reader != null) {
            Debugger.i("RDB", "DB: Busy: " + reader);
            // The busy error is sent from a new thread, as on the normal path, so the listener
            // never hears back inside this call; the running reader is left untouched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.error(0, "Reader busy");
                }
            }).start();
            return;
        }

        reader = new Reader(this, path);
        new Thread(reader).start();
    }

    // Deletes the named file
    @Override
    public void deleteFile(String name) {
        try {
            // The boolean result and any exception are both dropped, so callers can't tell whether
            // a file was actually removed.
            context.deleteFile(name);
        } catch (Exception e) {
            // ignored
        }
    }

    private void clearWriter() {
        writer = null;
    }

    @Override
    public void registerListener(WebserviceClientListener listener) {
        this.listener = listener;
    }

    // Write request
    @Override
    public boolean writeFile(String path, byte[] data) {
        // Unlike readFile, a busy write is reported only by the false return value and the
        // listener gets no call.
        if (writer != null) {
            Debugger.i("RDB", "DB: Busy: " + writer);
            return false;
        }
        writer = new Writer(this, path, data);
        new Thread(writer).start();
        return true;
    }

    private void clearReader() {
        reader = null;
    }

    // Deletes every file whose name starts with the given prefix
    @Override
    public void deleteFilesWithPrefix(final String wildcardStr) {
        File rootDir = this.context.getFilesDir();

        File[] matchingFiles = rootDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(wildcardStr);
            }
        });

        // listFiles returns null when the files directory can't be listed, and then nothing is
        // deleted; each delete result is ignored.
        if (matchingFiles != null) {
            for (File file : matchingFiles) {
                file.delete();
            }
        }
    }

    // Run in a separate thread
    private final class Reader implements Runnable {
        private final DatabaseFileStore owner;
        private final String fileName;

        Reader(DatabaseFileStore owner, String fileName) {
            this.owner = owner;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            FileInputStream file = null;
            byte[] plaintext = null;
            String message = null;

            // Read from disk
            try {
                // Error codes: 2 when the file can't be opened or the "dbkey" key is absent, and 0
                // when reading or decrypting throws, with the exception text as the message.
                file = context.openFileInput(fileName);
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Fail Reader.run: Connector.open: " + e.toString());
            }

            if (file != null && KeyStoreHelper.hasKey("dbkey")) {
                try {
                    int i;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // Copies the file one byte at a time until read returns -1, so the whole
                    // ciphertext is in memory before decryption.
                    for (i = file.read(); i >= 0; i = file.read()) {
                        out.write(i);
                    }

                    Debugger.i("RDB", "DB: loadfile decrypt data");
                    plaintext = KeyStoreHelper.decryptAesBytes(out.toByteArray(), "dbkey");
                } catch (Exception e) {
                    message = e.toString();
                    Debugger.w("RDB", "DB: Fail Reader.run: file.read: " + e.toString());
                    DebugLog.exception(e);
                } finally {
                    try {
                        file.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }

                owner.clearReader();
                // A decryption call that returns null without throwing also lands in the error
                // branch, and then message is still null.
                if (plaintext != null) {
                    owner.listener.onResponse(plaintext);
                } else {
                    owner.listener.error(0, message);
                }
                return;
            }

            owner.clearReader();
            owner.listener.error(2, "no file or key");
        }
    }

    // Run in a separate thread
    private final class Writer implements Runnable {
        private final DatabaseFileStore owner;
        private final String fileName;
        private final byte[] data;

        Writer(DatabaseFileStore owner, String fileName, byte[] data) {
            this.owner = owner;
            this.fileName = fileName;
            this.data = data;
        }

        @Override
        public void run() {
            FileOutputStream file = null;

            try {
                // MODE_PRIVATE replaces any earlier contents of the file; an open failure gives
                // error 0 and an encrypt or write failure gives error 1.
                file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Writer.run: open: " + fileName + ": " + e.toString());
                DebugLog.exception(e);
            }

            if (file == null) {
                owner.clearWriter();
                owner.listener.error(0, "no file or key");
                return;
            }

            try {
                byte[] encoded = KeyStoreHelper.encryptAesBytes(data, "dbkey");
                file.write(encoded);
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Writer.run: write: " + fileName + ": " + e.toString());
                DebugLog.exception(e);
                owner.clearWriter();
                owner.listener.error(1, e.toString());
                return;
            } finally {
                try {
                    file.close();
                } catch (Exception e) {
                    // ignored
                }
            }

            // Reached only after the encrypted bytes were written and the finally block closed the
            // stream.
            owner.clearWriter();
            owner.listener.onComplete();
        }
    }

}
