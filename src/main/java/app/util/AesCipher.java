/*
 * Encrypts and decrypts byte arrays with a caller-supplied key, taking the key algorithm and
 * cipher transformation names from KSC. encrypt draws a fresh random IV for every call and puts it
 * in front of the ciphertext; decrypt takes the first block-size bytes as the IV and hands the
 * rest, through stripIv, to the cipher. Failures are printed and rethrown unchecked.
 */
package app.util;

import android.util.Base64;

import com.solsator.base.manager.KSC;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密后的数据 = 随机生成的initVector + 加密的数据
 */

public class AesCipher {
    /**
     * The shared instance is built when InstanceHolder is first initialized, which the JVM does
     * once, on first use such as the first getInstance call.
     */
    public static class InstanceHolder{
        public static AesCipher instance = new AesCipher();

        public static AesCipher getInstance() {
            return instance;
        }
    }

    public AesCipher(){}

    public static AesCipher getInstance(){
        return InstanceHolder.getInstance();
    }

    public byte[] decrypt(byte[] keyBytes,byte[] encryptedData) {
        Key key = new SecretKeySpec(keyBytes,KSC.SED_a);
        try {
            Cipher cipher = Cipher.getInstance(KSC.SED_t);
            int blockSize = cipher.getBlockSize();
            // Arrays.copyOf pads with zeros when the input is shorter than one block, so short
            // input does not fail at this step.
            byte[] initialVectorBytes = Arrays.copyOf(encryptedData, blockSize);
            IvParameterSpec spec = new IvParameterSpec(initialVectorBytes);
            cipher.init(Cipher.DECRYPT_MODE,key,spec);
            return cipher.doFinal(stripIv(encryptedData, blockSize));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    public byte[] decryptBytes(byte[] keyBytes,byte[] encryptedData) {
       return decrypt(keyBytes, encryptedData);
    }

    /**
     * Both Base64 decoding errors and decrypt's own RuntimeException end up wrapped in a further
     * RuntimeException.
     */
    public byte[] decryptBase64(byte[] keyBytes,String base64Text) {
        try {
            return decrypt(keyBytes, Base64.decode(base64Text,Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public byte[] encrypt(byte[] keyBytes,byte[] originData) {
        Key key = new SecretKeySpec(keyBytes,KSC.SED_a);
        try {
            Cipher cipher = Cipher.getInstance(KSC.SED_t);
            int blockSize = cipher.getBlockSize();
            byte[] iv = new byte[blockSize];
            // A new IV on each call means the same plaintext and key give different output every
            // time.
            new SecureRandom().nextBytes(iv);

            // 初始化Cipher对象，设置为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            // 加密数据
            byte[] encryptedData = cipher.doFinal(originData);

            // 将IV和加密后的数据合并到一个字节数组中
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(iv, 0, blockSize);
            outputStream.write(encryptedData, 0, encryptedData.length);
            return outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // 从加密数据中剔除IV（数据固定从第16字节开始）
    public byte[] stripIv(byte[] encryptedData, int ivSize) {
        // Example: 48 input bytes with ivSize 16 give a 32-byte result copied from offset 16;
        // input shorter than ivSize gives an empty array.
        if (encryptedData.length < ivSize) {
            return new byte[0]; // 如果长度不足，返回空数组
        }
        byte[] strippedData = new byte[encryptedData.length - ivSize];
        System.arraycopy(encryptedData, 16, strippedData, 0, strippedData.length);
        return strippedData;
    }
}
