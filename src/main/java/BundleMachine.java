/*
 * Runs a bundle, an array of semicolon-separated command lines, against one controller host,
 * choosing each line's action by its first token: FTP transfers, HTTP downloads and uploads
 * through wmPro, parameter writes and reads over HTTP with Basic authentication, checks, and
 * forward skips to a line or label. Callers give the commands with setBundleCommands and the host
 * and login with setHost, then call Execute directly or start the object as a Runnable, which also
 * colours the report and prints DONE or ABORTED. Output goes to an optional JTextPane; most
 * commands note the document end before writing and delete their own lines on success, so step
 * titles and failure text are what remain. Commands share the step range lists, the GotoLine and
 * GotoLabel jump targets, and the optional ResultC, which is told Done or Abort.
 */
import java.awt.Color;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
  Executes the commands of a loaded bundle one after another
  against a host and reports the progress in a text pane.
 */
public class BundleMachine implements Runnable
{
    // Current report sheet to write on!
    private JTextPane jepReport;
    // Bundle Commands in interpretable form
    private String[] Commands;
    // Document ranges of the step messages
    private Vector<Point> StepsPos;
    // The text of each step
    private Vector<String> StepsStrings;
    // Jump targets set by the skip commands
    private int GotoLine;
    /**
     * While this is non-empty, Execute ignores every line until one whose first token starts with
     * ":" followed by this text; the empty string means no label is pending.
     */
    private String GotoLabel;
    // Login data for the host
    private String pass;
    private String user;
    private String host;
    // Directory prefix for local files
    public String SourcePath;
    // Text style flags for the report
    private static final int TEXT_BOLD = 1;
    /**
     * Bit values that callers combine with "|" and Replace tests with "&". For example, TEXT_BOLD
     * | TEXT_STRIKE_THROUGH is 3, giving bold struck-through text that is not italic.
     */
    private static final int TEXT_STRIKE_THROUGH = 2;
    private static final int TEXT_ITALIC = 4;

    /**
     * Dark green marks finished steps and DONE; the dark blue below is used for step titles, the
     * current step and the FTP progress bar.
     */
    private Color ClrGreen;
    private Color ClrBlue;
    /**
     * Created anew by each Execute call, so the HTTP download, upload and system-up polling paths
     * depend on Execute having run first.
     */
    private WMProWrapper wmPro;

    /**
     * Optional and public, so it is set from outside; when non-null it receives Done when a run
     * ends well and Abort on the failure paths that call it.
     */
    public ResultCommand ResultC;

    /**
     * Constructor with the report pane
     * to write the progress to.
     */

    public BundleMachine(JTextPane Report)
    {
        // Report may be null: Print and Replace then return at once, every other report access is
        // guarded, and the step commands succeed without output.
        jepReport = Report;
        StepsPos = new Vector<>();
        StepsStrings = new Vector<>();
        // The prefix is joined to file names with no separator, so it must carry its own trailing
        // one: "data/" + "a.par" gives "data/a.par", while "data" gives "dataa.par".
        SourcePath = "";
        GotoLine = 0;
        GotoLabel = "";
        ClrGreen = new Color(0, 100, 0);
        ClrBlue = new Color(0,0,100);
    }

    // Backup files get a per-host name
    private String getCorrectFilename(String oldFilename) {
        // The test ignores case, but the returned name keeps the original spelling: "Backup.PAR"
        // with host "ctrl1" becomes "Backup.PAR_ctrl1.bak". Any other name passes through
        // unchanged.
        if(oldFilename.toLowerCase(Locale.ENGLISH).equals("backup.par")) {
            return oldFilename+"_"+host+".bak";
        }
        return oldFilename;
    }

    /**
     * SetCommands
     * Insert Commands to the Bundle
     * @param BundleCommands List corresponding to the Bundle
     */
    public void setBundleCommands(String[] BundleCommands)
    {
        // The reference is stored without copying, so changes the caller makes to the array before
        // Execute are seen by the run.
        Commands = BundleCommands;
    }

     /**
     * setHost
     *
     * @param h The hostname used to service commands
     * @param u User name for logging in to the host
     * @param p Password for logging in to the host
     */
    public void setHost(String h, String u, String p)
    {
        // The values are only stored. The HTTP wrapper reads them at the next Execute, while FTP
        // and getData read them again on every call.
        host = h; user = u; pass = p;
    }

