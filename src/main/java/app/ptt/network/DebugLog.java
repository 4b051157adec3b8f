/*
 * Provides a static logging front end whose level filter and output sink are process-wide static
 * state. Each debugN call fills its unused arguments with null and funnels into debug9, which
 * checks the filter, takes a buffer from the installed sink, appends the level name, message and
 * non-null arguments, and hands the buffer to the sink's output. Exceptions skip the filter and go
 * to the sink's exception hook, or to standard output when no sink exists. hexDump formats bytes
 * into one shared buffer under a lock.
 */
package app.ptt.network;

/**
 * Static logging front end. Messages that pass the level filter are formatted and handed to the
 * installed {@link #out} instance.
 */
public abstract class DebugLog {
  public static final int EXCEPTION = 0x00000010;
  public static final int STATE = 0x00000004;
  public static final int DEBUG = 0x00000008;
  public static final int WARN = 0x00000002;
  public static final int ERROR = 0x00000001;
  public static final int DEBUG_SENSITIVE = 0x00000020;
  public static final int MAX_MESG_LENGTH = 160;

  /**
   * Equals 0x1F, so every level except DEBUG_SENSITIVE (0x20) passes by default.
   */
  public static final int DEFAULT_FILTER = (ERROR | WARN | STATE | DEBUG | EXCEPTION);
  private static int filter = DEFAULT_FILTER;
  /**
   * Installed sink; it is protected and static, so a subclass can assign it, and every message is
   * routed through it.
   */
  protected static DebugLog out;


  /**
   * Single buffer shared by all hexDump calls and reused on each one.
   */
  private static StringBuffer hexDumpBuf = new StringBuffer(1024);

  public DebugLog() {
  }

  protected abstract void output(int level, StringBuffer buf);

  protected abstract void exception(int level, StringBuffer buf, Throwable throwable);

  protected abstract StringBuffer allocateStringBuffer();

  public static void debug0(int level, String mesg) {
    debug9(level, mesg, null, null, null, null, null, null, null, null, null);
  }

  public static void debug1(int level, String mesg, Object arg0) {
    debug9(level, mesg, arg0, null, null, null, null, null, null, null, null);
  }

  public static void debug2(int level, String mesg, Object arg0, Object arg1) {
    debug9(level, mesg, arg0, arg1, null, null, null, null, null, null, null);
  }

  public static void debug3(int level, String mesg, Object arg0, Object arg1, Object arg2) {
    debug9(level, mesg, arg0, arg1, arg2, null, null, null, null, null, null);
  }

  public static void debug4(int level, String mesg, Object arg0, Object arg1, Object arg2,
      Object arg3) {
    debug9(level, mesg, arg0, arg1, arg2, arg3, null, null, null, null, null);
  }

  public static void debug5(int level, String mesg, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4) {
    debug9(level, mesg, arg0, arg1, arg2, arg3, arg4, null, null, null, null);
  }

  public static void debug6(int level, String mesg, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4, Object arg5) {
    debug9(level, mesg, arg0, arg1, arg2, arg3, arg4, arg5, null, null, null);
  }

  public static void debug7(int level, String mesg, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4, Object arg5, Object arg6) {
    debug9(level, mesg, arg0, arg1, arg2, arg3, arg4, arg5, arg6, null, null);
  }

  public static void debug8(int level, String mesg, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
    debug9(level, mesg, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, null);
  }

  public static void debug9(int level, String mesg, Object arg0, Object arg1, Object arg2,
      Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
    // A level passes only when all of its bits are set in the filter; for example, ERROR|WARN (3)
    // needs both bits, and DEBUG_SENSITIVE fails under DEFAULT_FILTER.
    if ((filter & level) != level) {
      return;
    }

    StringBuffer buf = getBuf();
    // With no sink installed, getBuf returns null, so the message is dropped here.
    if (buf == null) {
      return;
    }

    // Arguments are appended back to back in their toString form, with no separators; null
    // arguments leave no trace.
    buf.append(getLevelName(level)).append(": ").append(mesg);
    if (arg0 != null) {
      buf.append(arg0);
    }

    if (arg1 != null) {
      buf.append(arg1);
    }

    if (arg2 != null) {
      buf.append(arg2);
    }

    if (arg3 != null) {
      buf.append(arg3);
    }

    if (arg4 != null) {
      buf.append(arg4);
    }

    if (arg5 != null) {
      buf.append(arg5);
    }

    if (arg6 != null) {
      buf.append(arg6);
    }

    if (arg7 != null) {
      buf.append(arg7);
    }

    if (arg8 != null) {
      buf.append(arg8);
    }

    if (out != null) {
      out.output(level, buf);
    } else {
      System.out.println("Level: " + level + ": " + buf);
    }
  }

  /**
   * Not subject to the filter: the throwable goes to the sink with the EXCEPTION level and a null
   * buffer, or is printed with its stack trace when no sink exists.
   */
  public static void exception(Throwable throwable) {
    if (out != null) {
      out.exception(EXCEPTION, null, throwable);
    } else {
      System.out.println(throwable.toString());
      throwable.printStackTrace();
    }
  }

  private static StringBuffer getBuf() {
    if (out == null) {
      return null;
    }

    return out.allocateStringBuffer();
  }

  public static int getFilter() {
    return filter;
  }

  /**
   * The change is reported to the sink at STATE level before the new value is stored, without
   * consulting either the old or the new filter.
   */
  public static void setFilter(int filter) {
    if (out != null) {
      StringBuffer buf = getBuf().append("DEBUG: setFilter: ").append(filter);
      out.output(STATE, buf);
    }

    DebugLog.filter = filter;
  }

  /**
   * Each byte from off to off+len becomes two lowercase hex digits, with a space before every
   * fourth byte after the first; for example, 0A FF 01 02 03 gives "0aff0102 03". The shared
   * buffer itself is returned, so the next call replaces its contents.
   */
  public static StringBuffer hexDump(byte[] b, int off, int len) {
    synchronized (hexDumpBuf) {
      hexDumpBuf.delete(0, hexDumpBuf.length());
      for (int i = 0; i < len; i++) {
        // Masking with 0xff maps negative bytes to 0..255, so toHexString yields at most two
        // digits instead of eight.
        String s = Integer.toHexString((b[off + i]) & 0xff);

        if ((i > 0) && (i % 4 == 0)) {
          hexDumpBuf.append(" ");
        }

        if (s.length() < 2) {
          hexDumpBuf.append("0");
        }

        hexDumpBuf.append(s);
      }

      return hexDumpBuf;
    }
  }

  /**
   * Matches only single level values; a combined mask such as ERROR|WARN yields UNKNOWN. WARN
   * carries a leading space so it has the same five-character width as ERROR, STATE and DEBUG.
   */
  public static String getLevelName(int level) {
    if (level == ERROR) {
      return "ERROR";
    } else if (level == WARN) {
      return " WARN";
    } else if (level == STATE) {
      return "STATE";
    } else if (level == DEBUG) {
      return "DEBUG";
    } else if (level == DEBUG_SENSITIVE) {
      return "SENSITIVE";
    } else if (level == EXCEPTION) {
      return "EXCEPTION";
    }

    return "UNKNOWN";
  }
}
