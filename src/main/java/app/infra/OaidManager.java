/*
 * Obtains the device OAID through MdidSdkHelper, loading the SDK certificate first and tracking
 * progress in a volatile LoadState. init() reads the certificate either from assets or from the
 * sdd_sn file under ResourceLoader's root directory, as a saved preference selects, then calls
 * InitSdk with this object as the listener. When InitSdk returns 1008616, init() downloads a
 * certificate, writes it to the root directory, reloads it from there and retries once. The SDK
 * later delivers the identifier to onSupport, which stores it and sets SUCCESS or FAIL; getOaid()
 * returns "" until then.
 */
package app.infra;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.solsator.base.manager.KSC;

import app.net.GetHttpClient;
import app.net.StreamResponse;
import app.database.ResourceLoader;
import app.util.AppInfo;
import app.util.PrefsHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class OaidManager implements IIdentifierListener {

    /**
     * Passed as the first flag to InitSdk; it follows the app's debuggable setting.
     */
    private boolean enabled = AppInfo.isDebuggable();
    /**
     * Name of the loader that last ran. init() saves it as the cert_file_source preference, so the
     * next init() picks the same loader.
     */
    private String certSource = "assets";

    private volatile String oaid = "";

    private enum LoadState {
        READY, LOADING, SUCCESS, FAIL
    }

    /**
     * init() moves READY or FAIL to LOADING. LOADING and SUCCESS make later init() calls return at
     * once, while FAIL lets init() run again.
     */
    private volatile LoadState state = LoadState.READY;

    private static class Holder {
        private static OaidManager instance = new OaidManager();

        private static OaidManager getInstance() {
            return instance;
        }
    }

    private OaidManager() {

    }

    public static OaidManager getInstance() {
        return OaidManager.Holder.getInstance();
    }

    public String getOaid() {
        return oaid;
    }

    /**
     * synchronized so that two threads cannot both pass the state check and start the SDK twice.
     */
    public synchronized void init(Context context) {
        if (state == LoadState.LOADING || state == LoadState.SUCCESS) {
            return;
        }
        state = LoadState.LOADING;

        // A version mismatch only logs a warning, and init carries on with the bundled SDK.
        if (MdidSdkHelper.SDK_VERSION_CODE != 20230202) {
            Log.w("OaidManager", "SDK version not match.");
        }
        boolean init = false;
        String fileSource = PrefsHelper.getString(context, "cert_file_source", "assets");
        // Any stored value other than "assets", such as "SD", selects the file in the root
        // directory.
        if ("assets".equals(fileSource)) {
            init = loadCertFromAssets(context);
        } else {
            init = loadCertFromSd(context);
        }

        // A certificate that fails to load ends in FAIL before the SDK is called. A missing SD
        // file does not fall back to the asset.
        if (!init) {
            state = LoadState.FAIL;
            return;
        }

        int code = initSdk(context);
        // Only this return code leads to the download-and-retry path; every other code goes to the
        // else branch.
        boolean certError = (code == 1008616);
        if (certError) {
            boolean download = downloadCert();
            if (!download) {
                state = LoadState.FAIL;
                return;
            }
            // The downloaded file is read back through the SD loader, which also sets certSource
            // to "SD" for the save below.
            boolean fromSd = loadCertFromSd(context);
            if (!fromSd) {
                state = LoadState.FAIL;
                return;
            }
            code = initSdk(context);
            // Any of these codes after the retry marks FAIL; other codes save the SD source and
            // leave LOADING until onSupport sets the final state.
            if (isInitFailure(code) || code == 1008616) {
                state = LoadState.FAIL;
            } else {
                PrefsHelper.putValue(context, "cert_file_source", certSource);
            }
        } else {
            // The same failure codes mark FAIL here, so a later init() can retry.
            if (isInitFailure(code)) {
                state = LoadState.FAIL;
            }
            // Remember which certificate source was used
            PrefsHelper.putValue(context, "cert_file_source", certSource);
        }
    }

    // The SDK's failure codes, with -1 for an init that threw.
    private static boolean isInitFailure(int code) {
        return code == -1 || code == 1008611 || code == 1008612 || code == 1008613 || code == 1008615;
    }

    private boolean loadCertFromAssets(Context context) {
        try {
            byte[] certInfo = ResourceLoader.getInstance().readAsset(context, "sdd_sn");
            // certSource records which loader ran; init() saves it when the first init does not
            // return 1008616, or when the init after the fallback does not fail.
            certSource = "assets";
            return MdidSdkHelper.InitCert(context, new String(certInfo));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean loadCertFromSd(Context context) {
        try {
            String rootDir = ResourceLoader.getInstance().getRootDir();
            String pemPath = rootDir + "/sdd_sn";
            byte[] certInfo = ResourceLoader.getInstance().readFile(pemPath);
            certSource = "SD";
            return MdidSdkHelper.InitCert(context, new String(certInfo));
        } catch (Exception e) {
            return false;
        }
    }

    private int initSdk(Context context) {
        int errCode;
        try {
            // The SDK timeout is set to 5000 ms before each InitSdk call.
            MdidSdkHelper.setGlobalTimeout(5000);
            errCode = MdidSdkHelper.InitSdk(context, enabled, true, false, false, this);
        } catch (Error e) {
            e.printStackTrace();
            errCode = -1;
        }
        return errCode;
    }

    /**
     * Downloads the certificate and stores it as sdd_sn in the root directory.
     *
     * @return true：缓存成功
     */
    private boolean downloadCert() {
        // Reads the whole response body into memory through a 200 << 10 = 204800-byte buffer. A
        // non-200 status leaves certBytes null, so the method returns false.
        byte[] certBytes = null;
        InputStream in = null;
        try {
            StreamResponse response = new GetHttpClient().get(KSC.OAID_C);
            int code = response.getCode();
            if (code == 200) {
                ByteArrayOutputStream arr = new ByteArrayOutputStream();
                in = response.getStream();
                byte[] buf = new byte[200 << 10];
                int len;
                while ((len = in.read(buf)) != -1) {
                    arr.write(buf, 0, len);
                }
                certBytes = arr.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The stream is closed on every path, including the early return from the catch.
            ResourceLoader.closeInputQuietly(in);
        }

        // An empty body counts as failure, so an empty file never replaces the stored certificate.
        if (certBytes == null || certBytes.length == 0) {
            return false;
        }

        String rootDir = ResourceLoader.getInstance().getRootDir();
        String pemPath = rootDir + "/sdd_sn";
        FileOutputStream os = null;
        try {
            // Append is false, so any existing sdd_sn file is truncated and overwritten.
            os = new FileOutputStream(pemPath, false);
            os.write(certBytes, 0, certBytes.length);
            os.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ResourceLoader.closeOutputQuietly(os);
        }
        return false;
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        // A null supplier returns without changing the state, which stays LOADING.
        if (supplier == null) {
            Log.w("OaidManager", "onSupport: supplier is null");
            return;
        }

        supplier.isSupported();
        supplier.isLimited();

        oaid = supplier.getOAID();
        // An empty OAID is recorded as FAIL, which lets a later init() run the whole sequence
        // again.
        if ("".equals(oaid)) {
            state = LoadState.FAIL;
        } else {
            state = LoadState.SUCCESS;
        }
        supplier.getVAID();
        supplier.getAAID();

    }

}
