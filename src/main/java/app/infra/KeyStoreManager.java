/*
 * Singleton wrapper around the Android keystore. It creates an RSA key pair under a caller-chosen
 * alias, exports the public key as a Base64-encoded PEM-style string, and encrypts or decrypts
 * byte arrays block by block. ensureKeyPair, getPublicKeyPem and both alias-based cipher methods
 * first call loadKeyStoreIfNeeded, which loads the keystore once and stores a context. That
 * context is later used for toasts and for the pre-M key spec. hasKeyAlias does not load the
 * keystore itself, and encryptWithKeyBytes needs no keystore because it takes a caller-supplied
 * X.509 public key.
 */
package app.infra;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import app.util.ActivityHolder;
import app.util.ToastUtil;

public class KeyStoreManager {
    private KeyStore keyStore;
    /**
     * Set only by initKeyStore. It is used for the progress toasts and, before API 23, for the key
     * generator spec.
     */
    private Context context;
    /**
     * Used as the certificate subject in both key generation paths.
     */
    private String subject = "CN=SampleApp, OU=Sample, O=Sample Org, C=CN";


    /**
     * The singleton is created when this nested class is first loaded, on the first getInstance
     * call.
     */
    private static class KeyStoreManagerHolder {
        public static KeyStoreManager instance = new KeyStoreManager();

        public static KeyStoreManager getInstance() {
            return instance;
        }
    }

    private KeyStoreManager() {
    }

    public static KeyStoreManager getInstance() {
        return KeyStoreManagerHolder.getInstance();
    }

