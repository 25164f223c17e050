/*
 * The host's part of a run on this machine, shared by the tests and the start example: it installs the
 * device stand-ins (the Android keystore provider), starts the server stand-in, grants what a user would
 * grant, and drives Robolectric's main looper while the app's own background work goes on. It plays no
 * part of the app: the app runs from its launcher as it would on a device.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.solsator.base.R;
import com.solsator.base.activity.MainActivity;
import com.solsator.base.activity.SplashActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import app.util.PermissionChecker;

public class AppHost {
    public static ServerStandIn server;

    /** Installs the keystore stand-in and starts the server stand-in once for this JVM. */
    public static void install() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) {
            server = ServerStandIn.start();
        }
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A test class's @ClassRule: the host part runs around the class's tests. */
    public static final ExternalResource HOST = new ExternalResource() {
        @Override
        protected void before() throws Exception {
            install();
        }

        @Override
        protected void after() {
            stop();
        }
    };

    /** Grants the network permissions, as the user would on the permission screen. */
    public static void grantNetwork() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.NETWORK_PERMISSIONS);
    }

    /** Runs the main looper, 50 ms of clock at a time, until check answers non-null or ms of real time pass. */
    public static <T> T until(long ms, Supplier<T> check) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            T value = check.get();
            if (value != null || System.currentTimeMillis() > end) {
                return value;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The showing dialog whose sdd_dialog_title reads title, or null. */
    public static Dialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView titleView = dialog.findViewById(R.id.sdd_dialog_title);
        return titleView != null && title.equals(titleView.getText().toString()) ? dialog : null;
    }

    /** The next activity that activity started, if it is of type, or null. */
    public static Intent started(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs action and answers whether it called System.exit, which a SecurityManager turns into an
     * exception here instead of ending the JVM (Java 17 allows setting one, with a warning). */
    public static boolean expectExit(Runnable action) {
        class ExitTrapped extends SecurityException {
        }
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitTrapped) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Starts the app from its launcher, agrees if asked, and waits until SplashActivity opens MainActivity. */
    public static MainActivity startToMain() {
        grantNetwork();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog agreement = until(5000, () -> dialog("服务协议和隐私政策"));
        if (agreement != null) {
            agreement.findViewById(R.id.sdd_dialog_ok).performClick();
        }
        Intent main = until(60000, () -> started(splash, MainActivity.class));
        if (main == null) {
            throw new IllegalStateException("SplashActivity did not open MainActivity");
        }
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
