/*
 * Drives the autoupgrade window by reading its private fields through reflection, with user.dir
 * pointed at a per-test temporary folder that holds bundle files and HTML pages. Each test opens
 * the window, clicks jbStart and uses waitFor to poll the report pane, the state page and the
 * button until they reach their end state, because results do not appear at once. open sets
 * user.dir before building the window, and close restores it after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, started in the app folder or in a folder of bundles. */
class AutoupgradeTest
{
    @TempDir File Dir;
    /**
     * Read when the test object is built, before any test changes the property, so close can
     * restore it.
     */
    final String AppDir = System.getProperty("user.dir");
    autoupgrade Window;

    /**
     * Disposing the window and restoring user.dir lets the next test start from the app folder
     * with no window left open.
     */
    @AfterEach void close()
    {
        Window.dispose();
        System.setProperty("user.dir", AppDir);
    }

    /**
     * Reads a private field of the window by name. The cast is unchecked, so a wrong T only fails
     * with ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    <T> T part(String name) throws Exception
    {
        java.lang.reflect.Field f = autoupgrade.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(Window);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 100 times with 100 ms sleeps, about 10 seconds, then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 100 && ! done.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    // Opens the window where the given bundle files lie
    void open(String... nameAndContent) throws Exception
    {
        // Arguments come in pairs, an even index for the file name and the next one for its
        // content, so an odd count fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameAndContent.length; i += 2)
        {
            Files.writeString(new File(Dir, nameAndContent[i]).toPath(), nameAndContent[i + 1]);
        }
        // Set before the window is built, so the window finds its bundle files in Dir.
        System.setProperty("user.dir", Dir.getPath());
        // A test may call open twice, and the earlier window is disposed here.
        if (Window != null)
        {
            Window.dispose();
        }
        Window = new autoupgrade();
        Window.setVisible(true);
    }

    String items(JComboBox<String> list)
    {
        // Each item is followed by a comma: the items v1 and v2 give "v1,v2,".
        String s = "";
        for (int i = 0; i < list.getItemCount(); i++)
        {
            s += list.getItemAt(i) + ",";
        }
        return s;
    }

    @Test void opensWithSettingsHelpAndDonePage() throws Exception
    {
        // Opened without open, so the window starts in the app folder with user.dir unchanged.
        Window = new autoupgrade();
        Window.setVisible(true);
        assertEquals("127.0.0.1", this.<JTextField>part("jtfHost").getText());
        assertEquals("config", this.<JTextField>part("jtfUser").getText());
        JEditorPane help = part("jepHelp");
        JEditorPane state = part("jepAni");
        waitFor(() -> help.getText().contains("Start Upgrade") && state.getText().contains("Done"));
    }

    @Test void versionsAreListedAndChosen() throws Exception
    {
        // upgrade.bundle names two bundles, the second with a trailing semicolon. The list shows
        // them without the .bundle suffix.
        open("upgrade.bundle", "SwitchBundle;v1.bundle\nSwitchBundle;v2.bundle;\n",
             "v1.bundle", "SwitchBundle;v1a.bundle\n", "v2.bundle", "End\n");
        JComboBox<String> list = part("jcBundleFiles");
        JButton start = part("jbStart");
        assertEquals("v1,v2,", items(list));
        assertTrue(list.isVisible());

        // Choosing v1 and starting loads v1.bundle, whose own list holds v1a followed by a
        // "default bundle" entry.
        list.setSelectedIndex(0);
        start.doClick();
        assertEquals("v1a,default bundle,", items(list));
        // Choosing "default bundle" brings back the two entries of upgrade.bundle.
        list.setSelectedIndex(1);
        start.doClick();
        assertEquals("v1,v2,", items(list));

        // After a run of v2 the list comes back and can be chosen from again
        list.setSelectedIndex(1);
        start.doClick();
        // The run enables the button's model last; a click before that is lost
        waitFor(() -> start.getModel().isEnabled());
        start.doClick();
        assertEquals("v1,v2,", items(list));
        assertTrue(list.isEnabled());
    }

    @Test void noSwitchBundleHidesTheList() throws Exception
    {
        open("upgrade.bundle", "End\n");
        assertFalse(this.<JComboBox<String>>part("jcBundleFiles").isVisible());
    }

    @Test void startUpgradeRunsTheBundleOnTheController() throws Exception
    {
        ControllerStandIn controller = new ControllerStandIn("127.0.0.2", new File(Dir, "controller"), "config", "");
        try
        {
            // The bundle sets p1x0y0z0 to 7 and then checks that value, so the run ends DONE.
            open("upgrade.bundle", "AddStep;Set\nPutPar;p1x0y0z0;7\nOKStep;1\nCheckPar;p1x0y0z0;7;not set\nEnd\n",
                 "Done.html", "<html><body>Done</body></html>", "Abort.html", "<html><body>Abort</body></html>");
            this.<JTextField>part("jtfHost").setText("127.0.0.2");
            JTextPane report = part("jTextPane1");
            JEditorPane state = part("jepAni");
            this.<JButton>part("jbStart").doClick();
            waitFor(() -> report.getText().endsWith("DONE") && state.getText().contains("Done"));
            assertEquals("7", controller.Params.get("p1x0y0z0"));

            // A failed check ends in the Abort page with Start enabled again
            controller.Params.put("p1x0y0z0", "8");
            open("upgrade.bundle", "CheckPar;p1x0y0z0;7;not set\n");
            this.<JTextField>part("jtfHost").setText("127.0.0.2");
            // open builds a new window, so the fields are read again from it.
            JTextPane report2 = part("jTextPane1");
            JEditorPane state2 = part("jepAni");
            JButton start = part("jbStart");
            start.doClick();
            waitFor(() -> report2.getText().endsWith("ABORTED") && start.isEnabled() && state2.getText().contains("Abort"));
        }
        finally
        {
            controller.stop();
        }
    }

    @Test void aRunThatEndsAtOnceEndsOnTheAbortPage() throws Exception
    {
        // Bogus is not a known command, so the run ends at its first line.
        open("upgrade.bundle", "Bogus;1\n", "Run.html", "<html><body>Running</body></html>",
             "Done.html", "<html><body>Done</body></html>", "Abort.html", "<html><body>Abort</body></html>");
        JTextPane report = part("jTextPane1");
        JEditorPane state = part("jepAni");
        JButton start = part("jbStart");
        // Twenty runs in a row check that the Abort page, not Run.html, is the page finally
        // loaded, even when the run ends at once.
        for (int i = 0; i < 20; i++)
        {
            waitFor(() -> start.getModel().isEnabled());
            start.doClick();
            waitFor(() -> report.getText().endsWith("ABORTED") && start.getModel().isEnabled() && state.getPage().getFile().endsWith("Abort.html"));
        }
    }
}
