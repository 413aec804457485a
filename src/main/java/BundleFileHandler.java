import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Handles upload bundle file management.
 */
public class BundleFileHandler {
    private final String textData;
    private LinkedList<String> bundleFiles = new LinkedList<String>();

    /**
     * Constructor, reads upload bundle file and extracts switch bundle(s).
     * Bundlefile is looked up relative to the working directory.
     * @param bundleFile (string) if any localized bundle file is needed, otherwise, the default file "upgrade.bundle" will be assumed.
     */
    public BundleFileHandler(String bundleFile) {
        if (bundleFile == null)
            bundleFile = "upgrade.bundle";
        // The file is read before parsing. A failed read yields empty text, so the handler ends up
        // with zero bundles instead of throwing.
        textData = readFile(getBundleFilePath(bundleFile));
        findSwitchBundles(textData);
    }
    /**
     Get bundle file path and filename relative to application root directory.
     @param filePath (string) local path and filename of bundle file.
     @return complete local path and filename of bundle file.
     */
    public static String getBundleFilePath(String filePath) {
        // The path is built by plain concatenation, so even an absolute filePath gets the working
        // directory in front of it.
        return System.getProperty("user.dir") + System.getProperty("file.separator") + filePath;
    }
    /**
     * Get raw bundle file content.
     * @return All data of upload bundle file.
     */
    public String getFileContent() { return textData; }
    /**
     * Get number of switch bundles in bundle file
     * @return Number of switchbundle files as int.
     */
    public int getNumSwitchBundles() { return bundleFiles.size(); }
    /**
     * Get a switchbundle file name
     * @param index position of the switchbundle in the bundle file
     * @return String, or null if index is out of range.
     */
    public String getSwitchBundle(final int index) {
        // Out-of-range indexes return null instead of throwing, so callers must check the result.
        if (index < 0 || index >= bundleFiles.size())
            return null;
        return bundleFiles.get(index);
    }
    /**
     * Find switchbundles in bundle file
     */
    private void findSwitchBundles(final String text) {
        final String SWITCH_TAG = "SwitchBundle;";
        // Either CR or LF ends a line. CRLF input therefore yields empty lines in between, which
        // never match the tag.
        final String[] lines = text.split("(\n|\r)");
        bundleFiles = new LinkedList<String>();
        for (String line : lines) {
            // The match is case-sensitive and must start at column zero, so indented tag lines are
            // skipped.
            if (line.startsWith(SWITCH_TAG)) {
                // "SwitchBundle; sw.bin;" becomes "sw.bin". Trimming before removing one trailing
                // semicolon lets a semicolon followed by spaces still be stripped.
                bundleFiles.addLast(line.substring(SWITCH_TAG.length()).trim().replaceFirst(";$", ""));
            }
        }
    }

    private static String readFile(final String url) {

        final StringBuilder content = new StringBuilder();

        try (BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(url))) {

            int i;
            while ((i = bufIn.read()) != -1) {
                // Each byte becomes one char in the range 0-255, so multi-byte characters are not
                // decoded.
                content.append((char) i);
            }
        } catch (IOException e) {
            // The error is only logged. The caller gets whatever was read before the failure,
            // possibly an empty string.
            System.err.println("FTP E: " + e.toString());
        }
        return content.toString();
    }
}