    /**
     * Execute
     *
     * Run all loaded commands
     * @return Returns true if there were no errors
     */
    public boolean Execute()
    {
        try {
            // A new wrapper on each run picks up the latest setHost values. A bad host string
            // fails here as an IOException and is reported by the catch blocks below.
            wmPro = new WMProWrapper(new URL("http://" + host), user, pass);
            

            String[] Tokens;

            // Clearing the step lists and jump targets lets the same machine run a second bundle.
            // The step ranges point into report text that is erased just below, so they must not
            // survive.
            StepsPos.clear();
            StepsStrings.clear();
            GotoLine = 0;
            GotoLabel = "";
            if (jepReport != null)
            {
                jepReport.setText("");
            }
            if (jepReport != null)
            {
                jepReport.setBackground(Color.white);
            }
            // For the complete Bundle file.
            for (int i=0; i<Commands.length; i++)
            {
                // Jump forward to the line set by a skip command.
                if (GotoLine>i)
                {
                    // Forward jump only. If the command at index 3 set GotoLine to 7, the next
                    // pass has i = 4, and 7 > 4 moves i to 7, so Commands[7] runs next. GotoLine
                    // stays 7, so later passes are unaffected, and a target at or below the next
                    // index does nothing.
                    i = GotoLine;
                }
                // Cut Line.
                Tokens = Commands[i].split(";");
                // String.split drops trailing empty strings, so "" still yields one empty token,
                // while a line made only of semicolons, such as ";;", yields zero tokens and
                // aborts the run.
                if (Tokens.length<1)
                {
                    if (ResultC!=null)
                    {
                        ResultC.Abort();
                    }
                    return false;
                }
                // For each token, let look for each command
                if (! GotoLabel.isEmpty())
                {
                    // Skip lines until the wanted label is reached.
                    if (Tokens[0].startsWith(":" + GotoLabel))
                    {
                        // Clearing the label lets the following line execute, but the label line
                        // itself is not run. The test is a prefix match: a pending label "ab" also
                        // stops at a line ":abc".
                        GotoLabel = "";
                    }
                }
                else
                    // execute:
                    if (Tokens[0].startsWith("ftp"))
                    {
                        // Only this command is matched in lower case; the subcommand and its
                        // arguments are handled by ExecFTP.
                        if (! ExecFTP(Tokens))
                        {
                            return false;
                        }
                    }
                    else
                        if (Tokens[0].startsWith("AddStep"))
                        {
                            if (! ExecAddStep(Tokens))
                        {
                            return false;
                        }
                    }
                    else
                        if (Tokens[0].startsWith("OKStep"))
                        {
                            if (! ExecOKStep(Tokens))
                        {
                            return false;
                        }
                    }
                    else
                        if (Tokens[0].startsWith("PutParAndReboot"))

                        {
                            // This must be tested before "PutPar", because startsWith("PutPar")
                            // also matches "PutParAndReboot". Passing false makes getData skip the
                            // reply body and instead wait for the controller to restart.
                            if (! ExecPutPar(Tokens, false))
                            {
                                return false;
                            }
                        }
                    else
                        if (Tokens[0].startsWith("PutPar"))
                        {
                            // Passing true reads and keeps the reply body; an empty string still
                            // counts as a reply.
                            if (! ExecPutPar(Tokens, true))
                            {
                                return false;
                            }
                        }
                    else
                            if (Tokens[0].startsWith("DeleteUserFile"))
                            {
                                // There is no argument count check here. A line with no file name
                                // throws ArrayIndexOutOfBoundsException, which the generic catch
                                // at the end of Execute reports as an abort.
                                if (! DeleteUserFile(Tokens[1]))
                                {
                                    return false;
                                }
                            }
                    else
                        if (Tokens[0].startsWith("HTTPGet"))
                        {if (Tokens.length < 3)
                            {
                                return false;
                            }
                            // Argument order is remote name, then local name. The local name gets
                            // the backup renaming and the SourcePath prefix.
                            if (! HTTPGet(Tokens[1], SourcePath+getCorrectFilename(Tokens[2])))
                            {
                                return false;
                            }
                        }
                    else
                        if (Tokens[0].startsWith("HTTPPut") && ! Tokens[0].startsWith("HTTPPutParbank"))
                        {
                            // Argument order is local file, remote name, then a wait value. A
                            // value above zero makes HTTPPut wait for a reset; Float.parseFloat of
                            // a non-number ends the run through the generic catch.
                            if (Tokens.length < 4)
                            {
                                return false;
                            }
                            if (! HTTPPut(SourcePath+getCorrectFilename(Tokens[1]), Tokens[2], Float.parseFloat(Tokens[3])))
                            {
                                return false;
                            }
                            // After every upload, whatever the wait value, the controller must
                            // answer index.htm within 120 seconds or the bundle stops.
                            if (! PingWait(2*60))
                        {
                            return false;
                        }
                    }
                    else
                        if (Tokens[0].startsWith("HTTPPutParbank"))
                        {
                            if (Tokens.length < 3)
                            {
                                return false;
                            }
                            // Tokens[2] is the local parameter bank file, prefixed and renamed
                            // like the other local files.
                            if (! HTTPPutParbank(Tokens[1], SourcePath + getCorrectFilename(Tokens[2])))
                            {
                                return false;
                            }
                        }
                    else
                            if (Tokens[0].startsWith("CheckPar"))
                            {
                                if (Tokens.length < 4)
                                {
                                    return false;
                                }
                                // Arguments are parameter name, expected reply prefix, and the
                                // text shown if the check fails.
                                if (! CheckPar(Tokens[1], Tokens[2], Tokens[3]))
                                {
                                    return false;
                                }
                            }
                    else
                                if (Tokens[0].startsWith("Ping"))
                                {
                                    if (Tokens.length < 1)
                                    {
                                        return false;
                                    }
                                    // Waits up to 30 seconds for the controller's web server to
                                    // answer.
                                    if (! PingWait(30))
                            {
                                return false;
                            }
                        }
                    else
                                    if (Tokens[0].startsWith("TestFTP"))
                                    {
                                        // Only proves that an FTP login works; no file is
                                        // transferred.
                                        if (! TestFTP())
                                        {
                                            return false;
                                        }
                                }
                    else
                        if (Tokens[0].startsWith("IfParLessSkipToLine"))
                        {
                            if (Tokens.length < 4)
                            {
                                return false;
                            }
                            // Arguments are parameter, comparison string, and a zero-based index
                            // into Commands. That index becomes GotoLine only when the parameter
                            // compares lower.
                            if (! IfParLessSkipToLine(Tokens[1], Tokens[2], Tokens[3]))
                        {
                            return false;
                        }
                    }
                    else
                        if (Tokens[0].startsWith("IfParLessSkipToLabel"))
                        {
                            if (Tokens.length < 4)
                            {
                                return false;
                            }
                            // Same test as the line form, but a lower value sets GotoLabel, so
                            // lines are skipped until the matching ":" label.
                            if (! IfParLessSkipToLabel(Tokens[1], Tokens[2], Tokens[3]))
                        {
                            return false;
                        }
                    }
                    else
                            if (Tokens[0].startsWith("IfParFloatLessSkipToLine"))
                            {
                                if (Tokens.length < 4)
                                {
                                    return false;
                                }
                                // Compares as floats, so "9" is below "10" here, unlike in the
                                // string form.
                                if (! IfParFloatLessSkipToLine(Tokens[1], Tokens[2], Tokens[3]))
                            {
                                return false;
                            }
                        }
                    else
                                if (Tokens[0].startsWith("IfParFloatLessSkipToLabel"))
                                {
                                    if (Tokens.length < 4)
                                    {
                                        return false;
                                    }
                                    if (! IfParFloatLessSkipToLabel(Tokens[1], Tokens[2], Tokens[3]))
                        {
                            return false;
                        }
                    }
                    else
                    if (Tokens[0].startsWith("End"))
                    {
                        // Ends the run at once with success; any lines after End are never read.
                        if (ResultC != null)
                        {
                            ResultC.Done();
                        }
                        return true;
                    }
                    else
                        if (Tokens[0].startsWith("ErrMessage"))
                        {
                            if (Tokens.length < 2)
                            {
                                return false;
                            }
                            // Prints the message, then treats the bundle as failed. A missing
                            // message is also a failure, but without calling Abort.
                            ErrMessage(Tokens[1]);
                            if (ResultC != null)
                            {
                                ResultC.Abort();
                            }
                            return false;
                        }
                    else
                            if (!Tokens[0].startsWith(":") && ! Tokens[0].startsWith("%"))
                            {
                                // Label lines starting with ":" and comment lines starting with
                                // "%" are passed over when no label is pending. Any other unknown
                                // first token aborts the run.
                                Print("Bundle file syntax error: " + Tokens[0], Color.red);
                                if (ResultC != null)
                                {
                                    ResultC.Abort();
                                }
                                return false;
                            }
            }
            // Reaching the last line without an End command also counts as success.
            if (ResultC != null)
            {
                ResultC.Done();
            }
            return true;
        }
        catch (java.net.ConnectException e)
        {
            // This must come before the IOException catch, because ConnectException is a subclass
            // and would otherwise never be reached here.
            Print("\nError: " + e.toString(), Color.red);
            Print("\nCould not establish connection! ", Color.red);
            if (ResultC != null)
            {
                ResultC.Abort();
            }
            return false;
        }
        catch (java.io.IOException e)
        {
            Print("\nError: " + e.toString(), Color.red);
            // Adds a login hint when the wrapper or URLConnection reports an HTTP 401 status in
            // its message.
            if (e.getMessage().startsWith("Server returned HTTP response code: 401"))
            {
                Print("\nWrong password or user! ", Color.red);
            }
            if (ResultC != null)
            {
                ResultC.Abort();
            }
            return false;
        }
        catch (Exception e)
        {
            // Catches runtime failures of the command lines, such as a bad number in
            // Float.parseFloat or Integer.parseInt, or a missing token index.
            Print("\nError: " + e.toString(), Color.red);
            if (ResultC!=null)
            {
                ResultC.Abort();
            }
            return false;
        }
    }

