/*
 * Shows a list explaining why permissions are needed and requests the permissions the caller
 * passed in, returning the outcome with result code 201. Callers must start it through
 * startForResult, which puts the permission array in the extra that onCreate requires. Each time
 * the screen returns to the foreground, onResume checks that array. Anything missing is requested
 * with code 300; otherwise the screen finishes with result 0. A denial opens a help dialog whose
 * quit button finishes with result 1 and whose settings button opens the app's details page, so
 * the user can grant the permissions there and come back.
 */
package com.solsator.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import app.util.PermissionChecker;

import com.solsator.base.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    public PermissionChecker permissionHelper;
    public boolean granted;

    /**
     * The requestCode belongs to the caller, so the result reaches the caller's onActivityResult
     * under that code, with result code 201 and a result extra.
     */
    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra("com.solsator.permission.extra_permission", permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this extra, getRequestedPermissions would return null, so a launch not made
        // through startForResult fails here at once.
        if (getIntent() == null || !getIntent().hasExtra("com.solsator.permission.extra_permission")) {
            throw new RuntimeException("PermissionsActivity需要使用静态startActivityForResult方法启动!");
        }
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.activity_permissions, null);
		setContentView(contentView);

        // granted starts true so that the first onResume checks the permissions and requests any
        // that are missing.
        permissionHelper = new PermissionChecker(this);
        granted = true;

		// 数据
		List<HashMap<String, Object>> dataList = new ArrayList<>();
        HashMap<String, Object> item = new HashMap<>();
        item.put("icon", R.drawable.ic_store);
        item.put("title", "存储权限");
        item.put("desc", "用于存储APP所需要的程序文件，以及使用过程产生的数据。");
        dataList.add(item);
        item = new HashMap<>();
        item.put("icon", R.drawable.ic_network);
        item.put("title", "网络权限");
        item.put("desc", "用于APP更新,以及实时数据更新。");
        dataList.add(item);
		// 适配器
		SimpleAdapter adapter = new SimpleAdapter(this, dataList, R.layout.activity_permissions_item,
				new String[]{"icon", "title", "desc"},
				new int[]{R.id.permi_icon_image_view, R.id.permi_title_text_view, R.id.permi_desc_text_view});
		ListView listView = contentView.findViewById(R.id.permission_listView);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
        // granted is false only on the resume that follows a denial, because the system permission
        // prompt pauses this screen. That resume just resets the flag, so the help dialog stays up
        // and the prompt does not reappear. The next resume, for example after returning from
        // settings, checks again and requests again if anything is still missing.
        if (granted) {
            String[] permissions = getRequestedPermissions();
            if (permissionHelper.hasMissingPermission(permissions)) {
                requestPermissions(permissions);
            } else {
                finishWithResult();
            }
        } else {
            // 配置APP权限时
            granted = true;
        }
	}

    public final String[] getRequestedPermissions() {
        return getIntent().getStringArrayExtra("com.solsator.permission.extra_permission");
    }

    public final void requestPermissions(String... permissions) {
        // Code 300 is the only code that onRequestPermissionsResult accepts as a grant.
        ActivityCompat.requestPermissions(this, permissions, 300);
    }

    public final void finishWithResult() {
        // Result extra 0 means every requested permission is held. The help dialog's quit path
        // sends 1 under the same result code 201, and the caller reads it to decide whether to
        // continue.
        Intent intent = new Intent(PermissionsActivity.this, PermissionsActivity.class);
        intent.putExtra("result", 0);
        setResult(201, intent);
        finish();
    }

    public final void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.string_help_text);
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //未授权，结束
                Intent intent = new Intent(PermissionsActivity.this, PermissionsActivity.class);
                intent.putExtra("result", 1);
                setResult(201, intent);
                finish();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        // Back does not dismiss the dialog, so the user has to choose quit or settings.
        builder.setCancelable(false);
        builder.show();
    }

    public final void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page in the system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code, or any entry that allGranted rejects, marks the screen as denied
        // and shows the help dialog.
        if (requestCode == 300 && permissionHelper.allGranted(grantResults)) {
            granted = true;
            //所有权限已配置
            finishWithResult();
        } else {
            granted = false;
            //提示帮助
            showHelpDialog();
        }
    }


}
