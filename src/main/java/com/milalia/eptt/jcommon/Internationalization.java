/*
 * Limits text to fixed character sets: ASCII letters, digits, the period, and the codes 192-255
 * except 215 and 247.
 */
package com.milalia.eptt.jcommon;

public class Internationalization
{

    /*
     * replaces every character outside [A-Za-z0-9.-] with the substitution.
     */
    public static String getHomologatedStr(final String orig,
            String substitution) {
        if (orig == null) {
            return orig;
        }
        // Each disallowed character is replaced separately, so "a b_c" with "-" gives "a-b-c".
        return orig.replaceAll("[^A-Za-z0-9.-]", substitution);
    }

    // valid characters among the first 256, packed at the start of the array
    private static char[] validChars;

    public static char[] getValidUserInputCharacters() {
        if (validChars == null) {
            // The 125 valid characters fill indices 0-124; the remaining entries keep the char
            // default of 0.
            validChars = new char[256];
            int count = 0;

            for (int i = 0; i < 256; ++i) {
                if (isCharacterValidUserInput((char) i)) {
                    validChars[count] = (char) i;
                    ++count;
                }
            }
        }
        return validChars;
    }

    /**
     * msg must not be null; an empty string returns true.
     */
    public static boolean isStringValidUserInput(final String msg) {
        for (int i = 0; i < msg.length(); ++i) {
            if (!isCharacterValidUserInput(msg.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCharacterValidUserInput(char ch) {
        // 65-90 are A-Z
        // 97-122 are a-z
        // 48-57 are 0-9
        if ((ch >= 65 && ch <= 90) ||
                (ch >= 97 && ch <= 122) ||
                (ch >= 48 && ch <= 57) ||
                ch == 46 ||
                (ch >= 192 && ch <= 214) ||
                (ch >= 216 && ch <= 223) ||
                (ch >= 224 && ch <= 246) ||
                (ch >= 248 && ch <= 255)) {
            return true;
        }
        return false;
    }
}
