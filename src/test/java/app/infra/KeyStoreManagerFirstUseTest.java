package app.infra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPairGenerator;

import stubs.host.AndroidKeyStoreProvider;

/** The first call after the process starts, before anything has loaded the keystore (a class of its own, so a JVM of its own). */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerFirstUseTest {

    @Test
    public void firstEnsureKeyPairKeepsThePairStoredUnderTheAlias() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        SDDNativeManger.getInstance(context).r_qn();
        // The pair an earlier run of the app left in the keystore, and data encrypted to it.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        kpg.initialize(new KeyGenParameterSpec.Builder(KSC.KSM_a, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).build());
        byte[] plain = "stored user".getBytes();
        KeyStoreManager keys = KeyStoreManager.getInstance();
        byte[] encrypted = keys.encryptWithKeyBytes(plain, kpg.generateKeyPair().getPublic().getEncoded());

        assertTrue(keys.ensureKeyPair(KSC.KSM_a));
        assertArrayEquals(plain, keys.decryptWithPrivateKey(KSC.KSM_a, encrypted));
    }
}
