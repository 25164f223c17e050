/*
 * Shows a two-row explanation of the storage and network permissions and requests the runtime
 * permissions passed in by the launching activity. The result goes back with result code 201 and
 * an int extra "result": 0 when every permission is held, 1 when the user quits from the help
 * dialog. permissionsReady links onRequestPermissionsResult to onResume, so a refusal shows the
 * help dialog once instead of asking again straight away.
 */
package com.solsator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.core.PermissionHelper;

import com.solsator.calc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 权限引导界面
 * 只用于解释权限用途、请求权限　不涉及后续业务逻辑
 */
public class PermissionsActivity extends AppCompatActivity {
    public PermissionHelper permissionHelper;
    /**
     * When false, the next onResume skips the permission check once and sets the flag back to
     * true; it is false only after a refused request.
     */
    public boolean permissionsReady;

    /**
     * The varargs permissions travel as a String[] extra, read back by getRequestedPermissions;
     * the caller gets the answer in onActivityResult under its own requestCode.
     */
    public static void startForPermissions(Activity activity,
                                           int requestCode, String... permission) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("com.solsator.permission.extra_permission", permission);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity cannot work without the permission array, so a plain startActivity without
        // the extra fails fast here.
        if (getIntent() == null || !getIntent().hasExtra("com.solsator.permission.extra_permission")) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
        setContentView(R.layout.activity_permissions);
        permissionHelper = new PermissionHelper(this);
        permissionsReady = true;
        // SimpleAdapter binds the keys "icon", "title" and "desc" of each map to the three view
        // ids in the same order, giving one list row per map.
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> listItem;
        listItem= new HashMap<String, Object>();
        listItem.put("icon", R.drawable.ic_store);
        listItem.put("title", "存储权限");
        listItem.put("desc", "用于存储APP所需要的程序文件，以及使用过程产生的数据。");
        data.add(listItem);

        listItem= new HashMap<String, Object>();
        listItem.put("icon", R.drawable.ic_network);
        listItem.put("title", "网络权限");
        listItem.put("desc", "用于APP更新,以及实时数据更新。");
        data.add(listItem);
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.activity_permissions_item,
                new String[]{"icon", "title", "desc"},
                new int[]{R.id.permi_icon_image_view, R.id.permi_title_text_view, R.id.permi_desc_text_view});
        ListView listview = findViewById(R.id.permission_listView);
        listview.setAdapter(adapter);
    }

    public final String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("com.solsator.permission.extra_permission");
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on first display and again after returning from system settings, so
        // permissions granted there are noticed and the activity finishes.
        if (permissionsReady) {
            String[] permission = getRequestedPermissions();
            if (permissionHelper.lacksPermissions(permission)) {
                requestRuntimePermissions(permission);
            } else {
                // Nothing is missing, so the caller gets result 0 without any dialog.
                finishDenied();
            }
        } else {
            permissionsReady = true;
        }
    }

    /**
     * Used whenever every requested permission is held; result code 201 with extra 0 is what
     * SDDActivity checks to keep running.
     */
    public final void finishDenied() {
        Intent intent = new Intent(this, PermissionsActivity.class);
        intent.putExtra("result", 0);
        setResult(201, intent);
        finish();
    }

    public final void requestRuntimePermissions(String... permissions) {
        // Request code 300 is local to this activity and is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions,
                300);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both the request code and every grant result must match; any refusal, even of one
        // permission out of two, goes to the help dialog.
        if (requestCode == 300 &&
                permissionHelper.allGranted(grantResults)) {
            permissionsReady = true;
            finishDenied();
        } else {
            // The system permission dialog pauses this activity, so onResume follows this
            // callback; the false flag keeps that resume from requesting again over the help
            // dialog.
            permissionsReady = false;
            showHelpDialog();
        }
    }

    public final void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.string_help_text);
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PermissionsActivity.this, PermissionsActivity.class);
                // Extra 1 tells the caller the user chose to quit.
                intent.putExtra("result", 1);
                PermissionsActivity.this.setResult(201, intent);
                PermissionsActivity.this.finish();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Going to settings leaves this activity open, and its onResume checks the
                // permissions again on return.
                openSettings(PermissionsActivity.this);
            }
        });
        // The dialog cannot be dismissed without choosing, so the activity always ends up
        // finishing or going to settings.
        builder.setCancelable(false);
        builder.show();
    }

    public static void openSettings(PermissionsActivity activity) {
        activity.openAppDetailsSettings();
    }

    public final void openAppDetailsSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
    }
}
