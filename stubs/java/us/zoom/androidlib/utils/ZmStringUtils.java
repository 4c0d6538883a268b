package us.zoom.androidlib.utils;

// Stand-in for the video-meeting SDK's ZmStringUtils (us.zoom.androidlib, not served here): string helpers.

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ZmStringUtils {

    /**
     * UTF-8 bytes of the characters; the characters and the encoder's buffer are overwritten afterwards, so the
     * secret stays only in the returned array.
     */
    public static byte[] charArray2UTF8ByteArrayWithClearance(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        Arrays.fill(buffer.array(), (byte) 0);
        Arrays.fill(chars, '\0');
        return bytes;
    }

    /**
     * Null and "" count as the same string.
     */
    public static boolean isSameString(String a, String b) {
        return safeString(a).equals(safeString(b));
    }

    public static String safeString(String s) {
        return s == null ? "" : s;
    }
}
