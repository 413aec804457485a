/*
 * Checks which SwitchBundle lines BundleFileHandler reads from upgrade.bundle in user.dir, and
 * which texts UploadException gives for its codes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BundleFileHandler's SwitchBundle rules and UploadException's texts. */
class RulesTest
{
    @Test void switchBundleLinesAreRead(@TempDir File dir) throws Exception
    {
        String appDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
        try
        {
            // Of the four lines, only a.bundle and d.bundle count, trimmed and without the
            // semicolon. The indented line and the lowercase one are not taken.
            Files.writeString(new File(dir, "upgrade.bundle").toPath(),
                "SwitchBundle;a.bundle;\r\n SwitchBundle;b.bundle\nswitchbundle;c.bundle\nSwitchBundle; d.bundle; \n");
            // A null name reads upgrade.bundle.
            BundleFileHandler handler = new BundleFileHandler(null);
            assertEquals(2, handler.getNumSwitchBundles());
            assertEquals("a.bundle", handler.getSwitchBundle(0));
            assertEquals("d.bundle", handler.getSwitchBundle(1));
            // An index past the end gives null.
            assertNull(handler.getSwitchBundle(2));
            // A missing file gives no entries and no exception.
            assertEquals(0, new BundleFileHandler("missing.bundle").getNumSwitchBundles());
        }
        finally
        {
            System.setProperty("user.dir", appDir);
        }
    }

    @Test void uploadErrorsHaveTheirTexts()
    {
        assertEquals("Error uploading file , checksum error.", new UploadException((short) -107).toString());
        assertEquals("Could not find a unique boundary, aborting file upload.", new UploadException((short) 102).toString());
        // A code without its own text gives the generic message.
        assertEquals("Undefined upload error.", new UploadException((short) 200).toString());
    }
}