    // Execute FTP command for this token
    public boolean ExecFTP(String[] Tokens)
    {
        // Expected forms are "ftp;put;local;remote;wait", "ftp;wput;local;remote;wait" and
        // "ftp;get;local;remote", each with at least the token count checked.
        if (Tokens.length < 2)
        {
            return false;
        }
        if (Tokens[1].startsWith("put"))
        {
            if (Tokens.length < 5)
            {
                return false;
            }
            // "put" uploads, then requires the controller to answer HTTP within 120 seconds,
            // because a wait above zero announces a reset.
            if (! FTPPut(SourcePath + getCorrectFilename(Tokens[2]), Tokens[3], Float.parseFloat(Tokens[4])))
            {
                return false;
            }
            if (! PingWait(2*60))
            {
                return false;
            }
        }
        else
            if (Tokens[1].startsWith("wput"))
            {
                if (Tokens.length < 5)
                {
                    return false;
                }
                // "wput" does the same upload and optional progress wait, but it does not poll the
                // controller afterwards.
                if (! FTPPut(SourcePath + getCorrectFilename(Tokens[2]), Tokens[3], Float.parseFloat(Tokens[4])))
                {
                    return false;
                }
            }
        else
                if (Tokens[1].startsWith("get"))
                {
                    if (Tokens.length < 4)
                    {
                        return false;
                    }
                    // The argument order is swapped for FTPGet, which takes the remote name first:
                    // Tokens[3] is remote and Tokens[2] is local.
                    if (! FTPGet(Tokens[3], SourcePath + getCorrectFilename(Tokens[2])))
                    {
                        return false;
                    }
                }
        else
                {
                    // An unknown subcommand fails the bundle without printing any message.
                    return false;
                }
        return true;
    }

