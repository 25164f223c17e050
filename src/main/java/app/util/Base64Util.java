package app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Text to and from Base64 (one line, no wrapping), so it can go into quoted JS strings and URLs. */
public class Base64Util {
    /** null (a page opened without webview_params) gives "". */
    public static String encode(String text) {
        if (text == null) return "";
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** The text as Base64, safe inside a single-quoted JS string. */
    public static String convert(String text) {
        return encode(text);
    }
}
