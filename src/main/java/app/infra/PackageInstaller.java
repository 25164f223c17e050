/*
 * Installs a zipped package from a stream that must support reset, because the stream is read
 * again for the md5 check and for extraction. installPackageChecked first requires the last zip
 * entry to contain "/mini_app_ver_". It then rejects a package that is already registered or is
 * not newer than the local one. Next it exchanges keys through KeyRegistry and decrypts the unzip
 * key, the pt value and, when no md5 was supplied, the md5 value. Finally it clears the web sql
 * directory, extracts under the root directory, applies SQL scripts and records the version
 * through PackageCache.
 */
package app.infra;

import app.util.SDDReturnResult;
import app.database.DatabaseManager;
import app.database.ResourceLoader;
import app.net.RequestResult;
import app.util.AesCipher;
import app.util.AppInfo;
import app.util.JsonUtils;
import app.util.Md5Util;
import com.solsator.base.manager.KSC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安装/更新安装包的流程:
 * 1.检查安装包结构,校验md5(调试版本跳过)
 * 2.检查是否已安装,以及安装包版本是否高于本地
 * 3.与服务器交换密钥,解密包key和md5
 * 4.删除web目录下sql中的旧文件,解压安装包,执行sql脚本并记录版本
 */
public class PackageInstaller {
    /**
     * The shared instance is created when this holder class is first initialized.
     */
    public static class InstanceHolder {
        public static PackageInstaller instance = new PackageInstaller();

        public static PackageInstaller getInstance() {
            return instance;
        }
    }


    public static PackageInstaller getInstance() {
        return InstanceHolder.getInstance();
    }


