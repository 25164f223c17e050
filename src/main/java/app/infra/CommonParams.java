/*
 * Keeps one shared set of request parameters for the app. The install id and start id are replaced
 * together by setIds. The device and build values are read fresh on every getter call from Build,
 * the app version code and SplashActivity's channel field. addCommonParams writes these into a
 * caller's map with an OAID and a fixed app type. buildQueryString renders a smaller set under
 * different key names and adds a per-call trace id.
 */
package app.infra;

import android.os.Build;

import app.util.AppInfo;

import com.solsator.base.activity.SplashActivity;

import java.util.Map;

public class CommonParams {
    private String startId;
    private String installId;
    /**
     * Both ids start as empty strings, so before setIds runs the map gets "" values and the query
     * string reads "app_start_id=&app_install_id=..." rather than the text "null".
     */
    private CommonParams() {
        this.startId = "";
        this.installId = "";
    }

    public String getInstallId() {
        return this.installId;
    }

    public String getStartId() {
        return this.startId;
    }

    public String getPlatform() {
        return "0";
    }

    public String getFramework() {
        // The integer version code becomes its decimal string, e.g. 42 gives "42".
        int frameworkVersionCode = AppInfo.getVersionCode();
        return frameworkVersionCode + "";
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getChannel() {
        return SplashActivity.channel;
    }

    /**
     * Fills and returns the same map the caller passed, overwriting any entries already under
     * these keys. The channel goes under "appchannel" here but under "sdd_app_channel" in
     * buildQueryString, and framework, app_type and serial_no appear only here.
     */
    public Map<String,Object> addCommonParams(Map<String,Object> params) {
        String oaid = OaidManager.getInstance().getOaid();
        params.put("app_install_id", this.installId);
        params.put("app_start_id", this.startId);
        params.put("platform", getPlatform());
        params.put("brand", getBrand());
        params.put("model", getModel());
        params.put("os_version", getOsVersion());
        params.put("appchannel", getChannel());
        params.put("framework", getFramework());
        params.put("app_type", "1");
        params.put("serial_no", oaid);
        return params;
    }

    /**
     * Keys and values are joined in a fixed order with "&", e.g. ids "i1" and "s1" give
     * "app_start_id=s1&app_install_id=i1&trace_id=<millis>&sdd_platform=0&...", ending with the
     * channel and no trailing separator.
     */
    public String buildQueryString() {
        StringBuilder sb = new StringBuilder();
        sb.append("app_start_id=");
        sb.append(this.startId);
        sb.append("&");
        sb.append("app_install_id=");
        sb.append(this.installId);
        sb.append("&");
        sb.append("trace_id=");
        sb.append(System.currentTimeMillis());
        sb.append("&");
        sb.append("sdd_platform=");
        sb.append(getPlatform());
        sb.append("&");
        sb.append("sdd_brand=");
        sb.append(getBrand());
        sb.append("&");
        sb.append("sdd_model=");
        sb.append(getModel());
        sb.append("&");
        sb.append("sdd_os_version=");
        sb.append(getOsVersion());
        sb.append("&");
        sb.append("sdd_app_channel=");
        sb.append(getChannel());
        return sb.toString();
    }

    public void setIds(String installId, String startId) {
        this.installId = installId;
        this.startId = startId;
    }

    public static CommonParams getInstance() {
        return CommonParamsHolder.getInstance();
    }

    /**
     * The holder class creates the single instance the first time getInstance reaches it, and JVM
     * class initialisation runs that only once.
     */
    private static class CommonParamsHolder {
        private static CommonParams instance = new CommonParams();

        private static CommonParams getInstance() {
            return instance;
        }
    }
}
