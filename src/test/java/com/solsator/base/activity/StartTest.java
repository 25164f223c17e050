package com.solsator.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.solsator.base.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.miniapp.MiniAppRepository;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void host() throws Exception {
        AppHost.install();
    }

    @AfterClass
    public static void stopHost() {
        AppHost.stop();
    }

    @Test
    public void launcherInstallsPackageAndOpensMainWithThreeTabs() {
        MainActivity main = AppHost.startToMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("首页", tabs.getTabAt(0).getText().toString());
        assertTrue(MiniAppRepository.getInstance().getPackageTime().startsWith("sdd_p_"));
        RecyclerView cards = AppHost.until(5000, () -> {
            RecyclerView list = main.findViewById(R.id.index_recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? list : null;
        });
        assertNotNull(cards);
    }
}