    /**
     * Collects entry names in zip order. Any exception is logged and the names read so far are
     * returned. The zip stream is closed in every case.
     */
    public List<String> listZipEntries(InputStream input_stream) {
        List<String> entry_list = new ArrayList<>();
        ZipInputStream zip_stream = null;
        try {
            zip_stream = new ZipInputStream(input_stream);
            ZipEntry entry;
            String name;

            while ((entry = zip_stream.getNextEntry()) != null) {
                name = entry.getName();
                entry_list.add(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zip_stream != null) {
                    zip_stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return entry_list;
    }


    public SDDReturnResult installPackage(InputStream input_stream) {
        return installPackageChecked(input_stream, null);
    }

    /**
     * A null md5_sign means the checksum is taken from the server response instead of being
     * checked up front. In a debuggable build the up-front check is skipped.
     */
    public SDDReturnResult installPackageChecked(InputStream input_stream, String md5_sign) {
        List<String> entry_list = getInstance().listZipEntries(input_stream);
        if (!getInstance().hasVersionEntry(entry_list)) {
            return new SDDReturnResult(false, "安装包结构错误");
        }
        boolean pass_verify = false;

        if (md5_sign != null && !AppInfo.isDebuggable()) {
            pass_verify = getInstance().verifyChecksum(input_stream, md5_sign);
            if (pass_verify == false) {
                return new SDDReturnResult(false, "安装包验证失败(01)");
            }
        }
        String version_file = PackageCache.getInstance().firstSddKey(entry_list);

        JSONObject last_version_info = null;
        // An id that already has a registered config counts as installed and returns success
        // without doing anything.
        if (KeyRegistry.getInstance().getConfig(version_file) != null) {
            return new SDDReturnResult(true, "安装包已安装过");
        } else {
            last_version_info = PackageCache.getInstance().getLatestVersion();
            if (last_version_info != null) {
                String last_package_time_str = JsonUtils.getString(last_version_info, "package_time");
                last_package_time_str = PackageCache.getInstance().extractPackageTime(last_package_time_str);
                String package_time_str = PackageCache.getInstance().extractPackageTime(version_file);
                Long package_time = Long.parseLong(package_time_str);
                Long last_package_time = Long.parseLong(last_package_time_str);
                // Only a strictly newer package passes. For example, package time 105 against a
                // local time of 105 is rejected with code 2. Non-numeric times throw
                // NumberFormatException out of this method.
                if (package_time <= last_package_time) {
                    return new SDDReturnResult(false, 2, "安装包低于本地");
                }
            }

        }
        String publicKeyPem = KeyStoreManager.getInstance().getPublicKeyPem(KSC.KSM_a);
        String key;
        // The local public key PEM is passed as requestKeyExchange's second argument.
        RequestResult ret = KeyRegistry.getInstance().requestKeyExchange(version_file, publicKeyPem);
        if (ret.getCode() == 200) {
            JSONObject ret_json = JsonUtils.toJsonObject(ret.getValue());
            JSONArray array = JsonUtils.toJsonArray(JsonUtils.getString(ret_json, "data"));
            JSONObject data = JsonUtils.getJsonObjectAt(array, 0);
            String out_order_str = (String) ret.getHeaders().get("out_order");
            // The server places fields under letters that follow the shuffled order. For out_order
            // "md5,key,pt,", key is read from "b", pt from "c" and md5 from "a".
            String[] out_order_array = out_order_str.split(",");
            String key_word = KeyRegistry.getInstance().mapWordToOrder("key", out_order_array);
            String pt_word = KeyRegistry.getInstance().mapWordToOrder("pt", out_order_array);
            String md5_word = KeyRegistry.getInstance().mapWordToOrder("md5", out_order_array);
            String enc_unzip_key = JsonUtils.getString(data, key_word);
            String md5_sign_txt = "";
            try {
                // The unzip key is decrypted with the private key, and its bytes then serve as the
                // AES key for both the pt and md5 fields.
                String unzip_key = KeyRegistry.getInstance().decryptKey(enc_unzip_key);
                String enc_pt = JsonUtils.getString(data, pt_word);
                key = new String(AesCipher.getInstance().decryptBase64(unzip_key.getBytes(), enc_pt));
                // Without a supplied md5, verification happens here against the decrypted value.
                // Otherwise pass_verify keeps the result of the earlier check, which stays false
                // in a debuggable build.
                if (md5_sign == null) {
                    md5_sign_txt = JsonUtils.getString(data, md5_word);
                    md5_sign_txt = new String(AesCipher.getInstance().decryptBase64(unzip_key.getBytes(), md5_sign_txt));
                    pass_verify = getInstance().verifyChecksum(input_stream, md5_sign_txt);
                } else {
                    md5_sign_txt = md5_sign;
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Any failure during decryption or verification ends the install before files are
                // touched.
                return new SDDReturnResult(false, "安装失败,请稍后重试");
            }
            //检查安装包是否通过校验
            if (pass_verify || AppInfo.isDebuggable()) {
                // 删除web目录下sql中的所有文件
                String install_dir = ResourceLoader.getInstance().getWebDir();
                // Returns the sign of lhs.compareTo(rhs), which gives ascending order. For
                // example, "a.sql" sorts before "b.sql".
                String[] sql_files = ResourceLoader.getInstance().listFilesSorted("sql", new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        int res = rhs.compareTo(lhs);
                        if (res < 0) {
                            return 1;
                        } else if (res > 0) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                // The result of each delete is ignored.
                for (int i = 0; i < sql_files.length; i++) {
                    File file = new File(install_dir + "/sql/" + sql_files[i]);
                    file.delete();
                }

                //提取文件到指定目录...
                boolean is_unzip = getInstance().extractFiles(input_stream);
                //包已经解压完成.
                if (is_unzip) {
                    //进行sql脚本处理
                    DatabaseManager.getInstance().applySqlScripts();
                    //缓存安装包版本
                    String txt_pub = Md5Util.md5(publicKeyPem);
                    // Saves the decrypted key, the encrypted unzip key, the md5 text and the md5
                    // of the public key PEM.
                    PackageCache.getInstance().saveVersion(key, enc_unzip_key, md5_sign_txt, txt_pub);
                    return new SDDReturnResult(true, "安装成功");
                } else {
                    return new SDDReturnResult(false, "安装包解压失败,请确保存储空间充足");
                }


            } else {
                return new SDDReturnResult(false, "安装包验证失败(02)");
            }
        } else {
            // A failed exchange passes its code and body through unchanged.
            return new SDDReturnResult(false, ret.getCode(), ret.getValue());
        }


    }

    //校验包的md5
    public boolean verifyChecksum(InputStream is, String val) {
        // Accepts only 32-character text, the length of a hex MD5. The stream must return to its
        // mark, and if reset fails the check fails.
        if (val == null || val.length() != 32) return false;
        try {
            is.reset();
        } catch (IOException e) {
            return false;
        }
        return val.equals(Md5Util.md5Stream(is));
    }

    /**
     * Only the last entry is checked. For example, "pkg/mini_app_ver_105" passes.
     */
    public boolean hasVersionEntry(List<String> entry_list) {
        if (entry_list == null) return false;
        int size = entry_list.size();
        if (size == 0) return false;
        String entry = entry_list.get(size - 1);
        return entry.indexOf("/mini_app_ver_") != -1;
    }

    /**
     * Each entry's canonical path must start with the web directory string. The first entry that
     * does not ends the loop with false.
     */
    public boolean extractFiles(InputStream input_stream) {
        boolean ret = false;
        String location = ResourceLoader.getInstance().getRootDir();
        ZipInputStream zip_stream = null;
        try {
            input_stream.reset();
            zip_stream = new ZipInputStream(input_stream);
            ZipEntry entry;
            String name;
            File file;
            FileOutputStream f_stream;
            byte[] buffer = new byte[1024];
            int len;
            while ((entry = zip_stream.getNextEntry()) != null) {
                name = entry.getName();
                if (entry.isDirectory()) {
                    // Drops the trailing slash that marks a directory entry.
                    String path = name.substring(0, name.length() - 1);
                    file = new File(location + File.separator + path);
                    String canPath = file.getCanonicalPath();
                    if (!canPath.startsWith(ResourceLoader.getInstance().getWebDir())) {
                        //尝试越权操作
                        ret = false;
                        break;
                    }
                    file.mkdirs();
                    ret = true;
                } else {
                    file = new File(location + File.separator + name);
                    String canPath = file.getCanonicalPath();
                    if (!canPath.startsWith(ResourceLoader.getInstance().getWebDir())) {
                        //尝试越权操作
                        ret = false;
                        break;
                    }
                    // ret becomes true only when a directory or a new file is created. Overwriting
                    // an existing file leaves ret unchanged.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        ret = true;
                    }
                    // Existing content is replaced and copied in 1 KB chunks.
                    f_stream = new FileOutputStream(file);
                    while ((len = zip_stream.read(buffer)) != -1) {
                        f_stream.write(buffer, 0, len);
                        f_stream.flush();
                    }
                    f_stream.close();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception returns false. Files already written stay on disk.
            ret = false;
        } finally {
            try {
                if (zip_stream != null) {
                    zip_stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


}
