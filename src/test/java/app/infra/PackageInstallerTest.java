/*
 * Feeds packages served by the test server to PackageInstaller.installPackage and checks each
 * outcome by the message in its SDDReturnResult. A zip with one .sdd entry altered fails
 * verification, and the untouched zip installs and registers its key config. After retryUpdate the
 * installed package also becomes the repository's package time. A repeat install is refused, and a
 * package whose folder path is taken by a plain file fails to unpack. Because tamper rebuilds the
 * zip entry by entry, only one page's content changes, not the archive's structure.
 */
package app.infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.database.ResourceLoader;
import app.miniapp.MiniAppRepository;
import app.util.SDDReturnResult;
import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallerTest {

    @ClassRule
    public static final ExternalResource HOST = AppHost.HOST;

    /** The same zip with one page's bytes changed. */
    private static byte[] tamper(byte[] zip) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)); ZipOutputStream z = new ZipOutputStream(out)) {
            // Only the first .sdd entry is altered, so exactly one page fails verification.
            boolean changed = false;
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                // A new ZipEntry copies only the name, so size and CRC are worked out again for
                // the changed data.
                z.putNextEntry(new ZipEntry(e.getName()));
                if (!changed && e.getName().endsWith(".sdd")) {
                    // Flipping the lowest bit keeps the length the same: 0x41 becomes 0x40; an
                    // empty entry would make the index -1 and throw.
                    data[data.length - 1] ^= 1;
                    changed = true;
                }
                z.write(data);
            }
        }
        // Read only after the try block has closed the ZipOutputStream, which writes the archive's
        // central directory.
        return out.toByteArray();
    }

    @Test
    public void keyExchangeInstallsAServedPackageAndRefusesATamperedCopy() throws Exception {
        AppHost.startToMain();
        // Returns the package's name, which is later compared with the repository's package time.
        String name = AppHost.server.addNewerPackage("202501010000", "1.1.0");
        byte[] zip = Files.readAllBytes(AppHost.server.getPackage(name).zip.toPath());

        // The tampered copy goes first, so its refusal cannot be the already-installed answer.
        SDDReturnResult refused = PackageInstaller.getInstance().installPackage(new ByteArrayInputStream(tamper(zip)));
        assertFalse(refused.isSuccess());
        assertEquals("安装包验证失败(02)", refused.getMessage());

        SDDReturnResult installed = PackageInstaller.getInstance().installPackage(new ByteArrayInputStream(zip));
        assertTrue(installed.getMessage(), installed.isSuccess());
        assertNotNull(KeyRegistry.getInstance().getConfig(name));
        // Only after retryUpdate does the repository report the new package as its package time.
        MiniAppRepository.getInstance().retryUpdate();
        assertEquals(name, MiniAppRepository.getInstance().getPackageTime());
        // Installing the same bytes again is refused with the already-installed message.
        assertEquals("安装包已安装过", PackageInstaller.getInstance().installPackage(new ByteArrayInputStream(zip)).getMessage());

        // A file stands where the newer package's folder goes, so its files cannot be written.
        String blocked = AppHost.server.addNewerPackage("202502010000", "1.2.0");
        // The file takes the path the installer would turn into the package's folder.
        assertTrue(new File(ResourceLoader.getInstance().getWebDir(), blocked).createNewFile());
        SDDReturnResult unpacked = PackageInstaller.getInstance().installPackage(
                new ByteArrayInputStream(Files.readAllBytes(AppHost.server.getPackage(blocked).zip.toPath())));
        assertFalse(unpacked.isSuccess());
        assertEquals("安装包解压失败,请确保存储空间充足", unpacked.getMessage());
    }
}
