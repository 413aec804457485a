import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundle commands, run by BundleMachine against the controller stand-in. */
class BundleMachineTest
{
    /**
     * These folders are static because the controller is created once in BeforeAll, so files and
     * Params persist from test to test.
     */
    @TempDir static File Remote;
    @TempDir static File Local;
    static ControllerStandIn Controller;
    JTextPane Report;
    BundleMachine Machine;

    @BeforeAll static void start() throws Exception
    {
        Controller = new ControllerStandIn("127.0.0.2", Remote, "config", "");
    }

    @AfterAll static void stop()
    {
        Controller.stop();
    }

    String run(String... commands)
    {
        return runOn("127.0.0.2", "", commands);
    }

    String runOn(String host, String pass, String... commands)
    {
        Report = new JTextPane();
        Machine = new BundleMachine(Report);
        // SourcePath ends with a separator, and local file names are joined onto it.
        Machine.SourcePath = Local + File.separator;
        // The controller accepts only the user config with an empty password. Tests pass "wrong"
        // to cause a login failure.
        Machine.setHost(host, "config", pass);
        return runAgain(commands);
    }

    // Runs the commands on the machine of the last run
    String runAgain(String... commands)
    {
        Machine.setBundleCommands(commands);
        // run works on the calling thread, so the report text is complete when it returns.
        Machine.run();
        return Report.getText();
    }

    // Runs the commands without a report pane against a controller that goes down after its
    // first parameter write and stays down; each interrupt cuts one of the restart waits short.
    boolean runWhileTheControllerStaysDown(String... commands) throws Exception
    {
        ControllerStandIn down = new ControllerStandIn("127.0.0.4", Remote, "config", "");
        BundleMachine bm = new BundleMachine(null);
        bm.setHost("127.0.0.4", "config", "");
        bm.setBundleCommands(commands);
        // The one-element array lets the thread's lambda store Execute's result.
        boolean[] ok = {true};
        Thread t = new Thread(() -> ok[0] = bm.Execute());
        t.start();
        // Params stays empty until the machine writes its first parameter, so this loop waits for
        // that write.
        while (down.Params.isEmpty())
        {
            Thread.sleep(10);
        }
        Thread.sleep(1000);
        down.stop();
        // Interrupts are repeated every millisecond, because the machine may begin another wait
        // after each interrupt.
        while (t.isAlive())
        {
            t.interrupt();
            Thread.sleep(1);
        }
        return ok[0];
    }

    File local(String name, String content) throws Exception
    {
        return Files.writeString(new File(Local, name).toPath(), content).toFile();
    }

    @Test void stepsAreAddedAndMarkedDone()
    {
        String report = run("AddStep;Backup", "AddStep;Upload", "OKStep;1", "End");
        assertTrue(report.startsWith("Backup\nUpload\n"), report);
        // "Backup\n" takes offsets 0 to 6, so offset 8 lies inside "Upload".
        AttributeSet done = Report.getStyledDocument().getCharacterElement(0).getAttributes();
        AttributeSet current = Report.getStyledDocument().getCharacterElement(8).getAttributes();
        // After OKStep;1 the first step is shown dark green, bold and struck through, and the next
        // step is shown bold and italic.
        assertEquals(new Color(0, 100, 0), StyleConstants.getForeground(done));
        assertTrue(StyleConstants.isBold(done) && StyleConstants.isStrikeThrough(done));
        assertTrue(StyleConstants.isBold(current) && StyleConstants.isItalic(current));
        assertTrue(report.endsWith("DONE"));
        // The same machine runs again with OKStep;2, which marks both steps.
        assertTrue(runAgain("AddStep;Backup", "AddStep;Upload", "OKStep;2", "End").endsWith("DONE"));
    }

    @Test void putParSetsAndCheckParCompares()
    {
        // A value with a space, "2 1", is stored and compared unchanged.
        assertTrue(run("PutPar;p1x0y0z0;2 1", "CheckPar;p1x0y0z0;2 1;not set", "End").endsWith("DONE"));
        assertEquals("2 1", Controller.Params.get("p1x0y0z0"));
        // The failing check reports the stored value and the given message.
        String report = run("CheckPar;p1x0y0z0;3;Wrong version");
        assertTrue(report.contains("Value: 2 1") && report.contains("Wrong version") && report.endsWith("ABORTED"), report);
    }

    @Test void putParAndRebootWaitsForTheRestart() throws Exception
    {
        long start = System.currentTimeMillis();
        assertTrue(run("PutParAndReboot;p2x0y0z0;1", "End").endsWith("DONE"));
        assertEquals("1", Controller.Params.get("p2x0y0z0"));
        // The reboot run takes at least 30000 ms, so the machine waits that long or longer for the
        // restart.
        assertTrue(System.currentTimeMillis() - start >= 30000);
        // When the controller does not come back after the write, Execute returns false.
        assertFalse(runWhileTheControllerStaysDown("PutParAndReboot;p2x0y0z0;1", "End"));
    }

