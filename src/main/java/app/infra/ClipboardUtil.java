/*
 * Reads and writes the plain-text primary clip of the ClipboardManager that a MiniAppView
 * supplies. When that manager is null, getText falls back to an empty string and setText returns
 * false.
 */
package app.infra;

import android.content.ClipData;
import android.content.ClipboardManager;

import app.miniapp.MiniAppView;

public class ClipboardUtil {

    public static String getText(MiniAppView miniApp) {
        ClipboardManager clipboard = miniApp.getClipboardManager();
        if (clipboard != null) {
            // Only the first item of the clip is read. A clip whose text is null or only
            // whitespace also yields "", so callers cannot tell an empty clipboard from a blank
            // one.
            if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                String content = text == null ? null : text.toString();
                if (content != null && !"".equals(content.trim())) {
                    return content;
                }
            }
        }
        return "";
    }

    public static boolean setText(MiniAppView miniApp, String text) {
        ClipboardManager clipboard = miniApp.getClipboardManager();
        if (clipboard != null) {
            // Replaces the whole primary clip with a single plain-text item. True only means a
            // manager existed; the copy itself is not checked.
            clipboard.setPrimaryClip(ClipData.newPlainText("sdd_text", text));
            return true;
        }
        return false;
    }

}
