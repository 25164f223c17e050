/*
 * Removes mini-app package directories and version files that the repository no longer references.
 * deleteUnusedPackages first builds a keep list from the repository: each mini-app path, the CSS
 * and WASM directory values, and the "v" field of every JS entry. scanPageDirs then walks the web
 * root and the assets/css, assets/js and assets/wasm listings, and hands each candidate to
 * deleteUnlistedDir, which removes it through deleteRecursive. The scans and the recursive delete
 * stop early once the current thread is interrupted.
 */
package app.infra;

import app.database.ResourceLoader;
import app.miniapp.MiniAppRepository;

import com.solsator.base.miniapp.MiniAppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MiniAppFileCleaner {
    public static class InstanceHolder {
        public final static MiniAppFileCleaner INSTANCE = new MiniAppFileCleaner();

        public static MiniAppFileCleaner getInstance(){
            return InstanceHolder.INSTANCE;
        }
    }

    public static MiniAppFileCleaner getInstance(){
        return InstanceHolder.getInstance();
    }

    public MiniAppFileCleaner(){
    }

    /**
     * Only non-null, non-empty values not already present are appended, so the keep list never
     * holds duplicates.
     */
    public final void addIfNotEmpty(List<String> list, final String val){
        if(!"".equals(val) && val != null){
            boolean isExist = list.contains(val);
            if(!isExist){
                list.add(val);
            }
        }
    }

    /**
     * The keep list must be complete before the first scan, because every scan deletes any
     * candidate that is missing from it.
     */
    public void deleteUnusedPackages(){
        ArrayList<String> keepList = new  ArrayList<String>();
        List<MiniAppInfo> appInfos = MiniAppRepository.getInstance().getMiniApps();
        int appCount = appInfos.size();
        for( int i = 0; i < appCount; i++ ){
            addIfNotEmpty(keepList, appInfos.get(i).getPath());
        }

        addAllValues(keepList, MiniAppRepository.getInstance().getCssFiles());
        Map<String, JSONObject> jsFiles = MiniAppRepository.getInstance().getJsFiles();
        for( JSONObject one:jsFiles.values() ){
            addIfNotEmpty(keepList, one.optString("v", ""));
        }

        addAllValues(keepList, MiniAppRepository.getInstance().getWasmFiles());

        String webDir = ResourceLoader.getInstance().getWebDir();
        // Listings are relative to the web directory, so each one is paired with the absolute
        // prefix of the same subdirectory.
        scanPageDirs(keepList, ResourceLoader.getInstance().listFiles(""), webDir + "/");
        scanPageDirs(keepList, ResourceLoader.getInstance().listFiles("assets/css"), webDir + "/assets/css/");
        scanPageDirs(keepList, ResourceLoader.getInstance().listFiles("assets/js"), webDir + "/assets/js/");
        scanPageDirs(keepList, ResourceLoader.getInstance().listFiles("assets/wasm"), webDir + "/assets/wasm/");
    }

    /**
     * Deletes children depth-first, then the directory itself, and returns false at the first
     * failed delete. An interrupt leaves children in place, so the final delete of the non-empty
     * directory fails.
     */
    public final boolean deleteRecursive(File dir){
        if(dir.isDirectory()){
            String[] subDirs = dir.list();
            for(int i = 0, subDirLength=subDirs.length; i < subDirLength; i++ ){
                if(Thread.currentThread().isInterrupted()){
                    break;
                }

                boolean retval = deleteRecursive(new File(dir, subDirs[i]));
                if(!retval){
                    return false;
                }
            }
        }
        boolean retval = dir.delete();
        if(!retval){
            return false;
        }

        return true;
    }

    public final void addAllValues(List<String> list, Map<String, String> valuesMap){
        for(String val: valuesMap.values()){
            addIfNotEmpty(list, val);
        }
    }

    public final void scanPageDirs(List<String> keepList, String[] allDirs, String rootDir){
        for(int i = 0, len = allDirs.length; i < len; i++ ){
            if(Thread.currentThread().isInterrupted()){
                break;
            }

            String one = allDirs[i];
            // An entry such as sdd_p_111 is its own key and survives only if the keep list holds
            // exactly that name.
            if(one.startsWith("sdd_p_")){
                // file delete:
                // 1 -- sdd_p_111.xxx , sdd_p_111
                deleteUnlistedDir(keepList, one, rootDir+one);
            }

            if(one.startsWith("mini_app_ver_")){
                // file delete:
                // 2 -- mini_app_ver_111.xxx, sdd_p_111
                String dirName = "sdd_p_" + one.substring( 13, one.indexOf(".json") );
                deleteUnlistedDir(keepList, dirName,  rootDir+"/" + one);
            }
        }
    }

    /**
     * Errors from deletion are caught and the boolean result is dropped, so the caller learns
     * nothing either way.
     */
    public final void deleteUnlistedDir(List<String> keepList, String dirName, String filePath){
        if(!keepList.contains(dirName)){
            File dir = new File(filePath);

            try {
                deleteRecursive(dir);
            } catch (Exception e){
            }
        }
    }

}
