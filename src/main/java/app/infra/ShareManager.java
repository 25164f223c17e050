/*
 * Groups the mini-app's share actions behind one shared instance: a WeChat customer-service chat,
 * link and image sharing through the WeChat Open SDK, a screenshot overlay while a share QR code
 * is prepared, and saving images. showShareQrCode shows the loading popup and adds a
 * touch-blocking overlay tagged with a fixed view id. removeShareQrCode later finds that id,
 * removes the overlay, answers the JavaScript side and dismisses the popup. Popup and view changes
 * are posted through ThreadUtils.runOnUiThread. Decoding, file writes and the toasts in
 * saveShareImage run on the caller's thread.
 */
package app.infra;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.solsator.base.R;
import com.solsator.base.manager.KSC;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util.ActivityHolder;
import app.miniapp.MiniAppView;
import app.jsbridge.ThreadUtils;
import app.jsbridge.action.JsAction;
import app.util.BitmapUtil;
import app.util.JsonUtils;
import app.util.QrCodeGenerator;
import app.util.ToastUtil;
import app.database.ResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONObject;

public class ShareManager {

    /**
     * True on API level 24 and above; saveShareImage uses it to choose between WeChat sharing and
     * a local save.
     */
    public boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns null when the file is null or missing. Otherwise it maps the file to a content URI
     * through the FileProvider authority and grants WeChat's package read access, since WeChat
     * cannot open this app's private files without it.
     */
    public String getShareUri(Context context, File shareFilePath) {
        String shareUri = null;
        if (shareFilePath != null && shareFilePath.exists()) {
            Uri shareUriBase = FileProvider.getUriForFile(context, "com.sampleapp.calc.fileprovider", shareFilePath);
            context.grantUriPermission("com.tencent.mm", shareUriBase, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareUri = shareUriBase.toString();
        }
        return shareUri;
    }

    public void openCustomerService(Context context) {
        // Only the channel "googleplay" selects the first URL; any other channel, including null,
        // gets the default one.
        String url = "googleplay".equals(CommonParams.getInstance().getChannel()) ?"https://work.weixin.qq.com/kfid/YOUR_KFID_GOOGLEPLAY": "https://work.weixin.qq.com/kfid/YOUR_KFID_DEFAULT";
        openCustomerServiceChat(context, url);
    }

    /**
     * A missing WeChat shows a toast. An installed WeChat whose supported API level is below the
     * customer-service constant gets no request and no message.
     */
    public void openCustomerServiceChat(Context context, String url) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, KSC.WX_id);
        if (!api.isWXAppInstalled()) {
            ToastUtil.showToast(context, "您还没有安装微信", Toast.LENGTH_LONG);
            return;
        }
        if (api.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = "YOUR_CORP_ID"; // 企业ID
            req.url = url;
            api.sendReq(req);
        }
    }

    public void showShareQrCode(final MiniAppView view, Map<String, String> params) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingPopup.getInstance().show(view.getHost().getContext());
            }
        });
        // The web view's parent must be a ConstraintLayout, or this cast throws
        // ClassCastException.
        final ConstraintLayout container = (ConstraintLayout)view.getHost().getWebView().getParent();
        final ImageView shadow = new ImageView(view.getHost().getContext());
        // The fixed id is how removeShareQrCode finds this overlay later.
        shadow.setId(R.id.share_shadow_id);
        // Starts from a copy of the container's own layout params and pins the overlay to the
        // parent's left, top and bottom edges (0 is ConstraintLayout's parent id).
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(container.getLayoutParams());
        lp.leftToLeft = 0;
        lp.bottomToBottom = 0;
        lp.topToTop = 0;
        shadow.setLayoutParams(lp);
        shadow.setClickable(false);
        // 截图覆盖层拦截所有触摸事件
        shadow.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        String path = "https://www.sampleapp.example/";
        String sdd_s_id = params.get("sdd_s_id");
        String sdd_a_id = params.get("app_id");
        String imageType = params.get("image_type");
        if(imageType == null) {
            imageType = "png";
        }else if("".equals(imageType.trim())) {
            imageType = "png";
        }
        // Missing keys turn into the text "null" through concatenation; e.g. sdd_s_id "a1" and
        // app_id "b2" append "?s_id=a1&a_id=b2" to the base path.
        path += "?s_id=" + sdd_s_id + "&a_id=" + sdd_a_id;
        // The QR image is 80 by 80 px and is written under assets/img with a fixed file name
        // through ResourceLoader before the screenshot is posted.
        final Bitmap bitmap = QrCodeGenerator.createQrBitmap(path, 80, 80);
        ResourceLoader.getInstance().saveBitmap("assets/img", "android_share_sdd_qr.png", bitmap);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Captured on the UI thread. The overlay is added at exactly the bitmap's width
                // and height, which match the web view's size at capture time.
                Bitmap bitmap = captureView(view.getHost().getWebView());
                shadow.setImageBitmap(bitmap);
                container.addView(shadow, bitmap.getWidth(),bitmap.getHeight());
            }
        });
    }

    /**
     * The overlay is looked up on the calling thread. The removal, the success callback (code 0,
     * empty message) and the popup dismissal then run in that order on the UI thread.
     */
    public void removeShareQrCode(final MiniAppView view, final Map<String, String> map) {
        final ConstraintLayout container = (ConstraintLayout)view.getHost().getWebView().getParent();
        final ImageView shareShadow = (ImageView)container.findViewById(R.id.share_shadow_id);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.removeView(shareShadow);
                JsAction.sendCallback(view, map, 0, "");
                LoadingPopup.getInstance().dismiss();
            }
        });
    }

    /**
     * Returns null for a null view. Bitmap.createBitmap throws IllegalArgumentException if the
     * view has zero width or height, e.g. before layout.
     */
    public static Bitmap captureView(View view) {
        if (view == null) {
            return null;
        }
        Bitmap capturedBitmap = Bitmap.createBitmap(
                view.getWidth(),
                view.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(capturedBitmap);
        // The white fill comes first so transparent parts of the page come out white instead of
        // transparent.
        canvas.drawColor(Color.parseColor("#ffffff")); // 白色背景
        // Shifting by the negative scroll offset puts the visible region at the bitmap's origin;
        // with scrollY 300, the content 300 px down is drawn at the top.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return capturedBitmap;
    }



    /**
     * A null or blank dataurl returns before the loading popup is shown.
     */
    public void saveShareImage(final MiniAppView view, Map<String, String> map) {
        String dataUrl = map.get("dataurl");
        if(dataUrl == null) {
            return;
        }else if("".equals(dataUrl.trim())) {
            return;
        }
        String imageType = map.get("image_type");
        if(imageType == null) {
            imageType = "png";
        }else if("".equals(imageType.trim())) {
            imageType = "png";
        }
        String target = map.get("target");

        final Context context = view.getHost().getContext();
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingPopup.getInstance().show(context);
            }
        });
        // Expects a data URL of the form "data:image/png;base64,<payload>" and decodes only the
        // part after the first comma; a value with no comma throws ArrayIndexOutOfBoundsException.
        final byte[] bytes = Base64.decode(dataUrl.split(",")[1], Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Target "3" saves to the gallery on every API level. Otherwise, API 24 and above share to
        // WeChat for "1" (chat) or "2" (timeline), and older devices save a JPEG under the app's
        // external DCIM folder.
        if ("3".equals(target)) {
            // 保存到相册
            boolean isSuccess = saveBitmapToCameraDir(bitmap, imageType);
            if(isSuccess) {
                Toast.makeText(context, "保存成功", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context, "保存失败", Toast.LENGTH_LONG).show();
            }
        }else if(isNougatOrLater()) {
            // 微信分享
            String msg = "";
            if ("1".equals(target)) {
                // 微信好友
                msg = shareImageToWeChat(context, bitmap, SendMessageToWX.Req.WXSceneSession);
            } else if ("2".equals(target)) {
                // 朋友圈
                msg = shareImageToWeChat(context, bitmap, SendMessageToWX.Req.WXSceneTimeline);
            }
            // An empty message means the share request went out, or the target was neither "1" nor
            // "2", so no toast is shown.
            if(!"".equals(msg)) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }else {
            // This path always writes JPEG, whatever image_type says.
            File savedFile = saveBitmapToFile(context.getExternalFilesDir(Environment.DIRECTORY_DCIM) + File.separator + "sampleapp", bitmap);
            if(savedFile != null) {
                Toast.makeText(context, "当前安卓版本过低无法分享,已将图片保存到相册", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context, "当前安卓版本过低无法分享", Toast.LENGTH_LONG).show();
            }
        }
        // Reached after every branch that completes without throwing.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingPopup.getInstance().dismiss();
            }
        });

    }
    /**
     * 保存图片到系统相册
     */
    public static boolean saveBitmapToCameraDir(Bitmap bitmap, String imageType) {
        // Below API 29 this writes "<millis>.<type>" into the camera folder under external storage
        // and registers it with MediaStore; API 29 and above goes straight to
        // saveBitmapToMediaStore. The camera folder is created first in both cases, though the
        // MediaStore branch does not use it.
        String cameraPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";

        File appDir = new File(cameraPath);
        if(!appDir.exists()) {
            appDir.mkdirs();
        }
        String fileName = cameraPath + System.currentTimeMillis() + "." + imageType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveBitmapToMediaStore(bitmap, imageType);
        }else {
            File file = new File(fileName);
            // The file's canonical parent must be the camera directory itself. An image_type
            // containing path segments such as "png/../../x" is therefore refused with false
            // before anything is written.
            if (!isDirectChild(file, appDir)) {
                return false;
            }
            // A file with the same name is removed so createNewFile starts from an empty file.
            if (file.exists()) {
                file.delete();
            }
            Activity activity = ActivityHolder.getInstance().getActivity();
            try {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                boolean iscompress = false;
                // "png" in any letter case selects PNG; every other type is written as JPEG at
                // quality 100.
                if("png".equalsIgnoreCase(imageType)) {
                    iscompress = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }else {
                    iscompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                fos.flush();
                fos.close();
                // Checked after the stream is flushed and closed; a false result returns without
                // the MediaStore insert or the scanner broadcast.
                if (!iscompress) {
                    return false;
                }
                // Registers a copy with MediaStore through the activity held by ActivityHolder, so
                // an activity must be available at this point.
                MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        file.getAbsolutePath(), fileName, null);
            } catch (Exception e) {
                Log.e("IOException", "IOException:" + e.getMessage().toString());
                e.printStackTrace();
                return false;
            }

            Uri localUri = Uri.parse("file://" + fileName);
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
            activity.sendBroadcast(localIntent);
            return true;
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; an IOException while
     * resolving counts as not a child.
     */
    private static boolean isDirectChild(File file, File dir) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Inserts a MediaStore row named "<millis>.<type>" with MIME type "image/" + type (e.g.
     * "image/jpg" for "jpg"). On API 29 and above it goes under DCIM/; below that, the Pictures
     * path is set as DATA. The result is true once the insert returns a URI, whether or not an
     * output stream opens or compression succeeds; a null URI or any exception gives false.
     */
    public static boolean saveBitmapToMediaStore(Bitmap bitmap, String imageType) {
        boolean isSaveSuccess = false;
        OutputStream outputStream;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + "." + imageType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/");
            }else {
                contentValues.put(MediaStore.MediaColumns.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            }
            Activity activity = ActivityHolder.getInstance().getActivity();
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + imageType);
            Uri insertUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (insertUri != null) {
                outputStream = activity.getContentResolver().openOutputStream(insertUri);
                if (outputStream != null) {
                    if("png".equalsIgnoreCase(imageType)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    }else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }

                    outputStream.flush();
                    outputStream.close();
                }
                isSaveSuccess = true;
            }
        }catch (Exception e) {
            isSaveSuccess = false;
        }
        if (!isSaveSuccess) {
            return false;
        }
        return true;
    }

    /**
     * Target "1" maps to the chat scene and "2" to the timeline; any other value leaves the scene
     * at -1, and the request is still sent.
     */
    public void shareLinkToWeChat(MiniAppView view, Map<String, String> map) {
        String target = map.get("target");
        int targetValue = -1;
        if ("1".equals(target)) {
            // 微信好友
            targetValue = SendMessageToWX.Req.WXSceneSession;
        } else if ("2".equals(target)) {
            // 朋友圈
            targetValue = SendMessageToWX.Req.WXSceneTimeline;
        }

        // link_info is a JSON string whose "link", "title", "desc" and "icon" fields fill the web
        // page card.
        JSONObject extraValue = JsonUtils.toJsonObject(map.get("link_info"));


        Context context = view.getHost().getContext();
        IWXAPI mWxApi = WXAPIFactory.createWXAPI(context, KSC.WX_id);
        if(!mWxApi.isWXAppInstalled()) {
            Toast.makeText(context, "您还没有安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the same minimum supported-API threshold as shareImageToWeChat; below it the user
        // is asked to update WeChat.
        boolean isSDKSupported = mWxApi.getWXAppSupportAPI() >= 654314752;
        if(!isSDKSupported) {
            Toast.makeText(context, "当前微信版本过低,请更新", Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = JsonUtils.getString(extraValue, "link");
        final WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = JsonUtils.getString(extraValue, "title");
        msg.description = JsonUtils.getString(extraValue, "desc");

        String iconPath = JsonUtils.getString(extraValue, "icon");
        InputStream inputStream = ResourceLoader.getInstance().openPlainStreamCached(iconPath, false);
        // The icon is loaded through ResourceLoader and scaled to 120 x 120 px for the thumbnail.
        // An icon that cannot be decoded leaves the card without a thumbnail.
        final Bitmap icon = BitmapFactory.decodeStream(inputStream);
        if (icon != null) {
            final Bitmap bitmap = Bitmap.createScaledBitmap(icon, 120, 120, true);
            msg.thumbData = BitmapUtil.toPngBytes(bitmap, true);
        }
        //构造一个请求
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond suffix gives each request its own transaction string.
        req.transaction = "transaction" + System.currentTimeMillis();
        req.message = msg;
        req.scene = targetValue;
        mWxApi.sendReq(req);
    }


    /**
     * 保存图片到指定目录
     */
    public File saveBitmapToFile(String dirPath, Bitmap bitmap) {
        // Writes a JPEG at quality 100, named by the current millisecond, into dirPath. Only the
        // last directory level is created, since mkdir does not create parents. Returns the file
        // on success and null when compression fails or any exception occurs, and the stream is
        // closed in finally either way. Two calls in the same millisecond use the same name, so
        // the second overwrites the first.
        File file;
        FileOutputStream fos = null;
        File appDir = new File(dirPath);
        if(!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        file = new File(appDir, fileName);
        try {
            fos = new FileOutputStream(file);
            boolean iscompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            if (iscompress) {
                fos.flush();
                return file;
            }
            return null;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            ResourceLoader.closeOutputQuietly(fos);
        }
    }

    /**
     * Returns a user-facing message, or "" once sendReq returns true. It checks that WeChat is
     * installed and new enough, saves the bitmap as a JPEG under the external cache's sharedata
     * folder, turns that file into a content URI and sends it as an image message to the given
     * scene. "分享失败(01)" marks a failed save, distinct from "分享失败" when sendReq returns false.
     */
    public String shareImageToWeChat(Context context, Bitmap bitmap, int shareTarget) {
        IWXAPI mWxApi = WXAPIFactory.createWXAPI(context, KSC.WX_id);
        if(!mWxApi.isWXAppInstalled()) {
            return "您还没有安装微信";
        }
        boolean isSDKSupported = mWxApi.getWXAppSupportAPI() >= 654314752;
        if(!isSDKSupported) {
            return "当前微信版本过低,请更新";
        }
        File externalCacheDir = context.getExternalCacheDir();
        String sharePath = externalCacheDir + File.separator + "sharedata" ;
        File shareFile = saveBitmapToFile(sharePath,bitmap);
        if(shareFile == null) {
            return "分享失败(01)";
        }
        // Android N 的 file://xx 方式已经不可用了，需要通过 FileProvider 转换为 content://xx 的URI
        String contentUri = getShareUri(context, shareFile);
        WXImageObject imgObj = new WXImageObject();
        imgObj.imagePath = contentUri;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        //构造一个请求
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "transaction" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareTarget;
        //调起微信界面
        boolean result = mWxApi.sendReq(req);
        if(!result) {
            return "分享失败";
        }
        return "";
    }

    private ShareManager() {

    }
    public static ShareManager getInstance() {
        return ShareManagerHolder.getInstance();
    }

    private static class ShareManagerHolder {
        /**
         * Created once, when getInstance first loads the holder class.
         */
        private static ShareManager instance = new ShareManager();

        private static ShareManager getInstance() {
            return instance;
        }
    }
}
