/*
 * Reads files under webDir (rootDir + "/web_sdd", set by init) as plain bytes, UTF-8 text, or
 * AES-decrypted bytes and streams. Decrypted reads take the key KeyRegistry holds for the package
 * path PackageCache extracts from the relative path. Both read kinds may cache results in maps of
 * SoftReference<ByteBuffer>, but only for paths containing a cacheablePaths fragment. init must
 * run before any read, since paths are built from webDir. Directory listing, bitmap saving and
 * byte-size formatting use the same root.
 */
package app.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import app.infra.KeyRegistry;
import app.infra.PackageCache;
import app.util.AesCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceLoader {

    /**
     * init sets appDir and rootDir to the same value.
     */
    public String appDir;
    public String rootDir;
    public String webDir;
    /**
     * Fragments matched with indexOf anywhere in a relative path, not only as a prefix.
     */
    public List<String> cacheablePaths = new ArrayList<>();

    /**
     * Decrypted content keyed by relative path; soft references let the collector drop entries
     * under memory pressure, and lookups evict cleared ones.
     */
    public Map<String, SoftReference<ByteBuffer>> decodedCache = new ConcurrentHashMap<>();
    public Map<String, SoftReference<ByteBuffer>> plainCache = new ConcurrentHashMap<>();

    public static class ResourceHolder {
        public static ResourceLoader INSTANCE = new ResourceLoader();

        public static ResourceLoader getInstance() {
            return INSTANCE;
        }
    }

    public static ResourceLoader getInstance() {
        return ResourceHolder.getInstance();
    }

    private ResourceLoader() {
    }

    /**
     * Thresholds are 2^10, 2^20 and 2^30 bytes. Example: 1536 gives "1.50K", 512 gives "512.00B";
     * the "#.00" pattern prints 0 as ".00B".
     */
    public String formatSize(long byteSize) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";

        if (byteSize < 1024) {
            fileSizeString = df.format((double) byteSize) + "B";
        } else if (byteSize < 1048576) {
            fileSizeString = df.format((double) byteSize / 1024) + "K";
        } else if (byteSize < 1073741824) {
            fileSizeString = df.format((double) byteSize / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) byteSize / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Returns null, after printing the error, when the asset cannot be opened or read.
     */
    public byte[] readAsset(Context context, String path) {
        byte[] bytes = null;
        try {
            AssetManager am = context.getAssets();
            InputStream inputStream = am.open(path);
            bytes = readAll(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public byte[] readWebFile(String relativePath) {
        return readFile(webDir + "/" + relativePath);
    }

    /**
     * Missing image or mp3 files return an empty array; any other missing file or read error is
     * rethrown as RuntimeException.
     */
    public byte[] readFile(String fullPath) {

        byte[] bytes;
        File f = new File(fullPath);
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(f);
            bytes = readAll(inputStream);
        } catch (FileNotFoundException fnfe) {
            if (fullPath.toLowerCase().endsWith(".webp")
                    || fullPath.toLowerCase().endsWith(".svg")  // 没有找到(资源包没有) 的时候不报错
                    || fullPath.toLowerCase().endsWith(".png")
                    || fullPath.toLowerCase().endsWith(".jpg")
                    || fullPath.toLowerCase().endsWith(".jpeg")
                    || fullPath.toLowerCase().endsWith(".mp3")
            ) {
                bytes = new byte[0];
            } else { // .js .css 缺失 抛出异常
                throw new RuntimeException(fnfe);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return bytes;
    }

    public byte[] readDecrypted(String relativePath) {
        boolean useCache = true;
        return readDecryptedCached(relativePath, useCache);
    }

    /**
     * PackageCache turns the relative path into the package path whose key decrypts the file.
     */
    public byte[] readDecryptedCached(String relativePath, boolean readFromCache) {
        String sddPath = PackageCache.getInstance().extractSddPackage(relativePath);

        return decodeCached(relativePath, readFromCache, sddPath);
    }

    /**
     * A cache hit needs a live referent with non-blank content; otherwise the entry is evicted and
     * the file is read, decrypted and possibly cached again.
     */
    public byte[] decodeCached(String relativePath, boolean readFromCache, String sddPath) {
        if (readFromCache
                && decodedCache.containsKey(relativePath)) {
            SoftReference<ByteBuffer> bbSoft = decodedCache.get(relativePath);
            ByteBuffer bb = null;
            if (bbSoft != null) {
                bb = bbSoft.get();
                if (bb == null) {
                    decodedCache.remove(relativePath);
                } else {
                    // The cached array is the one handed out earlier, because ByteBuffer.wrap and
                    // array() share storage, so a caller that changes a returned array changes the
                    // cached copy.
                    byte[] bs = bb.array();
                    if (bs == null || bs.length <= 0) {
                        decodedCache.remove(relativePath);
                    } else {
                        String data = new String(bs);
                        // Content that is empty or only whitespace after decoding with the
                        // platform charset counts as a miss.
                        if (data.length() <= 0 || "".equals(data.trim())) {
                            decodedCache.remove(relativePath);
                        } else {
                            return bs;
                        }
                    }
                }
            }
        }

        byte[] fileContent = readWebFile(relativePath);
        KeyRegistry keyRegistry = KeyRegistry.getInstance();
        String packageDecryptedKey = keyRegistry.getDecryptedKey(sddPath);
        byte[] decryptedContent = AesCipher.getInstance().decryptBytes(packageDecryptedKey.getBytes(), fileContent);
        // With readFromCache false the cache is neither read nor written.
        if (readFromCache) {
            for (int i = 0; i < cacheablePaths.size(); ++i) {
                String absolutePathPrefix = cacheablePaths.get(i);
                // Example: "pkg/assets/app.js" contains "assets/" and is cached; "pkg/index.html"
                // is not.
                if (relativePath.indexOf(absolutePathPrefix) != -1) {
                    // cache it
                    ByteBuffer bb = ByteBuffer.wrap(decryptedContent);
                    SoftReference<ByteBuffer> bbSoft = new SoftReference<>(bb);
                    decodedCache.put(relativePath, bbSoft);
                    break;
                }
            }
        }
        return decryptedContent;
    }

    public byte[] readPlain(String relativePath) {
        boolean useCache = true;
        boolean overrideCached = false;
        return readPlainCached(relativePath, useCache, overrideCached);
    }

    /**
     * overrideCached skips the lookup but still stores the fresh bytes, so it refreshes the entry.
     */
    public byte[] readPlainCached(String relativePath, boolean readFromCache, boolean overrideCached) {
        if (readFromCache
                && plainCache.containsKey(relativePath)
                && !overrideCached
        ) {
            SoftReference<ByteBuffer> bbSoft = plainCache.get(relativePath);
            ByteBuffer bb = null;
            if (bbSoft != null) {
                bb = bbSoft.get();
                if (bb == null) {
                    plainCache.remove(relativePath);
                } else {
                    byte[] bs = bb.array();
                    if (bs == null || bs.length <= 0) {
                        plainCache.remove(relativePath);
                    } else {
                        String data = new String(bs);
                        if (data.length() <= 0 || "".equals(data.trim())) {
                            plainCache.remove(relativePath);
                        } else {
                            return bs;
                        }
                    }
                }
            }
        }
        // A missing image yields an empty array that may be cached here but is evicted on its next
        // lookup.
        byte[] fileContent = readWebFile(relativePath);
        if (readFromCache) {
            for (int i = 0; i < cacheablePaths.size(); ++i) {
                String absolutePathPrefix = cacheablePaths.get(i);
                if (relativePath.indexOf(absolutePathPrefix) != -1) {
                    // cache it
                    ByteBuffer bb = ByteBuffer.wrap(fileContent);
                    SoftReference<ByteBuffer> bbSoft = new SoftReference<>(bb);
                    plainCache.put(relativePath, bbSoft);
                    break;
                }
            }
        }
        return fileContent;
    }

    /**
     * The path is relative to webDir, since it goes through readWebFile; a missing .sql or other
     * non-media file throws.
     */
    public String readText(String fullPath) {
        byte[] fileContent = readWebFile(fullPath);
        Charset charset = Charset.forName("UTF-8");
        return new String(fileContent, charset);
    }

    public InputStream openStream(String relativePath) {
        boolean useCache = true;
        return openStreamCached(relativePath, useCache);
    }

    public InputStream openStreamCached(String relativePath, boolean readFromCache) {
        String sddPath = PackageCache.getInstance().extractSddPackage(relativePath);
        return openDecodedStream(relativePath, readFromCache, sddPath);
    }

    /**
     * Bytes come from decodeCached, so the stream shares its caching rules.
     */
    public InputStream openDecodedStream(String relativePath, boolean readFromCache, String sddPath) {
        byte[] decrypted = decodeCached(relativePath, readFromCache, sddPath);
        return new ByteArrayInputStream(decrypted);
    }

    public InputStream openPlainStream(String relativePath) {
        boolean useCache = true;
        return openPlainStreamCached(relativePath, useCache);
    }

    public InputStream openPlainStreamCached(String relativePath, boolean readFromCache) {
        boolean overrideCached = false;
        return openPlainStreamFlagged(relativePath, readFromCache, overrideCached);
    }

    public InputStream openPlainStreamFlagged(String relativePath, boolean readFromCache, boolean overrideCached) {
        byte[] fileContent = readPlainCached(relativePath, readFromCache, overrideCached);
        return new ByteArrayInputStream(fileContent);
    }

    public String[] listFiles(String relativePath) {
        return listFilesSorted(relativePath, null);
    }

    /**
     * A missing path or a plain file yields an empty array.
     */
    public String[] listFilesSorted(String relativePath, Comparator<String> comparator) {
        File f = new File(webDir + "/" + relativePath);
        if (f.isDirectory()) {
            String[] names = f.list();
            // Arrays.asList is backed by names, so sorting reorders names itself and
            // toArray(names) returns that same array.
            List<String> list = Arrays.asList(names);
            if (comparator != null) {
                Collections.sort(list, comparator);
            }
            return list.toArray(names);
        } else {
            return new String[0];
        }
    }

    public String getWebDir() {
        return this.webDir;
    }

    public String getRootDir() {
        return this.rootDir;
    }

    /**
     * Creates the web directory if needed; each call appends the two fragments again, which only
     * repeats matches.
     */
    public void init(String appDir) {
        this.appDir = appDir;
        this.rootDir = appDir;
        webDir = rootDir + "/web_sdd";
        File webDirFile = new File(webDir);
        if (!webDirFile.exists()) {
            webDirFile.mkdirs();
        }
        cacheablePaths.add("assets/");
        cacheablePaths.add("mini_app_template.html");
    }

    // 一次性读取全部可读流
    public byte[] readAll(InputStream inputStream) {
        // available() only sizes the first buffer; the loop reads 8 KB chunks until end of stream,
        // the stream is closed in every case and errors are rethrown as RuntimeException.
        byte[] bytes = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(inputStream.available());
            byte[] buffer = new byte[8192];
            int readCount;
            while ((readCount = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, readCount);
            }
            bytes = out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Creates the folder, replaces any existing file and writes PNG for ".png" names, JPEG
     * otherwise; errors are printed, not thrown.
     */
    public void saveBitmap(String relativePath, String filename, Bitmap bp) {
        File dir = new File(webDir + "/" + relativePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(webDir + "/" + relativePath + "/" + filename);
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            // The quality of 90 applies to JPEG; PNG is lossless and ignores it.
            if (filename.endsWith(".png")) {
                bp.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            } else {
                bp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            }
            fOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeOutputQuietly(fOut);
        }
    }


    /**
     * Accepts null and prints any close error instead of throwing.
     */
    public static void closeInputQuietly(InputStream inputStream) {
        if (inputStream == null) return;
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void closeOutputQuietly(OutputStream outputStream) {
        if (outputStream == null) return;
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
