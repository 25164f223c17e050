// Packer: build-time stand-in for the app's package build. It makes the encrypted web package that
// the app installs (PackageInstaller) and reads (ResourceLoader, MiniAppRepository, MiniAppPageParser)
// from the plain files in src/main/package, the way the client code decrypts them:
//   web_sdd/assets/...                     images, plain
//   web_sdd/sdd_p_<time>/<app id>/*.sdd     mini app pages, plain; their md5s go into the version JSON
//   web_sdd/sdd_p_<time>/mini_app_template.html   encrypted
//   web_sdd/mini_app_ver_<time>.json       the version JSON, encrypted, last entry of the zip
// Encrypted means KSC.SED_t (stubs/sdde/sdde.properties) with a random-looking IV in front, as
// AesCipher decrypts, under the package key: the hex MD5 of "<package.secret>/sdd_p_<time>"
// (stubs/server/server.properties), which the server stand-in hands to the app in /gk.
// Non-ASCII text is written as \\u escapes (JSON) or character references (HTML, .sdd), so the app
// reads the same text whatever its default charset. ${KSC.*} names come from sdde.properties.
// Usage: java stubs/packer/Packer.java <project dir> <out dir> [--time T] [--version V] [--zip NAME]
// Without --zip it writes web_sdd.zip, release_web_sdd.zip and web_sdd/agreement/* (the plain
// agreement files the app reads from its assets) into <out dir>; with --zip only that zip.
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Packer {
    static final long ENTRY_TIME = 1717200000000L;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Packer <project dir> <out dir> [--time T] [--version V] [--zip NAME]");
            System.exit(2);
        }
        File base = new File(args[0]);
        File out = new File(args[1]);
        File src = new File(base, "src/main/package");
        Properties pkg = load(new File(src, "package.properties"));
        Properties server = load(new File(base, "stubs/server/server.properties"));
        Properties sdde = load(new File(base, "stubs/sdde/sdde.properties"));
        String time = pkg.getProperty("package_time");
        String version = pkg.getProperty("version");
        String zipName = null;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("--time")) time = args[i + 1];
            else if (args[i].equals("--version")) version = args[i + 1];
            else if (args[i].equals("--zip")) zipName = args[i + 1];
            else throw new IllegalArgumentException(args[i]);
        }
        String dir = "sdd_p_" + time;
        byte[] key = md5Hex((server.getProperty("package.secret") + "/" + dir).getBytes(StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.US_ASCII);
        Map<String, String> vars = new TreeMap<>();
        for (String name : sdde.stringPropertyNames()) {
            if (name.startsWith("KSC.")) vars.put(name, sdde.getProperty(name));
        }
        vars.put("version", version);
        vars.put("package_dir", dir);

        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (File f : walk(new File(src, "assets"))) {
            entries.put("web_sdd/assets/" + relative(new File(src, "assets"), f), Files.readAllBytes(f.toPath()));
        }
        for (File appDir : sorted(new File(src, "pages"))) {
            StringBuilder md5s = new StringBuilder();
            for (File page : sorted(appDir)) {
                byte[] bytes = ascii(fill(read(page), vars), false).getBytes(StandardCharsets.US_ASCII);
                entries.put("web_sdd/" + dir + "/" + appDir.getName() + "/" + page.getName(), bytes);
                String name = page.getName().substring(0, page.getName().indexOf('.'));
                md5s.append(md5s.length() == 0 ? "{" : ",").append('"').append(name).append("\":\"").append(md5Hex(bytes)).append('"');
            }
            vars.put("md5:" + appDir.getName(), jsonString(md5s.append("}").toString()));
        }
        String template = "web_sdd/" + dir + "/mini_app_template.html";
        entries.put(template, encrypt(sdde, key, template, ascii(fill(read(new File(src, "mini_app_template.html")), vars), false)));
        vars.put("agreement", jsonString(read(new File(src, "agreement/agreement.config"))));
        String versionFile = "web_sdd/mini_app_ver_" + time + ".json";
        entries.put(versionFile, encrypt(sdde, key, versionFile, ascii(fill(read(new File(src, "mini_app_ver.json")), vars), true)));
        byte[] zip = zip(entries);

        out.mkdirs();
        if (zipName != null) {
            Files.write(new File(out, zipName).toPath(), zip);
            return;
        }
        Files.write(new File(out, "web_sdd.zip").toPath(), zip);
        Files.write(new File(out, "release_web_sdd.zip").toPath(), zip);
        File agreementOut = new File(out, "web_sdd/agreement");
        agreementOut.mkdirs();
        for (File f : sorted(new File(src, "agreement"))) {
            String text = ascii(fill(read(f), vars), !f.getName().endsWith(".html"));
            Files.write(new File(agreementOut, f.getName()).toPath(), text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static List<File> sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new ArrayList<>();
        Arrays.sort(files);
        return new ArrayList<>(Arrays.asList(files));
    }

    static List<File> walk(File dir) {
        List<File> all = new ArrayList<>();
        for (File f : sorted(dir)) {
            if (f.isDirectory()) all.addAll(walk(f));
            else all.add(f);
        }
        return all;
    }

    static String relative(File root, File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** Replaces each ${name}; an unknown name is an error. */
    static String fill(String text, Map<String, String> vars) {
        Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = vars.get(m.group(1));
            if (v == null) throw new IllegalArgumentException("no value for ${" + m.group(1) + "}");
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        return m.appendTail(sb).toString();
    }

    /** Non-ASCII as \\uXXXX (json) or &#xN; (HTML). */
    static String ascii(String text, boolean json) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (cp < 128) sb.append((char) cp);
            else if (json) for (char c : Character.toChars(cp)) sb.append(String.format("\\u%04x", (int) c));
            else sb.append("&#x").append(Integer.toHexString(cp)).append(';');
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** The text escaped for use inside a JSON string's quotes. */
    static String jsonString(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static String md5Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** IV (derived from name and content, so a build gives the same bytes) followed by the ciphertext. */
    static byte[] encrypt(Properties sdde, byte[] key, String name, String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance(sdde.getProperty("KSC.SED_t"));
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(key);
        md.update(name.getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOf(md.digest(plain), cipher.getBlockSize());
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, sdde.getProperty("KSC.SED_a")), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    /** Files in the given order, each directory entry written before its first file. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> dirs = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                String name = e.getKey();
                for (int i = name.indexOf('/'); i != -1; i = name.indexOf('/', i + 1)) {
                    String d = name.substring(0, i + 1);
                    if (dirs.contains(d)) continue;
                    dirs.add(d);
                    ZipEntry de = new ZipEntry(d);
                    de.setTime(ENTRY_TIME);
                    zip.putNextEntry(de);
                    zip.closeEntry();
                }
                ZipEntry fe = new ZipEntry(name);
                fe.setTime(ENTRY_TIME);
                zip.putNextEntry(fe);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
