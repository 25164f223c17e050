package app.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SDDActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import app.jsbridge.PageScript;
import app.jsbridge.WebViewPool;
import stubs.host.AppHost;
import stubs.host.ShadowWebViewEngine;

/** A mini-app page for the share, save, customer-service and pay tests (one app start per test class). */
class PageHost {
    static ActivityController<SDDActivity> pageActivity;

    static SDDActivity openPage() throws Exception {
        return openPage(AppHost.startToMain());
    }

    /** Opens mini app 10005's index page from main as the app does: openIndexPage, preload, the page mounts, SDDActivity. */
    static SDDActivity openPage(MainActivity main) throws Exception {
        AppHost.until(10000, () -> WebViewPool.getInstance().pool.isEmpty() ? null : true);
        pageActivity = PageScript.open(main, 10005);
        return pageActivity.get();
    }

    /** Posts the event with its parameters (values in Base64) from sdd's page, as its script does. */
    static ShadowWebViewEngine post(SDDActivity sdd, String type, String... keyValues) throws Exception {
        PageScript.event(sdd.webPage.getHost(), type, keyValues);
        return PageScript.engine(sdd.webPage.getHost());
    }

    /** Whether the page gets code as the answer to request_id (callback "cb") within 2 s. */
    static boolean answered(ShadowWebViewEngine page, String requestId, int code) {
        String answer = "JSBridge_callback('cb','" + requestId + "','" + code + "','')";
        return AppHost.until(2000, () -> page.getScripts().contains(answer) ? true : null) != null;
    }

    /** Lets the SDK see WeChat installed: its signing certificate, and the SDK level and pay entry of its manifest. */
    static void installWeChat() throws Exception {
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28001000);
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
    }

    /** The next request the SDK handed to WeChat (an activity intent), or null. */
    static Intent sentToWeChat() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                return intent;
            }
        }
        return null;
    }

    static String pngDataUrl(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** The media store's first image file (Robolectric's own one cannot be closed here: java.io is not opened to it). */
    static ByteArrayOutputStream galleryFile(SDDActivity sdd) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(sdd.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), file);
        return file;
    }

    static void assertSavedToGallery(SDDActivity sdd, ByteArrayOutputStream file, int width, int height) {
        Cursor row = sdd.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("DCIM/|image/png", row.getString(0) + "|" + row.getString(1));
        assertTrue(row.getString(2).endsWith(".png"));
        row.close();
        Bitmap saved = BitmapFactory.decodeByteArray(file.toByteArray(), 0, file.size());
        assertEquals(width + "x" + height, saved.getWidth() + "x" + saved.getHeight());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }
}
