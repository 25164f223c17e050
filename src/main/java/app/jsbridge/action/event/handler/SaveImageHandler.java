/*
 * Saves a Base64 data URL from the page to the camera directory, first asking for storage
 * permissions when needed. The save shows a success or failure toast and replies with code 0 or
 * -1.
 */
package app.jsbridge.action.event.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import app.util.PermissionChecker;
import app.infra.ShareManager;
import app.jsbridge.action.JsAction;
import app.jsbridge.action.JsActionHandler;
import app.miniapp.MiniAppView;

import java.util.Map;

public class SaveImageHandler implements JsActionHandler {
    @Override
    public void handle(final MiniAppView miniAppView, final Map<String, String> params) {
        // When requestPermissions returns true, the save runs immediately below. Otherwise, the
        // save runs in the callback once a permission result arrives.
        final boolean hasStoragePerm = miniAppView.requestPermissions(PermissionChecker.STORAGE_PERMISSIONS, new MiniAppView.PermissionCallback() {
            @Override
            public void onPermissionResult(String[] permissions, int[] grantResults) {
                // grantResults is not read here, so the save outcome alone decides the reply code.
                final boolean saved = saveImage(miniAppView, params);
                JsAction.sendCallback(miniAppView, params, saved?0:-1, "");
            }
        });
        if (hasStoragePerm) {
            boolean saved = saveImage(miniAppView, params);
            JsAction.sendCallback(miniAppView, params, saved?0:-1, "");
        }
    }

    public final boolean saveImage(MiniAppView miniAppView, Map<String, String> params) {
        String dataUrl = params.get("dataurl");//base64_string

        // A missing or blank dataurl returns false without showing any toast.
        if (dataUrl == null || "".equals(dataUrl.trim()))
            return false;

        String image_type = params.get("image_type");

        // Without an image_type, the image is saved as png.
        if (image_type == null || "".equals(image_type.trim()))
            image_type = "png";

        // Only the text after the first comma is decoded. For example, data:image/png;base64,XXXX
        // decodes XXXX.
        byte[] data = android.util.Base64.decode(dataUrl.split(",")[1], android.util.Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
        boolean saved = ShareManager.saveBitmapToCameraDir(bitmap, image_type);

        Context ctx = miniAppView.getHost().getContext();
        if (saved)
            Toast.makeText(ctx,"保存成功",Toast.LENGTH_LONG).show();
        else
            Toast.makeText(ctx,"保存失败",Toast.LENGTH_LONG).show();

        return saved;
    }
}
