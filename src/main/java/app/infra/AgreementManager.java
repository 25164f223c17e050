/*
 * Singleton that holds the service agreement config as JSON and tracks whether the current
 * agreement version was accepted. setConfigJson supplies the content and version. isAgreed checks
 * a preference keyed by that version. showAgreementDialog builds the dialog on the UI thread,
 * writes the acceptance flag when the user agrees, and reports the choice through
 * AgreementCallback. Because acceptance is stored per version, a config with a new version makes
 * isAgreed return false again until the user accepts that version.
 */
package app.infra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.solsator.base.R;

import org.json.JSONObject;

import app.task.ContextTask;
import app.task.TaskExecutor;
import app.text.HtmlFormatter;
import app.text.HtmlTagHandler;
import app.jsbridge.ThreadUtils;
import app.util.JsonUtils;
import app.util.PrefsHelper;

public class AgreementManager {
    /**
     * Null until setConfigJson is given a non-blank string. getContent guards against null; the
     * other getters pass it straight to JsonUtils.
     */
    private JSONObject config;

    /**
     * The instance is created when this nested class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class AgreementManagerHolder {
        public static AgreementManager instance = new AgreementManager();

        public static AgreementManager getInstance() {
            return instance;
        }
    }

    private AgreementManager() {

    }

    public static AgreementManager getInstance() {
        return AgreementManagerHolder.getInstance();
    }

    public boolean isAgreed(Context context) {
        // Any stored value other than -1 counts as agreed, and each version has its own key. For
        // example, version 3 reads "agreement_3".
        int val = PrefsHelper.getInt(context, "agreement_" + getVersion(), -1);
        return val != -1;
    }

    public String getConfigString(String key) {
        return JsonUtils.getString(config, key);
    }

    public String getContent() {
        if (config == null) {
            return "";
        }
        return JsonUtils.getString(config, "content");
    }

    public int getVersion() {
        return JsonUtils.getInt(config, "version");
    }

    public void setConfigJson(String json) {
        // A null or whitespace-only string clears the config, so getContent then returns "".
        if (json == null || "".equals(json.trim())) {
            this.config = null;
        } else {
            this.config = JsonUtils.toJsonObject(json);
        }
    }

    public static interface AgreementCallback {
        public void onAgree();
        public void onDisagree();
    }
    /**
     * Runs entirely on the UI thread via ThreadUtils. The dialog cannot be dismissed by back or
     * outside touch, so the user must pick one of the two buttons.
     */
    public void showAgreementDialog(Activity activity, AgreementCallback callback) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 加载对话框布局
                View v = activity.getLayoutInflater().inflate(R.layout.sdd_dialog, null, false);
                final Dialog dialog = new AlertDialog.Builder(activity)
                        .setView(v)
                        .create();
                dialog.setCancelable(false); // 强制用户选择

                // 设置标题
                ((TextView) v.findViewById(R.id.sdd_dialog_title)).setText("服务协议和隐私政策");
                // The content is HTML, and the link movement method below makes its links tappable
                // without a highlight flash.
                Spanned html = HtmlFormatter.fromHtml(getContent(), new HtmlTagHandler(activity));
                // 设置内容支持HTML
                TextView contentTextView = (TextView) v.findViewById(R.id.sdd_dialog_content);
                contentTextView.setText(html);
                contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
                contentTextView.setHighlightColor(Color.TRANSPARENT);

                // 设置按钮
                TextView close = (TextView) v.findViewById(R.id.sdd_dialog_close);
                // The close button is hidden, leaving only agree and disagree.
                close.setVisibility(View.GONE);
                TextView ok = (TextView) v.findViewById(R.id.sdd_dialog_ok);
                ok.setText("同意");
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The version is read at click time, so the flag is stored under whichever
                        // version the config has when the user taps.
                        int version = getVersion();
                        PrefsHelper.putInt(activity, "agreement_" + version, 1);
                        if (callback != null) {
                            // onAgree runs as a ContextTask through TaskExecutor, while onDisagree
                            // below is called directly in the click handler on the UI thread.
                            TaskExecutor.getInstance().execute(new ContextTask() {
                                @Override
                                public void run() {
                                    callback.onAgree();
                                }
                            });}
                    }
                });
                TextView cancel = (TextView) v.findViewById(R.id.sdd_dialog_canel);
                cancel.setText("不同意,并退出");
                cancel.setVisibility(View.VISIBLE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onDisagree();
                        }
                    }
                });
                // 设置对话框的取消行为
                dialog.setCancelable(false);
                // The dialog is not shown if the activity is already finishing, and then neither
                // callback is ever invoked.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

}
