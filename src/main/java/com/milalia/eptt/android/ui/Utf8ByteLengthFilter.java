/*
 * Caps text at maxBytes bytes of UTF-8, counting each char as 1, 2 or 3 bytes. filter adds the
 * bytes being inserted to the bytes of the existing text outside the replaced range, then accepts,
 * rejects or shortens the insertion.
 */
package com.milalia.eptt.android.ui;

import android.text.InputFilter;
import android.text.Spanned;

public class Utf8ByteLengthFilter implements InputFilter {

    private final int maxBytes;

    public Utf8ByteLengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
        int i = start, src_bytes = 0;

        for (; i < end; i++) {
            char c = src.charAt(i);
            // For example, 'a' (0x61) counts as 1 byte, 'é' (0xE9) as 2 and '€' (0x20AC) as 3.
            src_bytes += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }

        int l = dst.length();
        int dst_bytes = 0;

        for(i = 0; i < l; i++)
        {
            char c = dst.charAt(i);
            if(i >= dstart && i < dend) continue; // chars being replaced
            dst_bytes += (c < 0x80 ? 1 : c < 0x800 ? 2 : 3);
        }

        // For example, with maxBytes 10, 8 existing bytes and "éé" inserted, avail is 2. The loop
        // goes n = 0 and then -2, so only "é" is kept.
        int avail = maxBytes - dst_bytes;
        if (avail <= 0)
            return "";
        if(avail >= src_bytes)
            return null; // accept replacement range
        else
        {
            int n = avail;
            i = start;
            for(; i < end; i++)
            {
                char c = src.charAt(i);
                n -= c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
                if(n < 0)
                    return src.subSequence(start, i);
            }
        }
        return null;
    }
}
