package app.jsbridge.action.event.handler;

import app.util.PermissionChecker;
import app.infra.ShareManager;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

/**
 * Handles share-image requests by mode. Mode 0 shows the share QR code, mode 1 removes it, and
 * mode 2 saves the share image after storage permission. Modes 0 and 2 reply with code 0, while
 * mode 1 and any other mode send no callback.
 */
public class ShareImageHandler implements JsActionHandler {
    @Override
    public void handle(final MiniAppView miniAppView, final Map<String, String> params) {
        String opType = params.get("mode");
        if (opType.equals("0")) {
            ShareManager.getInstance().showShareQrCode(miniAppView, params);
            JsAction.sendCallback(miniAppView, params, 0, "");
        } else if (opType.equals("1")) {
            ShareManager.getInstance().removeShareQrCode(miniAppView, params);
        } else if (opType.equals("2")) {
            // This uses the same permission pattern as SaveImageHandler: save now if
            // requestPermissions returns true, otherwise save in the result callback without
            // reading grantResults.
            final boolean hasStoragePerm = miniAppView.requestPermissions(PermissionChecker.STORAGE_PERMISSIONS, new MiniAppView.PermissionCallback() {
                @Override
                public void onPermissionResult(String[] permissions, int[] grantResults) {
                    ShareManager.getInstance().saveShareImage(miniAppView, params);
                    JsAction.sendCallback(miniAppView, params, 0, "");
                }
            });
            if (hasStoragePerm) {
                ShareManager.getInstance().saveShareImage(miniAppView, params);
                JsAction.sendCallback(miniAppView, params, 0, "");
            }
        }
    }
}
