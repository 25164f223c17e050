/*
 * Checks Android permissions either from an array of grant results or by querying the current
 * state through ContextCompat with the application context. STORAGE_PERMISSIONS and
 * NETWORK_PERMISSIONS are predefined groups to pass to hasMissingPermission.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    // static permissions
    public static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String[] NETWORK_PERMISSIONS = new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE};

    public final Context appContext;

    public PermissionChecker(Context context){
        // Keeps the application context rather than the given one, so an Activity passed in is not
        // held.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns false at the first PERMISSION_DENIED entry; an empty array returns true.
     */
    public boolean allGranted(int[] grantedResults){
        boolean ok = true;
        for(int i : grantedResults){
            if(i == PackageManager.PERMISSION_DENIED){
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Null or blank entries are skipped. Returns true at the first denied permission, and false
     * for an empty array or when every entry is granted.
     */
    public boolean hasMissingPermission(String[] permissions){
        boolean missing = false;
        for(String permission : permissions){
            if(permission != null && !"".equals(permission.trim())){
                if(isDenied(permission)){
                    missing = true;
                    break;
                }
            }
        }
        return missing;
    }

    public final boolean isDenied(String permission){
        // Queries the current grant state each time; nothing is cached.
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_DENIED;
    }


}
