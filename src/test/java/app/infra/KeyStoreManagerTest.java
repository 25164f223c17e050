/*
 * Round-trips data longer than one RSA block through KeyStoreManager under the KSC.KSM_a alias,
 * against the keystore provider that AndroidKeyStoreProvider installs.
 */
package app.infra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest {

    @Test
    public void encryptsAndDecryptsAcrossSeveralBlocksUnderTheAlias() {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        SDDNativeManger.getInstance(context).r_qn();
        KeyStoreManager keys = KeyStoreManager.getInstance();
        keys.initKeyStore(context);
        assertTrue(keys.ensureKeyPair(KSC.KSM_a));
        assertTrue(keys.hasKeyAlias(KSC.KSM_a));

        // 300 bytes is more than one 117-byte block, so the input is split 117 + 117 + 66.
        byte[] plain = new byte[300];
        Arrays.fill(plain, (byte) 'x');
        byte[] encrypted = keys.encryptWithPublicKey(KSC.KSM_a, plain);
        // 300 bytes go in blocks of 117, so three 256-byte RSA blocks.
        assertEquals(768, encrypted.length);
        // Decryption joins the three blocks back into the same 300 bytes.
        assertArrayEquals(plain, keys.decryptWithPrivateKey(KSC.KSM_a, encrypted));
        // An unknown alias yields an empty array rather than an exception.
        assertEquals(0, keys.decryptWithPrivateKey("no_such_alias", encrypted).length);
    }
}
