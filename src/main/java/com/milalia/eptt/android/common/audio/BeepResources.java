/*
 * Loads raw 16-bit PCM clips from classpath resources under "beeps/", either fixed beep files or
 * spoken channel prompts picked by language, and builds the VoiceAudioController. Both loaders
 * open a resource stream and pass it to readPcm, which reads it to the end and swaps each sample's
 * byte order. A missing resource gives a null stream, and a null clip is returned without any
 * logging.
 */
package com.milalia.eptt.android.common.audio;

import android.content.Context;

import app.ptt.network.TimerService;

import com.milalia.eptt.android.common.platform.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Loads the beep and channel prompt audio resources.
 */
public class BeepResources {

    public static VoiceAudioController create(Context context, String[] beepNames,
                                              VoiceAudioController.VolumeStore volumeStore, TimerService timerService, int outputPackSize, PlatformTunables tunables) {
        // Passes every argument straight to the controller constructor; no resources are loaded
        // here.
        return new VoiceAudioController(context, beepNames, volumeStore, timerService, outputPackSize, tunables);
    }

    /**
     * @return the file names of the beep resources
     */
    public static String[] getBeepFileNames() {
        // A new array is built on each call, so a caller may change it without affecting other
        // callers.
        return new String[]{
                "error-msg.pcm",
                "call-start.pcm",
                "floor-deny.pcm",
                "floor-taken.pcm",
                "floor-revoke.pcm",
                "floor-idle.pcm",
                "floor-grant.pcm",
                "call-lost.pcm",
                "new-msg.pcm",
                "busy-bonk.pcm",
                "language_select_mode.pcm",
                "low_battery.pcm",
                "call-start-nb.pcm",
                "floor-deny-nb.pcm",
                "floor-taken-nb.pcm",
                "floor-revoke-nb.pcm",
                "floor-idle-nb.pcm",
                "floor-grant-nb.pcm"
        };
    }

    static HashMap<Integer, String> getNumberPromptNames() {
        // Builds a new map on each call. Keys 0 to 9 are digit prompts, and the negative keys -2
        // and -1 hold the two word prompts.
        return new HashMap<Integer, String>() {{
            put(-2, "language_selected.pcm");
            put(-1, "word_channel.pcm");
            // digits
            put(0, "zero.pcm");
            put(1, "one.pcm");
            put(2, "two.pcm");
            put(3, "three.pcm");
            put(4, "four.pcm");
            put(5, "five.pcm");
            put(6, "six.pcm");
            put(7, "seven.pcm");
            put(8, "eight.pcm");
            put(9, "nine.pcm");
        }};
    }

    // Attempts to load a beep resource using the class loader
    static byte[] loadBeep(String beepName) {
        // The path has no leading slash, so it is resolved relative to this class's package.
        InputStream beepIn = BeepResources.class.getResourceAsStream("beeps/" + beepName);

        try {
            return readPcm(beepIn);
        } catch (IOException ex) {
            Debugger.i("AF", "Could not find beep resource: " + beepName);
            Debugger.e("AF", "loadClip threw up: ", ex);
            ex.printStackTrace();
        }
        return null;
    }

    private static String normalizeLanguage(String language) {
        // Any code other than "en" or "es", including null, falls back to "en".
        if (!new HashSet<>(Arrays.asList("en", "es")).contains(language)) {
            return "en";
        }
        return language;
    }

    // Attempts to load the channel clip name based on the ISO language code
    static byte[] loadChannelClip(String clipName, String languageCode) {
        InputStream beepIn = null;

        // Only file names that appear in the prompt map are looked up, so any other clipName
        // leaves beepIn null and the method returns null.
        final Set<String> filenames = getNumberPromptNames().values().stream()
                .collect(Collectors.toSet());

        if (filenames.contains(clipName)) {
            languageCode = normalizeLanguage(languageCode);
            beepIn = BeepResources.class
                    .getResourceAsStream("beeps/channels/" + languageCode + "/" + clipName);
        }

        try {
            return readPcm(beepIn);
        } catch (IOException ex) {
            Debugger.i("AF", "Could not find beep resource: " + clipName);
            Debugger.e("AF", "loadClip threw up: ", ex);
            ex.printStackTrace();
        }
        return null;
    }

    private static byte[] readPcm(InputStream resource) throws IOException {
        if (resource != null) {
            DataInputStream dataIn;
            int index = 0;
            byte[] buffer = new byte[32000 * 4];

            // Read the audio data into the buffer, 4 seconds of data, limit case
            dataIn = new DataInputStream(resource);

            // Read the bytes until EOF
            byte data;
            while (true) {
                try {
                    // Reads one byte at a time until EOFException, which is the normal end of the
                    // data.
                    data = dataIn.readByte();
                    buffer[index++] = data;
                } catch (EOFException e) {
                    // Cleanup
                    dataIn.close();
                    // index now holds the number of bytes read.
                    break;
                }
            }

            // Swap each little-endian 16-bit sample to big-endian
            byte[] clipData = new byte[index];
            // Runs index/2 times, so an odd trailing byte stays zero. For example, input bytes
            // 0x34, 0x12 give value 0x1234 and are written as 0x12, 0x34.
            for (int i = 0; i < clipData.length / 2; i++) {
                int value = ((buffer[i * 2 + 1] & 0xff) << 8) | (buffer[i * 2] & 0xff);
                clipData[i * 2] = (byte) (value >> 8);
                clipData[i * 2 + 1] = (byte) (value & 0xff);
            }
            return clipData;
        }
        // A null stream, meaning the resource was not found, yields null instead of an exception.
        return null;
    }
}