    // FTP get one file
    public boolean FTPGet(String SourceFileName, String TargetFileName)
    {
        String Msg = "";
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        try
        {
            // A new FTP connection is opened for each transfer and closed at the end, so transfers
            // share no session.
            FtpClient f = new FtpClient(host);

            if (jepReport != null)
            {
                HeadDoc = jepReport.getStyledDocument();
            }

            if (jepReport != null)
            {
                // A Swing document's end offset is its length plus one. With a 100-character
                // report, HeadEnd is 101, and HeadEnd-1 marks where this transfer's output starts.
                HeadEnd = HeadDoc.getEndPosition().getOffset();
            }

            Print("\n\n--- FTP GET ---\n" + f.getResponseString(), Color.BLACK);
            f.login(user, pass);

            Print(f.getResponseString(), Color.BLACK);
            // Binary mode keeps the bytes unchanged during transfer.
            f.binary();
            BufferedInputStream bufGet = f.getBinary(SourceFileName);
            BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(TargetFileName));
            byte[] b = new byte[1024];
            int i = 0;
            // Copies in 1024-byte chunks until read returns -1, writing only the i bytes actually
            // read each time.
            while ( (i = bufGet.read(b)) != -1)
            {
                bufOut.write(b, 0, i);
            }
            bufGet.close();
            bufOut.flush();
            bufOut.close();
            f.closeServer();
            Print(f.getResponseString(), Color.BLACK);

            if (jepReport != null)
            {
                // Deletes everything printed since HeadEnd. If the document grew from end offset
                // 101 to 131, Replace removes 30 characters starting at 100, so a successful
                // transfer leaves no text.
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
        }
        catch (java.io.IOException e)
        {
            // On failure the header and server replies stay in the report, followed by the red
            // error, and the method returns false.
            e.printStackTrace();
            System.out.println("FTP E: " + e.toString());
            Msg = Msg + "\n" + e.toString();
            if (jepReport != null)
            {
                Print(Msg, Color.RED);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            return false;
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }

    // FTP put one file
    public boolean FTPPut(String SourceFileName, String TargetFileName, float Wait)
    {
        String Msg = "";
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;

        try
        {
            FtpClient f = new FtpClient(host);

            if (jepReport != null)
            {
                HeadDoc = jepReport.getStyledDocument();
            }
            if (jepReport != null)
            {
                HeadEnd = HeadDoc.getEndPosition().getOffset();
            }
            // The greeting reply is read before login, so it must be printed before f.login is
            // called.
            Print("\n\n--- FTP PUT ---\n" + f.getResponseString(), Color.BLACK);
            f.login(user, pass);
            Print(f.getResponseString(), Color.BLACK);

            f.binary();
            BufferedOutputStream bufPut = f.putBinary(TargetFileName);
            BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(SourceFileName));

            byte[] b = new byte[1024];
            int i = 0;
            while ( (i = bufIn.read(b)) != -1)
            {
                bufPut.write(b, 0, i);
            }
            bufIn.close();
            bufPut.flush();
            bufPut.close();
            f.closeServer();
            Print(f.getResponseString(), Color.BLACK);
            // Wait is a total in milliseconds spread over a 20-step bar; zero or below skips both
            // the RESETTING line and the bar.
            if (Wait > 0)
            {
                Print("\n---RESETTING---", Color.BLACK);
            }
            if (Wait > 0)
            {
                try
                {
                    StyledDocument NormDoc = null;
                    Print("\n", ClrBlue);
                    if (jepReport != null)
                    {
                        NormDoc = jepReport.getStyledDocument();
                    }
                    // P is the document length just before the 20 placeholder characters, so each
                    // Replace below overwrites exactly those 20 characters. Without a report, P
                    // stays 0 and Replace does nothing.
                    int P = NormDoc == null ? 0 : NormDoc.getLength();
                    Print("oooooooooooooooooooo", ClrBlue);

                    // On step j the bar holds j "+" and 20-j ">" characters; step 5 is "+++++"
                    // followed by 15 ">".
                    for (int j = 1; j <= 20; j++)
                    {
                        String ic = "";
                        for (int k = 1; k <= 20; k++)
                        {
                            if (k <= j)
                            {
                                ic += "+";
                            }

                            else
                            {
                                ic += ">";
                            }
                        }
                        Replace(P, 20, ic, ClrBlue);
                        // Wait 10000 gives a round(500) ms pause per step, so about 10 seconds in
                        // all. An interrupt only stops the bar, and the upload still counts as
                        // successful.
                        Thread.sleep(Math.round(Wait / 20));
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            if (jepReport != null)
            {
                // The bar and all transfer lines are inside the removed range, so a successful put
                // leaves no trace in the report.
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
        }
        catch (java.io.IOException e)
        {
            e.printStackTrace();
            System.out.println("FTP E: " + e.toString());
            Msg = Msg + "\n" + e.toString();
            if (jepReport != null)
            {
                Print(Msg, Color.RED);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            return false;
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }
    /****** End FTP *********/


    public boolean DeleteUserFile(String sourceFileName) {
        // Lower-casing happens before the download, so the local copy and the character examined
        // below both use the lower-case name.
        sourceFileName=sourceFileName.toLowerCase(Locale.ENGLISH);
        // The file is fetched from the controller into a local file with the same name, in the
        // working directory and not under SourcePath. Only a non-empty file leads to the clear; a
        // size of 0, or -1 for a failed download, returns true without clearing.
        if(HTTPGetWithSize(sourceFileName, sourceFileName)>0) {
            // The parameter number comes from the ninth character. For "userprog2.txt", charAt(8)
            // is '2', so 8 + ('2' - '1') = 9 gives "p5x0y0z9". A name shorter than nine characters
            // throws StringIndexOutOfBoundsException, which Execute reports.
            String[] Tokens = {"PutPar", "p5x0y0z"+(8+(sourceFileName.charAt(8)-'1')), "CLEARPRG"};
            // Passing false makes the write wait for the controller's restart instead of reading a
            // reply.
            return ExecPutPar(Tokens, false);
        }
        return true;
    }

    private int HTTPGetWithSize(String sourceFileName, String targetFileName) {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        int filesize = 0;

        try
        {
            if(jepReport != null)
            {
                HeadDoc = jepReport.getStyledDocument();
            }

            if(jepReport != null)
            {
                HeadEnd = HeadDoc.getEndPosition().getOffset();
            }

            Print("\nDownloading file", Color.BLACK);

            // The wrapper supplies the stream; its DownloadException and stream IOExceptions are
            // both turned into a -1 result below.
            java.io.InputStream is = wmPro.downloadFile(sourceFileName);
            BufferedInputStream bufGet = new BufferedInputStream(is);

            BufferedOutputStream bufOut = new BufferedOutputStream(new FileOutputStream(targetFileName));

            byte[] b = new byte[1024];
            int i;
            // Compute file size
            while ( (i = bufGet.read(b)) != -1 )
            {
                bufOut.write(b, 0, i);
                // The running total of the bytes read becomes the return value, so an empty remote
                // file yields 0 and not a failure.
                filesize = filesize + i;
            }

            Print( "Filstorlek: " + filesize + "\n", Color.BLUE);

            bufGet.close();
            bufOut.flush();
            bufOut.close();
            is.close();

            if (jepReport != null)
            {
                // The size line is inside the range removed here, so on success it is erased along
                // with the "Downloading file" line.
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            }

            if (jepReport != null)
            {
                jepReport.repaint();
            }
        }

        catch (DownloadException e)
        {
            if (jepReport != null)
            {
                Print("\n" + e, Color.RED);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            // -1 marks failure, so callers can tell it apart from a successfully downloaded empty
            // file, which returns 0.
            return -1;
        }
        catch (java.io.IOException e)
        {
            if (jepReport != null)
            {
                Print("\n" + e, Color.RED);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            return -1;
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return filesize;
    }

    // Read a file from controller with HTTP
    public boolean HTTPGet(String sourceFileName, String targetFileName)
    {
        // Any non-negative size counts as success, including 0.
        return HTTPGetWithSize(sourceFileName, targetFileName)>=0;
    }


    // Upload a file to controller with HTTP
    public boolean HTTPPut(String sourceFileName, String targetFileName, float wait)
    {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;

        try
        {
            if (jepReport != null)
            {
                HeadDoc = jepReport.getStyledDocument();
            }
            if (jepReport != null)
            {
                HeadEnd = HeadDoc.getEndPosition().getOffset();
            }

            // A missing local file throws FileNotFoundException, which the outer IOException catch
            // reports in red.
            BufferedInputStream bufIn = new BufferedInputStream(new FileInputStream(sourceFileName));

            try
            {
                Print("\nUpload started\n", Color.BLACK);
                // The upload goes through the wrapper; its UploadException is caught by the inner
                // catch below.
                this.wmPro.postFile(targetFileName, bufIn);
                Print("Upload done\n", Color.BLACK);

                // With a positive wait, the method first sleeps 5 × 6 s = 30 s, printing a dot
                // each time, then polls isSystemUp once a second.
                if(wait>0)
                {
                    Print("Resetting", Color.BLACK);
                    for(int i=0; i<5; i++) {
                        Print(".", Color.BLACK);
                        try {
                        Thread.sleep(6000);
                        } catch (Exception e) { System.out.println(e.toString()); }
                    }
                    int nrChecks = 0;
                    while (!this.wmPro.isSystemUp()) {
                        Print(".", Color.BLACK);
                        // nrChecks is tested after each failed poll and increased afterwards. The
                        // poll therefore times out after isSystemUpChecks + 2 failed polls; with a
                        // limit of 3, that is five polls.
                        if (nrChecks > this.wmPro.isSystemUpChecks) {
                            PrintErr("\nTimeout");
                            return false;
                        }
                        nrChecks++;
                        try {
                        Thread.sleep(1000);
                        } catch (Exception e) { System.out.println(e.toString()); }
                    }
                }

                if(jepReport != null)
                {
                    // Removal happens only on success; a timeout or upload error returns earlier,
                    // so its text stays visible.
                    Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
                }
                if(jepReport != null)
                {
                    jepReport.repaint();
                }
            } catch(UploadException e)
            {
                PrintErr("\n" + e.toString());
                return false;
            }
        }
        catch (java.io.IOException e)
        {
            PrintErr("\n" + e.toString());
            return false;
        }
        if(jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }


    // Execute Add Step Command
    public boolean ExecAddStep(String[] Tokens)
    {
        // Steps exist only as report text, so without a pane the command is accepted and nothing
        // is recorded.
        if (jepReport == null)
        {
            return true;
        }
        if (Tokens.length < 2)
            {
                return false;
            }
        StyledDocument doc = jepReport.getStyledDocument();
        // SStart is the document length before the title is printed, and SEnd is the length after
        // it, so each Point holds the step's start in x and its end in y.
        int SStart = doc.getEndPosition().getOffset() - 1;
        Print(Tokens[1] + "\n", ClrBlue);
        int SEnd = doc.getEndPosition().getOffset() - 1;
        // Steps are numbered from 1 in order of addition; OKStep n reads index n-1 of both lists.
        StepsPos.add(new Point(SStart, SEnd));
        StepsStrings.add(Tokens[1] + "\n");
        return true;
    }

    // Execute Ok Step Command
    public boolean ExecOKStep(String[] Tokens)
    {
        if (jepReport== null)
        {
            return true;
        }
        if (Tokens.length < 2)
            {
                return false;
            }
        // n counts steps from 1. A number above the step count fails the command, and a
        // non-numeric value throws and is reported by Execute.
        int n = Integer.parseInt(Tokens[1]);
        if (n>StepsPos.size())
            {
                return false;
            }
        Point P = StepsPos.get(n-1);
        String t = StepsStrings.get(n-1);
        // The step is rewritten with its own text, so its length does not change and the ranges of
        // all other steps stay valid. Only the style changes, to green, bold and struck through.
        Replace(P.x, P.y-P.x, t, ClrGreen, TEXT_BOLD | TEXT_STRIKE_THROUGH);
        // If a following step exists, it is marked as current in blue, bold and italic. After the
        // last step nothing further is styled.
        if (n < StepsStrings.size())
        {
            P = StepsPos.get(n);
            t = StepsStrings.get(n);
            Replace(P.x, P.y-P.x, t, ClrBlue, TEXT_BOLD | TEXT_ITALIC);
        }
        return true;
    }

    // Bundle state feedback method
    public void run()
    {
        // Runs the whole bundle on the calling thread, then marks the pane light green for success
        // or light red for failure.
        if (Execute())
        {
            if (jepReport != null)
            {
                jepReport.setBackground(new Color(220, 255, 220));
            }
            Print("\nDONE", ClrGreen);
        }
        else
        {
            if (jepReport != null)
            {
                jepReport.setBackground(new Color(255, 220, 220));
            }
            Print("\nABORTED", Color.RED);
            // Failure paths inside Execute may already have called Abort, so a listener can
            // receive Abort more than once for one run.
            if (ResultC != null)
            {
                ResultC.Abort();
            }
        }
    }

    // Print Text to the progress report
    public void Print(String Msg, Color foreground)
    {
        if (jepReport == null)
        {
            return;
        }
        try
        {
            StyledDocument doc = jepReport.getStyledDocument();
            Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
            // Adding a style with the same name each time replaces the previous "black" style, so
            // only the latest foreground colour is attached to the new text.
            Style s = doc.addStyle("black", def);
            StyleConstants.setForeground(s, foreground);
            // Text is always appended at the current end, which is what the HeadEnd and step range
            // arithmetic in the other methods relies on.
            doc.insertString(doc.getLength(), Msg, s);
            jepReport.repaint();
        }
        catch (javax.swing.text.BadLocationException e)
        {
            System.out.println("BadLocationException: " + e.toString() + " " + e.offsetRequested());
        }
    }
    // Print error text in red to the progress report
    public void PrintErr(String Msg)
    {
        Print(Msg, Color.RED);
    }

    // Replace in to text document
    private void Replace(int Start, int Len, String Msg, Color foreground)
    {
        // Plain variant: the inserted text is neither bold, struck through nor italic.
        Replace(Start, Len, Msg, foreground, 0);
    }

    // Replace in to text document
    private void Replace(int Start, int Len, String Msg, Color foreground, int text_manipulation)
    {
        if (jepReport == null)
        {
            return;
        }
        try
        {
            StyledDocument doc = jepReport.getStyledDocument();
            Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
            // Every flag is set explicitly to true or false, so a reused style never carries bold,
            // italic or strike-through over from an earlier call.
            Style s = doc.addStyle("black", def);
            StyleConstants.setForeground(s, foreground);
            StyleConstants.setBold(s, ((text_manipulation & TEXT_BOLD) != 0));
            StyleConstants.setStrikeThrough(s, ((text_manipulation & TEXT_STRIKE_THROUGH) != 0));
            StyleConstants.setItalic(s, ((text_manipulation & TEXT_ITALIC) != 0));

            // Removing and then inserting at the same Start turns a call with Msg "" into a plain
            // deletion, which is how transient output is erased.
            doc.remove(Start, Len);
            doc.insertString(Start, Msg, s);
            jepReport.repaint();
        }
        catch (javax.swing.text.BadLocationException e)
        {
            System.out.println("BadLocationException: " + e.toString() + " " + e.offsetRequested());
        }
    }



    public String getData(String file) throws java.net.MalformedURLException, java.io.IOException
    {
        // With doInput true, the reply body is read and returned.
        return getData(file, true);
    }

    public String getData(String file, boolean doInput) throws java.net.MalformedURLException, java.io.IOException
    {

        java.io.StringWriter sw = new java.io.StringWriter();
        java.io.PrintWriter pw = new java.io.PrintWriter(sw);
        java.net.URL url = new java.net.URL(new java.net.URL("http://" + host), file);
        // Set up the initial connection
        java.net.URLConnection conn = url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        String userPassword = user + ":" + pass;
        // Basic authentication is Base64 of "user:pass", sent with every request; getBytes uses
        // the platform's default charset.
        String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
        conn.setRequestProperty( "Authorization", "Basic " + encoding );

        // Get the response
        java.io.InputStream content = conn.getInputStream();
        java.io.BufferedReader in =     new java.io.BufferedReader (new java.io.InputStreamReader (content));
        String line;

        // getInputStream above has already sent the request, so in both branches the command
        // reaches the controller before this choice is made.
        if (doInput)
        {
            while ( (line = in.readLine()) != null)
            {
                // print, not println, is used, so the lines are joined without separators: a reply
                // of "12" and "OK" on two lines returns "12OK".
                pw.print(line);
            }
            in.close();
        }
        else
        {
            // The reset path waits a fixed 30 seconds, then polls isSystemUp once a second under
            // the same limit as HTTPPut.
            Print("\n\nResetting", Color.BLACK);
            for (int i = 0; i < 5; i++)
            {
                Print(".", Color.BLACK);
                try
                {
                    Thread.sleep(6000);
                }
                catch (Exception e)
                {
                    System.out.println(e.toString());
                }
            }

            int nrChecks = 0;
            while (!this.wmPro.isSystemUp())
            {

                Print(".", Color.BLACK);
                if (nrChecks > this.wmPro.isSystemUpChecks)
                {
                    // Reset takes too long
                    PrintErr("\nTimeout");
                    // null here means the controller did not come back in time; ExecPutPar then
                    // reports "No reply".
                    return null;

                }
                nrChecks++;

                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                    System.out.println(e.toString());
                }
            }
        }
        // In the reset path nothing is written to sw, so success returns the empty string and not
        // null.
        return(sw.toString());
    }

    public String sendPutPar(String sPararg, String sValue, boolean doInput)
    {
        try
        {
            // Only the value is URL-encoded as UTF-8; the parameter name is inserted into the
            // query as given.
            return(getData("putpar.cgi?" + sPararg + "=" + java.net.URLEncoder.encode(sValue, "UTF-8"), doInput));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every exception becomes null, so callers see a network error and a missing reply the
            // same way.
            return(null);
        }
    }


    /**
     * Writes Tokens[1]=Tokens[2] to the controller. On a null result the "putpar" and "No reply"
     * lines stay in the report; on success they are removed.
     */
    public boolean ExecPutPar(String[] Tokens, boolean doInput)
    {
        if (Tokens.length < 3)
        {
            return false;
        }
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;

        if (jepReport != null)
        {
            HeadDoc = jepReport.getStyledDocument();
        }

        if (jepReport != null)
        {
            HeadEnd = HeadDoc.getEndPosition().getOffset();
        }

        Print("\nputpar: " + Tokens[1] + "=" + Tokens[2], Color.black);
        String Result = sendPutPar(Tokens[1], Tokens[2], doInput);
        if (Result == null)
        {
            Print("\nNo reply", Color.red);
            return false;
        }
        else
        {
            Print("\nOk", Color.black);
            if (jepReport != null)
            {
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
            }

            if (jepReport != null)
            {
                jepReport.repaint();
            }

            return true;
        }
    }

    public boolean HTTPPutParbank(String TargetFileName, String SourceFileName)
    {
        String Msg = "";
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;

        try
        {
            if (jepReport != null)
            {
                HeadDoc = jepReport.getStyledDocument();
            }
            if (jepReport != null)
            {
                HeadEnd = HeadDoc.getEndPosition().getOffset();
            }

            Print("\nUploading parametar bank...", Color.BLACK);

            // The local file is read line by line; only lines starting with "[RW" are sent, but
            // every line advances the counter and prints a progress line.
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(SourceFileName));
            int i = 0;
            int EqPos = 0;
            String line = "";
            while( (line = in.readLine()) != null)
            {
                i = i + 1;
                if (line.startsWith("[RW"))
                {
                    // EqPos is the index just after the first "=", so the substring from index 7
                    // up to it includes the "=". A line with no "=" gives EqPos 0 and throws
                    // StringIndexOutOfBoundsException, which Execute reports.
                    EqPos = line.indexOf("=") + 1;
                    // The first seven characters are dropped and the rest is split at "=". For
                    // "[RW01] p1=5" the request is "putpar.cgi?p1=5". The reply is not checked;
                    // "UTF8" is an accepted alias of UTF-8.
                    getData("putpar.cgi?" + line.substring(7, EqPos) + java.net.URLEncoder.encode(line.substring(EqPos), "UTF8"));
                }

                Print("\nUploading parametar bank: line " + String.valueOf(i), Color.BLACK);
                if (jepReport != null)
                {
                    jepReport.repaint();
                }

                if (i%10 == 9)
                {
                    if (jepReport != null)
                    {
                        Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
                    }
                }
            }
            in.close();

            if (jepReport != null)
            {
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset()-HeadEnd, "", Color.BLACK);
            }

            if (jepReport != null)
            {
                jepReport.repaint();
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            System.out.println(": " + e.toString());
            Msg = Msg + "\n" + e.toString();
            if (jepReport != null)
            {
                Print(Msg, Color.RED);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }

            return false;
        }
        if(jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }

    /**
     * Returns the body of the getpar.ssi reply for one parameter, read through getData with line
     * breaks dropped.
     */
    public String getParam(String param) throws java.net.MalformedURLException, java.io.IOException
    {
        return(getData("getpar.ssi?pararg=" + param));
    }

    /******* Start Bundle commands **********/

    private boolean CheckPar(String Par, String Expect, String FailMsg) throws java.net.MalformedURLException, java.io.IOException
    {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        if (jepReport != null)
        {
            HeadDoc = jepReport.getStyledDocument();
        }
        if (jepReport != null)
        {
            HeadEnd = HeadDoc.getEndPosition().getOffset();
        }

        Print("\nCheck parameter " + Par, Color.black);
        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);
        // The reply only has to start with Expect: "12.5" passes an expectation of "12", and an
        // empty Expect always passes.
        if (Reply.startsWith(Expect))
        {
            Print("\nOK", Color.black);
            if (jepReport != null)
            {
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
            }

            if (jepReport != null)
            {
                jepReport.repaint();
            }

            return true;
        }
        // On a mismatch the check lines are left in the report with the red messages, and the
        // bundle stops.
        Print("\nERROR! Expected: " + Expect, Color.red);
        Print("\n" + FailMsg, Color.red);
        return false;
    }

    private boolean IfParLessSkipToLine(String Par, String Compare, String LineNumber) throws java.net.MalformedURLException, java.io.IOException
    {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        if (jepReport != null)
        {
            HeadDoc = jepReport.getStyledDocument();
        }
        if (jepReport != null)
        {
            HeadEnd = HeadDoc.getEndPosition().getOffset();
        }

        Print("\nCheck parameter " + Par, Color.black);

        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);
        // This is a case-insensitive text comparison, not a numeric one: "9" compared with "10" is
        // greater, because '9' sorts after '1', so no skip happens.
        if (Reply.compareToIgnoreCase(Compare) < 0)
        {
            Print("\nOK", Color.black);
            if (jepReport != null)
            {
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            // The skip target is a zero-based index into Commands, applied by Execute on the next
            // pass. A non-numeric value throws NumberFormatException and aborts the run.
            GotoLine = Integer.parseInt(LineNumber);
            return true;
        }
        // A value that is not lower is still a successful check; the bundle simply continues with
        // the next line.
        Print("\nOK", Color.black);
        if (jepReport != null)
        {
            Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }

    private boolean IfParFloatLessSkipToLine(String Par, String Compare, String LineNumber) throws java.net.MalformedURLException, java.io.IOException
    {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        if (jepReport != null)
        {
            HeadDoc = jepReport.getStyledDocument();
        }
        if (jepReport != null)
        {
            HeadEnd = HeadDoc.getEndPosition().getOffset();
        }

        Print("\nCheck parameter " + Par, Color.black);

        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);
        // Both sides are parsed as floats, so "9" is below "10". A reply that is not a number
        // throws NumberFormatException, which Execute reports.
        if (java.lang.Float.parseFloat(Reply) < java.lang.Float.parseFloat(Compare))
        {
            Print("\nOK", Color.black);
            if (jepReport != null)
            {
                Replace(HeadEnd - 1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            // The target line works exactly as in IfParLessSkipToLine.
            GotoLine = Integer.parseInt(LineNumber);
            return true;
        }
        Print("\nOK", Color.black);
        if (jepReport != null)
        {
            Replace(HeadEnd - 1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }

    private boolean IfParFloatLessSkipToLabel(String Par, String Compare, String Label) throws java.net.MalformedURLException, java.io.IOException
    {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        if (jepReport != null)
        {
            HeadDoc = jepReport.getStyledDocument();
        }
        if (jepReport != null)
        {
            HeadEnd = HeadDoc.getEndPosition().getOffset();
        }

        Print("\nCheck parameter " + Par, Color.black);

        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);
        if (java.lang.Float.parseFloat(Reply) < java.lang.Float.parseFloat(Compare))
        {
            Print("\nOK", Color.black);
            if (jepReport != null)
            {
                Replace(HeadEnd - 1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            // Setting the label makes Execute ignore every following line until a line starting
            // with ":" plus this label appears.
            GotoLabel = Label;
            return true;
        }
        Print("\nOK", Color.black);
        if (jepReport != null)
        {
            Replace(HeadEnd - 1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }

    private boolean IfParLessSkipToLabel(String Par, String Compare, String Label) throws java.net.MalformedURLException, java.io.IOException
    {
        StyledDocument HeadDoc = null;
        int HeadEnd = 0;
        if (jepReport != null)
        {
            HeadDoc = jepReport.getStyledDocument();
        }
        if (jepReport != null)
        {
            HeadEnd = HeadDoc.getEndPosition().getOffset();
        }

        Print("\nCheck parameter " + Par, Color.black);

        String Reply = getParam(Par);
        Print("\nValue: " + Reply, Color.black);
        // Same text comparison as IfParLessSkipToLine, but a lower value jumps to a label instead
        // of a line index.
        if (Reply.compareToIgnoreCase(Compare) < 0)
        {
            Print("\nOK", Color.black);
            if (jepReport != null)
            {
                Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
            }
            if (jepReport != null)
            {
                jepReport.repaint();
            }
            GotoLabel = Label;
            return true;
        }
        Print("\nOK", Color.black);
        if (jepReport != null)
        {
            Replace(HeadEnd-1, HeadDoc.getEndPosition().getOffset() - HeadEnd, "", Color.BLACK);
        }
        if (jepReport != null)
        {
            jepReport.repaint();
        }
        return true;
    }

    /**
     * Prints the message in black. The result is always false, and callers ignore it and return
     * their own value.
     */
    private boolean ErrMessage(String Message)
    {
        Print("\n" + Message, Color.black);
        return false;
    }

    /**
     * Timeout is in seconds. The method polls index.htm about once a second until it gets an
     * answer or the time has run out.
     */
    private boolean PingWait(int Timeout)
    {
        long StartTime = System.currentTimeMillis();
        // With Timeout 30, the loop keeps trying while at most 30000 ms have passed since the
        // start.
        while (System.currentTimeMillis() - StartTime <= 1000*Timeout)
        {
            try
            {
                // Any reply body counts as proof that the controller is up; the content is not
                // examined.
                getData("index.htm");
                return true;
            }
            catch (java.io.FileNotFoundException e)
            {
                // File not found is ok!
                return true;
            }
            catch (java.net.MalformedURLException e)
            {
                // Errors before the deadline are not reported; the loop prints a dot, sleeps and
                // retries. The message appears only once the time is over.
                if (System.currentTimeMillis() - StartTime > 1000*Timeout)
                {
                    ErrMessage("\nYou probably entered the wrong IP number!\n\n");
                    Print(e.getLocalizedMessage(), Color.red);
                    if (ResultC != null)
                    {
                        ResultC.Abort();
                    }
                    return false;
                }
            }
            catch (java.io.IOException e)
            {
                if (System.currentTimeMillis() - StartTime > 1000*Timeout)
                    {
                        ErrMessage("\nA connection could not be established!\n\n");
                        Print(e.getLocalizedMessage(), Color.red);
                        if (ResultC != null)
                        {
                            ResultC.Abort();
                        }
                        return false;
                    }
            }
            catch (Exception e)
            {
                if (System.currentTimeMillis() - StartTime > 1000*Timeout)
                {
                    ErrMessage("\nThe update has failed!\n\n");
                    Print(e.getLocalizedMessage(), Color.red);
                    if (ResultC != null)
                    {
                        ResultC.Abort();
                    }
                    return false;
                }
            }
            // Each failed attempt adds a dot and a pause of about one second; an interrupt only
            // shortens that pause.
            Print(".", Color.black);
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {}
        }
        // Reached when the deadline passes between attempts rather than inside a catch block.
        ErrMessage("\nA connection could not be established within resonable time!\n\n");
        if (ResultC != null)
        {
            ResultC.Abort();
        }
        return false;
    }

    /**
     * Opens an FTP connection, logs in and closes it again. Any failure aborts through ResultC and
     * returns false.
     */
    private boolean TestFTP()
    {
        try
        {
            FtpClient f = new FtpClient(host);
            f.login(user, pass);
            f.closeServer();
        }
        catch (Exception e)
        {
            ErrMessage("\nThe connection is not open for FTP!\n\n");
            Print(e.getLocalizedMessage(), Color.red);
            if (ResultC != null)
            {
                ResultC.Abort();
            }
            return false;
        }
        return true;
    }
}
