/*
 * Checks the order of app ids that RecentUseStore reads from the tb_sys_recent_use table. The
 * store's singletons are set up on a Robolectric application and thirteen usage rows are inserted
 * through DatabaseManager. The list read back must start with the two most recently used apps and
 * go on by use count.
 */
package app.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.database.DatabaseManager;
import app.database.ResourceLoader;
import stubs.host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class RecentUseStoreTest {

    @Test
    public void recentAppsAreTheTwoLastUsedThenTheMostUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        SDDNativeManger.getInstance(context).r_qn();
        KeyStoreManager.getInstance().initKeyStore(context);
        // The key pair must exist before the resource directory and database are set up below, or
        // the test stops here.
        assertTrue(KeyStoreManager.getInstance().ensureKeyPair(KSC.KSM_a));
        ResourceLoader.getInstance().init(context.getExternalFilesDir(null).getAbsolutePath());
        DatabaseManager.getInstance().init(context);
        // 13 apps: app 10000 + n used n times, last used at 100 - n, so the least used were used last.
        JSONArray rows = new JSONArray();
        for (int n = 1; n <= 13; n++) {
            rows.put(new JSONObject("{table:tb_sys_recent_use,params:{appid:'" + (10000 + n) + "',used_times:" + n + ",recent_use_time:" + (100 - n) + "}}"));
        }
        DatabaseManager.getInstance().insertRows(rows);

        // Traced: 10001 (time 99) and 10002 (time 98) are the latest, then use counts fall from 13
        // to 5. 10003 and 10004, used 3 and 4 times, are left out, so 13 rows give 11 ids.
        assertEquals(Arrays.asList(10001, 10002, 10013, 10012, 10011, 10010, 10009, 10008, 10007, 10006, 10005),
                RecentUseStore.getInstance().getRecentAppIds());
    }
}
