/*
 * Static helpers for hex conversion, for checking activation codes and user or group names, and
 * for converting between strings and bytes under one process-wide text encoding. The shared
 * systemEncoding field, switched by setSystemEncoding, decides which character rules, length
 * limits and charset the checks, conversions and limit getters use, so changing it alters every
 * later result. Name checks run the length and byte limits first, then an encodability check on
 * the whole string, then a per-character test.
 */
package com.milalia.eptt.core.common;

import java.nio.charset.Charset;

public class Helpers {
	private static Charset iso88591charset = Charset.forName("ISO-8859-1");
	private static Charset utf8charset = Charset.forName("UTF-8");
	/**
	 * Starts as ISO-8859-1; only the two Charset fields above are ever assigned to it, which is
	 * why the rest of the class compares charsets by identity with ==.
	 */
	private static Charset systemEncoding = iso88591charset;

    /**
     * Parses two hex digits per output byte, so "0aFF" gives {0x0A, (byte) 0xFF}; a pair that is
     * not hex is skipped by the catch and leaves that byte at 0.
     */
    public static byte[] toBytes(String str) {
        if (str == null) {
            return null;
        }

        int size = str.length();
        byte[] data = new byte[size / 2];

        for (int i = 0, j = 0; i < size; i += 2, ++j) {
            String byteStr = str.substring(i, i + 2);
            try {
                data[j] = (byte) Integer.parseInt(byteStr, 16);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }

        return data;
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    /**
     * Writes each byte from start up to start + length as two uppercase hex digits, high nibble
     * first.
     */
    public static String toHexString(byte[] data, int start, int length) {
        // Indexes 0–9 hold the ASCII digits and 10–15 the letters A–F.
        char[] serenityMap = new char[16];

        for (int i = 0; i < 10; ++i) {
            serenityMap[i] = (char) (0x30 + i);
        }
        for (int i = 0; i < 6; ++i) {
            serenityMap[10 + i] = (char) (0x41 + i);
        }

        StringBuilder buf = new StringBuilder();
        int val;
        for (int i = start; i < start + length; ++i) {
            // Masking gives 0–255, so byte -1 becomes 255, which maps to indexes 15 and 15 and
            // writes "FF".
            val = data[i] & 0xFF;
            buf.append(serenityMap[val / 16]);
            buf.append(serenityMap[val % 16]);
        }
        return buf.toString();
    }

    /**
     * Pads the lowercase hex form to eight digits and prefixes "0x": 255 gives "0x000000ff", and
     * -1 already has eight digits and gives "0xffffffff".
     */
    public static String toFixedHexString(int val) {
        String str = Integer.toHexString(val);
        while (str.length() < 8) {
            str = "0" + str;
        }
        return "0x" + str;
    }

    /**
     * Accepts only ASCII letters, digits and '.'; null is rejected, while an empty string passes
     * because the loop never runs.
     */
    public static boolean isStringValidActivationCode(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (!(c >= 'A' && c <= 'Z') &&
                !(c >= 'a' && c <= 'z') &&
                !(c >= '0' && c <= '9') &&
                !(c == '.')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used in ISO-8859-1 mode: ASCII letters, digits, '.', and the Latin-1 range 0xC0–0xFF with
     * 0xD7 and 0xF7 left out.
     */
    private static boolean isIsoLatin1CharacterValidUserOrGroupName(char c) {
        boolean ok = false;
        if (  (c >= 'A' && c <= 'Z') ||
              (c >= 'a' && c <= 'z') ||
              (c >= '0' && c <= '9') ||
              (c == '.') ||
              (c >= 0xc0 && c <= 0xd6) ||  // Accented Latin letters
              (c >= 0xd8 && c <= 0xdf) ||
              (c >= 0xe0 && c <= 0xf6) ||
              (c >= 0xf8 && c <= 0xff)) {
				ok = true;
			}
            return ok;
    }

    /**
     * Used in UTF-8 mode on code points: everything above 0xFF passes, plus ASCII letters, digits,
     * '.', a fixed set of ASCII punctuation given by decimal code, and the same Latin-1 ranges as
     * the ISO-8859-1 check, written in decimal.
     */
    public static boolean isUtf8CharacterValidUserOrGroupName(int c) {
        boolean ok = false;
        if (  (c > 0xff) ||  // Anything beyond Latin-1 is accepted
                    (c >= 65 && c <= 90) ||
                    (c >= 97 && c <= 122) ||
                    (c >= 48 && c <= 57) ||
                    (c == 46) ||
                    (c == 33) ||
                    (c == 35) ||
                    (c == 36) ||
                    (c == 38) ||
                    (c == 39) ||
                    (c == 42) ||
                    (c == 43) ||
                    (c == 45) ||
                    (c == 47) ||
                    (c == 61) ||
                    (c == 63) ||
                    (c == 94) ||
                    (c == 95) ||
                    (c == 96) ||
                    (c == 123) ||
                    (c == 124) ||
                    (c == 125) ||
                    (c == 126) ||
                    (c >= 192 && c <= 214) ||
                    (c >= 216 && c <= 223) ||
                    (c >= 224 && c <= 246) ||
                    (c >= 248 && c <= 255)) {
                ok = true;
            }
        return ok;
    }

    private static boolean isStringValidUserOrGroupName(String str) {
	    // Rejects the whole string at once if any character cannot be written in the current
	    // encoding, such as a character above 0xFF in ISO-8859-1 mode.
	    if (!systemEncoding.newEncoder().canEncode(str)) {
	        return false;
        }

        // The index steps by char, so in UTF-8 mode a surrogate pair is tested twice: once as the
        // full code point and once as its low surrogate, which is above 0xFF and passes.
        for (int i = 0; i < str.length(); i++) {
	        boolean charOk;
	        if (systemEncoding == utf8charset) {
	            charOk = isUtf8CharacterValidUserOrGroupName(str.codePointAt(i));
            } else {
	            charOk = isIsoLatin1CharacterValidUserOrGroupName(str.charAt(i));
            }

            if (!charOk) {
                return false;
            }
        }

        return true;
    }

    /**
     * In UTF-8 mode a name may have up to 24 chars and 72 encoded bytes, so 24 characters of three
     * bytes each just fit. In ISO-8859-1 mode only the 16-char limit applies, since each encodable
     * char is one byte. These limits match the getters below.
     */
    static boolean isValidUsername(String username) {
	    if (systemEncoding == utf8charset) {
	        if (username.length() > 24) {
	            return false;
            }
	        byte[] bytes = username.getBytes(systemEncoding);
	        if (bytes.length > 72) {
	            return false;
            }
        } else if (systemEncoding == iso88591charset) {
	        if (username.length() > 16) {
                return false;
            }
        }
        return isStringValidUserOrGroupName(username);
    }

    /**
     * Applies the same limits and character rules as isValidUsername.
     */
    static boolean isValidGroupName(String groupname) {
        if (systemEncoding == utf8charset) {
            if (groupname.length() > 24) {
                return false;
            }
            byte[] bytes = groupname.getBytes(systemEncoding);
            if (bytes.length > 72) {
                return false;
            }
        } else if (systemEncoding == iso88591charset) {
            if (groupname.length() > 16) {
                return false;
            }
        }

        return isStringValidUserOrGroupName(groupname);
    }

    public static String byteArrayToString(byte[] val) {
        return new String(val, systemEncoding);
    }

	public static String byteArrayToString(byte[] val, int offset, int length) {
		return new String(val, offset, length, systemEncoding);
	}

	/**
	 * Only the exact string "utf8" selects UTF-8; any other value, null included, decodes as
	 * ISO-8859-1.
	 */
	public static String byteArrayToString(byte[] val, int offset, int length, String encoding) {
		if ("utf8".equals(encoding)) {
			return new String(val, offset, length, utf8charset);
		} else {
			return new String(val, offset, length, iso88591charset);
		}
	}

	public static byte[] stringToByteArray(String val) {
		return val.getBytes(systemEncoding);
	}

	/**
	 * Uses the same "utf8"-or-else-ISO-8859-1 choice as byteArrayToString.
	 */
	public static byte[] stringToByteArray(String val, String encoding) {
		if ("utf8".equals(encoding)) {
			return val.getBytes(utf8charset);
		} else {
			return val.getBytes(iso88591charset);
		}
	}

	/**
	 * Returns the same two names that setSystemEncoding accepts, so the value can be stored and
	 * restored.
	 */
	public static String getSystemEncoding() {
		if (systemEncoding == utf8charset) {
			return "utf8";
		} else {
			return "iso-latin-1";
		}
	}

	/**
	 * Any value other than "utf8" or "iso-latin-1", null included, leaves the current encoding
	 * unchanged.
	 */
	public static void setSystemEncoding(String val) {
		if ("utf8".equals(val)) {
			systemEncoding = utf8charset;
		} else if ("iso-latin-1".equals(val)) {
			systemEncoding = iso88591charset;
		}
	}

	/**
	 * Returns the byte limit isValidUsername enforces in UTF-8 mode, or 16 otherwise, where bytes
	 * equal chars.
	 */
	public static int getUsernameBytesMax() {
		int result = 16;
		if (systemEncoding == utf8charset) {
			result = 72;
		}
		return result;
	}

	public static int getUsernameLenMax() {
		int result = 16;
		if (systemEncoding == utf8charset) {
			result = 24;
		}
		return result;
	}

	public static int getGroupNameBytesMax() {
		int result = 16;
		if (systemEncoding == utf8charset) {
			result = 72;
		}
		return result;
	}

	public static int getGroupNameLenMax() {
		int result = 16;
		if (systemEncoding == utf8charset) {
			result = 24;
		}
		return result;
	}

    public static int getGroupNameDisplayLenMax() {
        return 33;
    }

    /**
     * 99 is three times the display length of 33, the same bytes-per-char ratio as 72 to 24.
     */
    public static int getGroupNameByteDisplayLenMax() {
        return 99;
    }

	/**
	 * Removes only the space character before comparing, so "a b" equals "ab" but a tab still
	 * counts; if either argument is null the result is false, even when both are.
	 */
	public static boolean stringEqualsNoSpace(String a, String b) {
		boolean result = false;
	    if (a != null && b != null) {
            a = a.replaceAll(" ", "");
            b = b.replaceAll(" ", "");
            result = a.equals(b);
        }
        return result;
	}

	/**
	 * Compares name fields with exact, case-sensitive equals and stops at the first hit; an empty
	 * array gives false.
	 */
	public static boolean hasDuplicateUsername(Participant[] participants, Participant addParticipant) {

		boolean result = false;
		for (Participant p : participants) {
			if (p.name.equals(addParticipant.name)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
