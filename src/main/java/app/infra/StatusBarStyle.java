/*
 * Builds a CSS snippet that pushes mini-app header and content elements down by the status bar
 * height from StatusBarHeight. The header offset is 4.5rem plus that height in px, content gets an
 * extra 1rem, and the height is also exposed as the --status_bar_height custom property.
 */
package app.infra;

public class StatusBarStyle {

    private static class Holder {
        private static StatusBarStyle instance = new StatusBarStyle();

        private static StatusBarStyle getInstance() {
            return instance;
        }
    }
    private StatusBarStyle() {
    }
    public static StatusBarStyle getInstance() {
        return StatusBarStyle.Holder.getInstance();
    }

    public String buildStyleCss() {
        float statusBarHeight = StatusBarHeight.getInstance().getHeightDp();
        // Float concatenation keeps the decimal, so a height of 24.0 gives "calc(4.5rem +
        // 24.0px)".
        String topValue = "calc(4.5rem + " + statusBarHeight + "px)";
        return
                ".head_container_height { flex-basis: " + topValue + ";}" +
                "   .sdd_head_height { height: " + topValue + ";}" +
                "   .sdd_head_top {top: " + topValue + ";}" +
                "    *{--status_bar_height:" + statusBarHeight + "px }" +
                "   .sdd_content_top { margin-top: calc(4.5rem + " + statusBarHeight + "px + 1rem); }";

    }
}
