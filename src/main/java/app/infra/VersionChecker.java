/*
 * Builds the version-check request and returns PostHttpClient.postSafe's result unchanged.
 * PackageCache turns the package time into the query parameter, while the body carries the raw
 * package time and MiniAppRepository's version. The class is a singleton reached through a holder
 * class.
 */
package app.infra;

import java.util.HashMap;
import java.util.Map;

import app.miniapp.MiniAppRepository;
import app.net.PostHttpClient;
import app.net.RequestResult;

public class VersionChecker {

    /**
     * Posts the raw package time and the current mini-app version. The pt query parameter is
     * derived from the same packageTime by PackageCache.
     */
    public RequestResult checkVersion(String packageTime) {
        String encodePId = PackageCache.getInstance().extractPackageTime(packageTime);
        String url = "https://api.sampleapp.example/api/appver?pt=" + encodePId;
        Map<String,Object> requestData = new HashMap<String, Object>();
        requestData.put("package_time", packageTime);
        requestData.put("version", MiniAppRepository.getInstance().getVersion());
        return new PostHttpClient().postSafe(url, requestData, "SDD_A");
    }

    private VersionChecker() {

    }


    /**
     * The holder class is first loaded here, so the instance is created on first use, once, under
     * class initialization.
     */
    public static VersionChecker getInstance() {
        return VersionCheckerHolder.getInstance();
    }

    private static class VersionCheckerHolder {
        private static VersionChecker instance = new VersionChecker();

        private static VersionChecker getInstance() {
            return instance;
        }
    }
}
