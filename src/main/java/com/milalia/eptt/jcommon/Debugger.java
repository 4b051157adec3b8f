/*
 * Collects log messages in memory and writes them in batches to a rotating set of files named
 * debug-0 up to debug-(maxDebugFiles-1) in one directory, while passing each message straight to
 * an Observer. The static e, w, i and s methods hand a level and text to the DebugLog helpers.
 * output and exception forward entries to the observer, add them to the shared buffer list and
 * call flush once it holds bufferFlushSize entries. flush rotates to the next file when needed,
 * writes each entry on its own line and clears the list.
 */
package com.milalia.eptt.jcommon;

import app.ptt.network.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Debugger extends DebugLog
{
    // buffer contents before writing to the log file
    public static final int BUFFER_FLUSH_SIZE = 20;
    /**
     * Initial capacity for allocateStringBuffer; a longer message still fits because a
     * StringBuffer grows.
     */
    private static final int BUFFER_LENGTH = 256;

    // Prefix to log filename
    public static final String DEBUG_FILENAME_PREFIX = "debug-";

    private static final String TAG = "Debugger";

    // month-day hour:minute:second.millis zone
    private static final String TIMESTAMP_FORMAT = "MM-dd HH:mm:ss.SSS z";

    // Max number of debug files (rotating order)
    public static final int DEFAULT_maxDebugFiles = 10;
    // Maximum size of each debug file. After this, a new file will be created.
    private static final long DEFAULT_maxFileSize = 1000000L;

    // size in ms to allow a single debug file to remain in use.
    private static final long LOG_ROTATION_DURATION = 1000 * 60 * 60 * 24;

    /**
     * Static, so it is shared by every instance: create does not clear it, and entries buffered
     * before a replacement are written to the new instance's file.
     */
    private static List<StringBuffer> buffers = new LinkedList<StringBuffer>();
    private static int bufferFlushSize = BUFFER_FLUSH_SIZE;
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            TIMESTAMP_FORMAT, Locale.US);

    private Observer observer = null;

    private String directory = null;

    private int maxDebugFiles;
    private long maxFileSize;
    private PrintStream fout = null;
    private File currentDebugFile = null;
    /**
     * Time the current file was opened, not the time of the last write; flush rotates once more
     * than LOG_ROTATION_DURATION (86,400,000 ms, one day) has passed since then.
     */
    private long lastLogTime = 0;
    private int nextDebugFileNum = 0;

    /**
     * Receives each message when it is logged, whenever the buffer later reaches the file; it must
     * not be null, because openNewFile, output and exception call it without a check.
     */
    public interface Observer
    {
        void e(String tag, String message);

        void exception(String tag, String message, Throwable t);

        void i(String tag, String message);

        void s(String tag, String message);

        void w(String tag, String message);

    }

    /**
     * Creates the directory if needed, then picks the starting file and opens it; with a null
     * directory it only warns and returns, leaving fout null until a flush calls openNewFile.
     */
    private Debugger(String directory, Observer observer, int maxDebugFiles, long maxDebugFileSize) {
        this.observer = observer;
        this.directory = directory;
        this.maxDebugFiles = maxDebugFiles;
        this.maxFileSize = maxDebugFileSize;

        if (directory == null) {
            w(TAG, "Fail directory null");
            return;
        } else {
            File f = new File(directory);

            f.mkdirs();

            if (f.exists() != true) {
                w(TAG, "Fail invalid directory");
            }
        }
        boolean append = determineStartingFileNum();
        openNewFile(append);
    }

    private synchronized void closeFile() {
        if (fout != null) {
            fout.close();
            fout = null;
        }
    }

    public static void create(String logFileDirectory, Observer observer) {
        Debugger.create(logFileDirectory, observer, DEFAULT_maxDebugFiles, DEFAULT_maxFileSize);
    }

    /**
     * Closes the file without flushing, so entries still in the static buffer list stay there
     * until a later flush.
     */
    public static void destroy() {
        if (out != null) {
            ((Debugger) out).closeFile();
        }
        out = null;
    }

    // continue with the most recently modified debug file; returns whether to append to it
    private boolean determineStartingFileNum() {
        boolean append;
        File f;
        long lastModified;
        int start = -1;
        long newestFileLastModified = Long.MIN_VALUE;
        long newestFileSize = 0;

        // getDebugFile never returns null and a missing file has lastModified 0, so every index is
        // compared and the strict > keeps the lowest index among ties; with no files, debug-0 wins
        // with size 0 and is appended to.
        for (int i = 0; i < maxDebugFiles; ++i) {
            f = getDebugFile(i);

            if (f != null) {
                lastModified = f.lastModified();

                if (lastModified > newestFileLastModified) {
                    newestFileLastModified = lastModified;
                    newestFileSize = f.length();
                    start = i;
                }
            }
        }

        // if no files, start at 0
        if (start != -1) {
            nextDebugFileNum = start;
        }

        // if the last modified file was > maxFileSize, do not append to it
        append = true;
        // Example with defaults: the newest is debug-9 at 1,200,000 bytes, above 1,000,000, so the
        // start becomes (9 + 1) % 10 = 0 and debug-0 is truncated.
        if (newestFileSize > maxFileSize) {
            append = false;
        }

        // if !append send start to next file
        if (append == false) {
            nextDebugFileNum = (nextDebugFileNum + 1) % maxDebugFiles;
        }

        return append;
    }

    public static void e(String tag, String string) {
        debug2(1, tag, " ", string);
    }

    public static void e(String tag, String msg, Exception e) {
        debug4(1, tag, " ", msg, " ", e);

        e.printStackTrace();
    }

    public static Debugger getInstance() {
        return (Debugger) out;
    }

    public static String getTime() {
        Date d = Calendar.getInstance().getTime();
        return sdf.format(d);
    }

    public static void i(String tag, String string) {
        debug7(8, tag, " ", string, null, null, null, null, null);
    }

    /**
     * Opens the file at nextDebugFileNum, truncating it unless append is true, then advances the
     * index so the next rotation uses the following slot; if opening fails, the observer is told
     * and the index stays.
     */
    private synchronized void openNewFile(boolean append) {
        observer.i(TAG, "openNewFile: " + nextDebugFileNum + ", append: " + append + ", 0x" +
                Integer.toHexString(DebugLog.getFilter()).toUpperCase());

        currentDebugFile = getDebugFile(nextDebugFileNum);

        try {
            if (fout != null) {
                fout.close();
            }

            fout = new PrintStream(new FileOutputStream(currentDebugFile, append));
            lastLogTime = System.currentTimeMillis();

            nextDebugFileNum = (nextDebugFileNum + 1) % maxDebugFiles;
        } catch (FileNotFoundException e) {
            observer.e("DEBUGGER", "FAILURE OPENING NEW FILE: " + currentDebugFile);
        }
    }

    public static void s(String tag, String msg) {
        debug2(32, tag, " ", msg);
    }

    public static void setBufferFlushSize(int flush) {
        bufferFlushSize = flush;
    }

    public static void w(String tag, String string) {
        debug2(2, tag, " ", string);
    }

    public static void w(String tag, String msg, Exception e) {
        debug4(2, tag, " ", msg, " ", e);
    }

    protected synchronized StringBuffer allocateStringBuffer() {
        return new StringBuffer(BUFFER_LENGTH);
    }

    /**
     * With a throwable, its stack trace becomes a second entry, so one call can add two entries
     * toward the flush threshold.
     */
    protected void exception(int p, StringBuffer msg, Throwable t) {
        synchronized(this) {
            observer.exception("ESCHAT", msg != null ? msg.toString() : null, t);

            buffers.add(msg);

            if (t != null) {
                synchronized (this) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter (sw);

                    t.printStackTrace(pw);

                    pw.flush();
                    pw.close();

                    buffers.add(sw.getBuffer());
                }
            }
            if (buffers.size() >= bufferFlushSize) {
                flush();
            }
        }
    }

    /**
     * Rotates first when no file is open, the file is over a day old, or it exceeds maxFileSize; a
     * single flush can therefore push a file past that size. The list is cleared even when no file
     * could be opened, so those entries are dropped.
     */
    public synchronized void flush() {
        if ((fout == null) ||
                (currentDebugFile == null) ||
                (System.currentTimeMillis() - lastLogTime > LOG_ROTATION_DURATION) ||
                currentDebugFile.length() > maxFileSize) {
            openNewFile(false);
        }

        if (fout != null) {
            int s = buffers.size();

            for (int i = 0; i < s; ++i) {
                try {
                    // A null entry, which exception adds when msg is null, throws here and is
                    // skipped.
                    fout.append(buffers.get(i).toString());
                    fout.append("\n");
                } catch (Exception e) {
                    // a failed write to the log file cannot be logged itself
                }
            }

            fout.flush();
        } else {
            observer.e("DEBUGGER", "FLUSH FAILURE. CLEARING BUFFERS");
        }

        buffers.clear();
    }

    public String getDebugDirectory() {
        return directory;
    }

    public File getDebugFile(int fileNum) {
        return new File(getDebugFileName(fileNum));
    }

    public String getDebugFileName(int fileNum) {
        return directory + "/" + DEBUG_FILENAME_PREFIX + Integer.toString(fileNum);
    }

    public int getMaxDebugFiles() {
        return maxDebugFiles;
    }

    /**
     * Prefixes the timestamp and sends the text to the observer by level: 1, 4 and 16 go to e, 2
     * to w, 8 to i and 32 to s, while any other level reaches only the file.
     */
    protected synchronized void output(int p, StringBuffer message) {
        try {
            message.insert(0, getTime() + ": ");
        } catch (StringIndexOutOfBoundsException e) {
            observer.w(TAG, "Failed to insert time into message: " +
                    BUFFER_LENGTH + ": " + message.length() + ": " + message);
        }

        switch (p) {
        case 1:
            observer.e("ESCHAT", message.toString());
            break;
        case 4:
            observer.e("ESCHAT", message.toString());
            break;
        case 16:
            observer.e("ESCHAT", message.toString());
            break;
        case 2:
            observer.w("ESCHAT", message.toString());
            break;
        case 8:
            observer.i("ESCHAT", message.toString());
            break;
        case 32:
            observer.s("ESCHAT", message.toString());
            break;

        default:
            break;
        }

        buffers.add(message);
        if (buffers.size() >= bufferFlushSize) {
            flush();
        }
    }

    /**
     * Closes the previous instance's file before installing the new one as out.
     */
    public static void create(String logFileDirectory,
            Observer observer,
            int maxDebugFiles,
            long maxDebugFileSize) {
        Debugger instance = getInstance();

        if (instance != null) {
            instance.closeFile();
        }

        out = new Debugger(logFileDirectory, observer, maxDebugFiles, maxDebugFileSize);
        DebugLog.setFilter(255);
    }
}
