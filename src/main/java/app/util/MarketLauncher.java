/*
 * Opens the store page for a package, choosing the store app from the device brand. launchMarket
 * sends two brands to their own routes, lets a non-empty per-brand value from MiniAppRepository
 * pick the store package for other brands, and otherwise tries this class's built-in candidate
 * packages in order until one starts. Each attempt reports success as a boolean and logs its
 * failure.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.miniapp.MiniAppRepository;

public class MarketLauncher {
    public static MarketLauncher instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static MarketLauncher getInstance(){
        if(instance == null){
            instance = new MarketLauncher();
        }

        return instance;
    }

    public static class StorePackages{
        public static final String[] huaweiPackages = {"com.huawei.appmarket"};
        public static final String[] oppoPackages = {"com.oppo.market", "com.heytap.market"};
        public static final String[] vivoPackages = {"com.bbk.appstore"};
        public static final String[] xiaomiPackages = {"com.xiaomi.market"};
        public static final String[] meizuPackages = {"com.meizu.mstore"};
        public static final String[] tencentPackages = {"com.tencent.android.qqdownloader"};
    }

    /**
     * Brands are matched ignoring case, with several brand codes sharing one list; any unlisted
     * brand falls back to tencentPackages. Example: three different brand codes all return the
     * two-entry oppoPackages list.
     */
    public final String[] getStorePackages(String brandCode){
        if("HUAWEI".equalsIgnoreCase(brandCode) || "HONOR".equalsIgnoreCase(brandCode)){
            return StorePackages.huaweiPackages;
        }
        else if("OPPO".equalsIgnoreCase(brandCode) || "REALME".equalsIgnoreCase(brandCode) || "ONEPLUS".equalsIgnoreCase(brandCode)){
            return StorePackages.oppoPackages;
        }
        else if("VIVO".equalsIgnoreCase(brandCode)){
            return StorePackages.vivoPackages;
        }
        else if("XIAOMI".equalsIgnoreCase(brandCode) || "REDMI".equalsIgnoreCase(brandCode)){
            return StorePackages.xiaomiPackages;
        } else if("MEIZU".equalsIgnoreCase(brandCode)){
            return StorePackages.meizuPackages;
        }
        else{
            return StorePackages.tencentPackages;
        }
    }

    public final String getBrand(){
        return Build.BRAND;
    }

    public void openStore(Context ctx){
        String packageName = ctx.getPackageName();
        // The boolean result is dropped, so a caller of openStore can't tell whether any store
        // opened.
        launchMarket(ctx, packageName);
    }

    public boolean launchMarket( Context ctx, String packageName) {
        // The brand is upper-cased once so the comparisons below and the repository lookup get a
        // consistent key.
        String brandCode = this.getBrand().toUpperCase();
        if(TextUtils.isEmpty(brandCode)){
            return launchMarketPackage(ctx, packageName, StorePackages.tencentPackages[0]);
        }
        else if("SAMSUNG".equalsIgnoreCase(brandCode)) {
            return openSamsungStore(ctx, packageName);
        }
        else if("SONY".equalsIgnoreCase(brandCode)){
            return openSonyStore(ctx, packageName);
        }
        else{
            // A non-empty repository value overrides the built-in list and is tried alone, with no
            // fallback if it fails.
            String storePackage = MiniAppRepository.getInstance().getBrandMarketValue(brandCode);
            if(TextUtils.isEmpty(storePackage)){
                String[] storePackages = this.getStorePackages(brandCode);
                // Example: with a two-entry list, the first package is tried and true returns as
                // soon as startActivity succeeds; if both fail, the method returns false.
                for(int i = 0; i < storePackages.length; i ++){
                    boolean launched = launchMarketPackage(ctx, packageName, storePackages[i]);
                    if(launched){
                       return true;
                    }
                }
                return false;
            }
            else{
                return launchMarketPackage(ctx, packageName, storePackage);
            }
        }
    }

    /**
     * setPackage restricts the market URI to one store, so an absent store raises
     * ActivityNotFoundException instead of opening another handler. FLAG_ACTIVITY_NEW_TASK is
     * needed because ctx may not be an activity.
     */
    public final boolean launchMarketPackage(Context ctx, String packageName, String marketPackage){
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(marketPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            Log.e("MarketUtils", "要跳转的应用市场不存在!");
            return false;
        }
        catch (Exception ex){
            Log.e("MarketUtils", "其他错误：" + ex.getMessage());
            return false;
        }
    }

    /**
     * Targets an explicit component of the brand's store app with a web URL carrying the package
     * id; if that component is absent, a toast shows the error and false is returned, while other
     * exceptions propagate.
     */
    public static boolean openSamsungStore(Context ctx, String packageName){
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        intent.setData(uri);

        try {
            ctx.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e){
            e.printStackTrace();
            ToastUtil.showToast(ctx, "e="+e.getMessage(), Toast.LENGTH_LONG);
            return false;
        }
    }

    /**
     * Opens a web URL with no package set, so any app that handles it may open it; every exception
     * yields false.
     */
    public static boolean openSonyStore(Context ctx, String packageName){
        Uri uri = Uri.parse("http://m.sonyselect.cn/" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
