/*
 * Drives OaidManager.init against a shadowed MdidSdkHelper whose InitSdk replays queued result
 * codes. It shows that a failed first init is tried again on the next init call, and that a
 * certificate error leads to a download whose source is then saved in preferences. Each InitSdk
 * call takes one code from the queue, so the queue must hold exactly as many codes as calls
 * expected.
 */
package app.infra;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.solsator.base.manager.SDDNativeManger;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.database.ResourceLoader;
import app.util.PrefsHelper;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = OaidManagerTest.ShadowMdidSdkHelper.class)
public class OaidManagerTest {
    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** The SDK answering each InitSdk with the next code; -1 stands for its native part failing to load. */
    @Implements(MdidSdkHelper.class)
    public static class ShadowMdidSdkHelper {
        /**
         * Taken from the front; one entry for each expected InitSdk call.
         */
        static final List<Integer> codes = new ArrayList<>();
        /**
         * Counts every InitSdk call, including the one that throws.
         */
        static int calls;

        @Implementation
        protected static int InitSdk(Context context, boolean isLogOn, boolean isGetOAID, boolean isGetVAID,
                                     boolean isGetAAID, IIdentifierListener listener) {
            calls++;
            // remove(0) throws IndexOutOfBoundsException if there are more calls than queued
            // codes.
            int code = codes.remove(0);
            // The same error a failed native library load raises, so the manager's load-failure
            // path runs.
            if (code == -1) {
                throw new UnsatisfiedLinkError("msaoaidsec");
            }
            return code;
        }
    }

    @Test
    public void failedInitIsTriedAgainAndTheDownloadedCertificateIsKeptOnceItWorks() {
        Context context = RuntimeEnvironment.getApplication();
        SDDNativeManger.getInstance(context).r_qn();
        ResourceLoader.getInstance().init(context.getExternalFilesDir(null).getAbsolutePath());
        // The first init fails; the next one gets a certificate error, downloads the certificate and
        // its second init then waits for the identifier.
        ShadowMdidSdkHelper.codes.addAll(Arrays.asList(-1, 1008616, 1008614));
        // Two init calls make three InitSdk calls: the first throws (-1), and the second takes
        // 1008616, downloads, then takes 1008614.
        OaidManager.getInstance().init(context);
        OaidManager.getInstance().init(context);
        assertEquals(3, ShadowMdidSdkHelper.calls);
        // The "assets" default would come back if the downloaded certificate's source had not been
        // saved.
        assertEquals("SD", PrefsHelper.getString(context, "cert_file_source", "assets"));
    }
}