    public boolean ensureKeyPair(String name) {
        // The keystore is loaded first, so a pair already stored under the alias is kept.
        loadKeyStoreIfNeeded();
        // A non-null PEM result is required, but an empty string also passes this check. An alias
        // whose public key cannot be read (null) leads to generating a new pair.
        if (hasKeyAlias(name) && getPublicKeyPem(name) != null) {
            return true;
        }
        ToastUtil.showToast(context, "正在初始化安全组件", Toast.LENGTH_SHORT);
        try {
            // Because the generator comes from the AndroidKeyStore provider, the new pair is
            // stored there under the alias and can be found later by the other methods.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // 创建一个新的日期对象，当前日期
            Calendar start = Calendar.getInstance();

            // 创建另一个日期对象，有效期二十年后
            Calendar end = Calendar.getInstance();
            // The certificate is valid from now until twenty years later.
            end.add(Calendar.YEAR, 20);

            AlgorithmParameterSpec spec;
            // From API 23 the spec allows encrypt and decrypt with SHA-512 digest and PKCS#1
            // padding. No key size is set, so the provider default applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                        name,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setCertificateSubject(new X500Principal(subject))
                        .setDigests(KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .setCertificateNotBefore(start.getTime())
                        .setCertificateNotAfter(end.getTime());
                spec = builder.build();
            } else {
                // Before API 23 the older spec needs a context, which comes from the one stored by
                // initKeyStore. It uses the fixed serial number 10.
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context.getApplicationContext())
                        .setAlias(name)
                        .setSubject(new X500Principal(subject))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime());
                spec = builder.build();
            }
            kpg.initialize(spec);
            kpg.generateKeyPair();
            ToastUtil.showToast(context, "安全组件初始化完成", Toast.LENGTH_SHORT);
            return true;
        } catch (Exception e) {
            ToastUtil.showToast(context, "安全组件初始化失败", Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Returns false when the keystore has not been loaded yet, when the alias is empty, or when
     * the lookup throws.
     */
    public boolean hasKeyAlias(String alias) {
        if (keyStore == null) {
            return false;
        }
        if (TextUtils.isEmpty(alias)) {
            return false;
        }
        try {
            if (keyStore.containsAlias(alias)) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Decrypts ciphertext produced with the alias's public key. It returns an empty array when the
     * alias has no private key. Any cipher or keystore failure is rethrown as a RuntimeException.
     */
    public byte[] decryptWithPrivateKey(String name, byte[] encrypted) {
        loadKeyStoreIfNeeded();
        try {
            // 从密钥库中获取密钥对
            // 对于Android P及以上版本
            PrivateKey privateKey = null;
            // From API 28 the key is fetched directly. Earlier versions read the entry and use its
            // private key only if it is a PrivateKeyEntry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                privateKey = (PrivateKey) keyStore.getKey(name, null);
            } else {
                KeyStore.Entry entry = keyStore.getEntry(name, null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                    privateKey = privateKeyEntry.getPrivateKey();
                }
            }

            if (privateKey != null) {
                // Input is split into 256-byte ciphertext blocks, each decrypted with its own
                // doFinal and appended in order. For example, 512 bytes become blocks at offsets 0
                // and 256.
                int offset = 0, i = 0, maxLength = 256;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int inputLen = encrypted.length;
                Cipher cipher = Cipher.getInstance(KSC.KSM_c_t);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                while (inputLen - offset > 0) {
                    byte[] block = null;
                    if (inputLen - offset >= maxLength) {
                        block = cipher.doFinal(encrypted, offset, maxLength);
                    } else {
                        block = cipher.doFinal(encrypted, offset, inputLen - offset);
                    }
                    out.write(block, 0, block.length);
                    i++;
                    offset = i * maxLength;
                }
                return out.toByteArray();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new byte[0];
    }

    /**
     * Encrypts data with the alias's certificate public key. It returns an empty array when no key
     * is found and rethrows failures unchecked. On API 28 and later, a missing alias makes
     * getCertificate return null, so the call below throws and the error is rethrown.
     */
    public byte[] encryptWithPublicKey(String name, byte[] data) {
        loadKeyStoreIfNeeded();
        try {
            // 从密钥库中获取公钥
            // 对于Android P及以上版本
            PublicKey key = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                key = keyStore.getCertificate(name).getPublicKey();
            } else {
                KeyStore.Entry entry = keyStore.getEntry(name, null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                    key = privateKeyEntry.getCertificate().getPublicKey();
                }
            }

            if (key != null) {
                // Plaintext is split into chunks of at most 117 bytes, and each chunk yields one
                // ciphertext block. For example, 300 bytes become chunks of 117, 117 and 66.
                int offset = 0, i = 0, maxLength = 117;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int inputLen = data.length;
                Cipher cipher = Cipher.getInstance(KSC.KSM_c_t);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                while (inputLen - offset > 0) {
                    byte[] block = null;
                    if (inputLen - offset > maxLength) {
                        block = cipher.doFinal(data, offset, maxLength);
                    } else {
                        block = cipher.doFinal(data, offset, inputLen - offset);
                    }
                    out.write(block, 0, block.length);
                    i++;
                    offset = i * maxLength;
                }
                byte[] encryptedData = out.toByteArray();
                out.close();
                return encryptedData;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return new byte[0];
    }
    /**
     * Same chunked encryption as encryptWithPublicKey, but the key is built from X.509-encoded
     * bytes given by the caller, with an explicit RSA/ECB/PKCS1Padding transformation. Any
     * failure, including an invalid key encoding, is rethrown unchecked.
     */
    public byte[] encryptWithKeyBytes(byte[] data, byte[] pubkey) {
        int offset = 0, i = 0, maxLength = 117;
        PublicKey key = null;
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubkey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int inputLen = data.length;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            while (inputLen - offset > 0) {
                byte[] block = null;
                if (inputLen - offset > maxLength) {
                    block = cipher.doFinal(data, offset, maxLength);
                } else {
                    block = cipher.doFinal(data, offset, inputLen - offset);
                }
                out.write(block, 0, block.length);
                i++;
                offset = i * maxLength;
            }
            byte[] encryptedData = out.toByteArray();
            out.close();
            return encryptedData;


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The encoded key bytes are Base64-encoded between BEGIN and END lines, and then the whole
     * text, headers included, is Base64-encoded again. The method returns null if the lookup
     * throws and "" if the entry has no public key.
     */
    public String getPublicKeyPem(String name) {
        loadKeyStoreIfNeeded();
        try {
            PublicKey key = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                key = keyStore.getCertificate(name).getPublicKey();
            } else {
                KeyStore.Entry entry = keyStore.getEntry(name, null);
                if (entry instanceof KeyStore.PrivateKeyEntry) {
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                    key = privateKeyEntry.getCertificate().getPublicKey();
                }
            }
            if (key != null) {
                byte[] publicKeyBytes = key.getEncoded();
                String pubKeyWithHead = "-----BEGIN RSA PUBLIC KEY-----\n" + Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP) + "\n-----END RSA PUBLIC KEY-----";
                pubKeyWithHead = Base64.encodeToString(pubKeyWithHead.getBytes(), Base64.NO_WRAP);
                return pubKeyWithHead;
            }
        } catch (Exception e) {
            return null;
        }
        return "";
    }

    /**
     * Also public, so callers can load the keystore with their own context. A new KeyStore object
     * is created and both fields are replaced each time. Loading with a null parameter opens the
     * Android keystore without a stream or password, and failures are rethrown unchecked.
     */
    public void initKeyStore(Context context) {
        this.context = context;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Loads the keystore on first use, with the current activity as its context.
    private void loadKeyStoreIfNeeded() {
        if (keyStore == null) {
            // This block runs only while keyStore is null. After a successful init, both r_ksm and
            // initialization are skipped on later calls.
            SDDNativeManger.getInstance().r_ksm();
            initKeyStore(ActivityHolder.getInstance().getActivity());
        }
    }
}
