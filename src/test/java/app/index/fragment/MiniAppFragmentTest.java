package app.index.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solsator.base.activity.MainActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.jsbridge.PooledWebView;
import app.jsbridge.WebViewPool;
import app.util.PermissionChecker;
import stubs.host.AppHost;

/** The tab page's permission answer, its wait for an idle web view, and its destroy, on one started app. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppFragmentTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** A tab page added while the pool has no idle web view, so that it waits for the template broadcast. */
    static MiniAppFragment waiting(MainActivity main, int appId) {
        WebViewPool.getInstance().pool.clear();
        MiniAppFragment page = new MiniAppFragment(appId);
        main.getSupportFragmentManager().beginTransaction().add(page, "page" + appId).commitNow();
        assertNull(page.loader);
        return page;
    }

    @Test
    public void answersPermissionsRetriesUntilAWebViewIsIdleAndLetsGoWhenDestroyed() {
        MainActivity main = AppHost.startToMain();
        MiniAppFragment tab = (MiniAppFragment) main.fragments.get(1);
        assertTrue(tab.hasPermissions(PermissionChecker.NETWORK_PERMISSIONS));
        assertFalse(tab.hasPermissions(new String[]{Manifest.permission.CAMERA}));

        // A template broadcast that still finds no idle web view; a later one loads the page.
        MiniAppFragment page = waiting(main, 55555);
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("com.solsator.webview.load_template.completed"));
        assertNull(page.loader);
        assertNotNull(AppHost.until(10000, () -> page.loader));

        // Destroyed: the used web view goes back to the pool (which destroys a used one), and a page
        // destroyed while waiting takes none when the template is loaded.
        PooledWebView used = page.loader.getHost();
        main.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        assertTrue(used.isDestroyed());
        MiniAppFragment gone = waiting(main, 66666);
        main.getSupportFragmentManager().beginTransaction().remove(gone).commitNow();
        assertNotNull(AppHost.until(10000, () -> WebViewPool.getInstance().pool.isEmpty() ? null : true));
        AppHost.until(500, () -> null);
        assertNull(gone.loader);
    }
}