    @Test void jumpsAreTakenOnlyWhenTheValueIsLess()
    {
        Controller.Params.put("v", "9.5");
        // As text "9.5" is not less than "10.5", as a number it is
        assertTrue(run("IfParLessSkipToLine;v;10.5;2", "ErrMessage;not skipped", "End").contains("not skipped"));
        // As numbers 9.5 < 10.5, so the jump skips ErrMessage and the run reaches End.
        assertTrue(run("IfParFloatLessSkipToLine;v;10.5;2", "ErrMessage;not skipped", "End").endsWith("DONE"));
        // Compared as text, '9' sorts before 'A', so the run jumps to the label :ok.
        assertTrue(run("IfParLessSkipToLabel;v;A;ok", "ErrMessage;not skipped", "% comment", ":ok", "End").endsWith("DONE"));
        // 9.5 is not less than 9, so no jump is taken and ErrMessage runs.
        assertTrue(run("IfParFloatLessSkipToLabel;v;9;ok", "ErrMessage;not skipped", ":ok", "End").contains("not skipped"));
        // A jump of one run is not taken again by the next
        run("IfParFloatLessSkipToLine;v;10.5;2", "ErrMessage;not skipped", "End");
        // On the same machine, a check that fails, 9.5 against 9, still runs ErrMessage.
        assertTrue(runAgain("IfParFloatLessSkipToLine;v;9;2", "ErrMessage;not skipped", "End").contains("not skipped"));
        // The label named here does not exist in this run.
        run("IfParFloatLessSkipToLabel;v;10.5;missing", "End");
        // A second run containing that label still runs the ErrMessage before it.
        assertTrue(runAgain("ErrMessage;not skipped", ":missing", "End").contains("not skipped"));
    }

    @Test void httpPutAndGetMoveFiles() throws Exception
    {
        local("fw.bin", "firmware 1");
        // HTTPPut copies fw.bin from Local to Remote, and HTTPGet copies it back as copy.bin.
        assertTrue(run("HTTPPut;fw.bin;fw.bin;0", "HTTPGet;fw.bin;copy.bin", "End").endsWith("DONE"));
        assertEquals("firmware 1", Files.readString(new File(Remote, "fw.bin").toPath()));
        assertEquals("firmware 1", Files.readString(new File(Local, "copy.bin").toPath()));

        Files.writeString(new File(Remote, "backup.par").toPath(), "[RW01]:p=1");
        assertTrue(run("HTTPGet;backup.par;backup.par").endsWith("DONE"));
        // backup.par is saved locally as its name followed by "_", the host and ".bak", here
        // backup.par_127.0.0.2.bak.
        assertEquals("[RW01]:p=1", Files.readString(new File(Local, "backup.par_127.0.0.2.bak").toPath()));

        local("empty.bin", "");
        String report = run("HTTPPut;empty.bin;empty.bin;0");
        // An empty file aborts the upload with the "file is empty" message.
        assertTrue(report.contains("file is empty") && report.endsWith("ABORTED"), report);
    }

    @Test void parameterBankSetsEachParameter() throws Exception
    {
        // Each line has the form [RWnn]:name=value, and both lines are set, including a value that
        // contains a space.
        local("bank.par", "[RW01]:p1x0y0z0=42\n[RW02]:p1x0y0z1=a b\n");
        String report = run("HTTPPutParbank;x;bank.par", "CheckPar;p1x0y0z0;42;bank not loaded", "End");
        assertTrue(report.endsWith("DONE"), report);
        assertEquals("a b", Controller.Params.get("p1x0y0z1"));
    }

    @Test void ftpMovesFilesAndTestFtpNeedsTheLogin() throws Exception
    {
        local("a.txt", "file a");
        local("b.txt", "file b");
        // ftp;get names the local file first and the remote one second, so c.txt receives the
        // remote a.txt.
        assertTrue(run("TestFTP", "ftp;put;a.txt;a.txt;0", "ftp;wput;b.txt;b.txt;0", "ftp;get;c.txt;a.txt", "End").endsWith("DONE"));
        assertEquals("file b", Files.readString(new File(Remote, "b.txt").toPath()));
        assertEquals("file a", Files.readString(new File(Local, "c.txt").toPath()));
        // Without a report pane, the outcome is read only from Execute.
        BundleMachine headless = new BundleMachine(null);
        headless.SourcePath = Local + File.separator;
        headless.setHost("127.0.0.2", "config", "");
        headless.setBundleCommands(new String[] {"ftp;wput;a.txt;a.txt;1"});
        assertTrue(headless.Execute());

        String report = runOn("127.0.0.2", "wrong", "TestFTP");
        // With a wrong password, TestFTP aborts the run.
        assertTrue(report.contains("The connection is not open for FTP!") && report.endsWith("ABORTED"), report);
    }

    @Test void deleteUserFileClearsOnlyAnExistingFile() throws Exception
    {
        File userFile = new File(Remote, "userfile2.xxx");
        Files.writeString(userFile.toPath(), "program");
        // userfile3.xxx does not exist. UserFile2.xxx, in different case, still clears
        // userfile2.xxx through p5x0y0z9.
        assertTrue(run("DeleteUserFile;userfile3.xxx", "DeleteUserFile;UserFile2.xxx", "End").endsWith("DONE"));
        assertFalse(userFile.exists());
        assertEquals("CLEARPRG", Controller.Params.get("p5x0y0z9"));
        // No CLEARPRG is written for the file that was not there.
        assertNull(Controller.Params.get("p5x0y0z10"));
        Files.writeString(userFile.toPath(), "program");
        assertFalse(runWhileTheControllerStaysDown("DeleteUserFile;userfile2.xxx", "End"));
        new File("userfile2.xxx").delete();
    }

    @Test void flowCommandsAndFailuresEndTheRun()
    {
        // Commands after End do not run.
        assertTrue(run("Ping", "End", "ErrMessage;never").endsWith("DONE"));
        String report = run("ErrMessage;Old firmware", "End");
        assertTrue(report.contains("Old firmware") && report.endsWith("ABORTED"));
        assertTrue(run("Bogus;1").contains("Bundle file syntax error: Bogus"));
        assertTrue(runOn("127.0.0.2", "wrong", "CheckPar;p;1;x").contains("Wrong password or user!"));
        assertTrue(runOn("127.0.0.3", "", "CheckPar;p;1;x").contains("Could not establish connection!"));
    }
}
