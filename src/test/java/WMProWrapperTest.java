import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WMProWrapper's public calls against the controller stand-in. */
class WMProWrapperTest
{
    @TempDir static File Remote;
    static ControllerStandIn Controller;
    static WMProWrapper Wrapper;

    @BeforeAll static void start() throws Exception
    {
        Controller = new ControllerStandIn("127.0.0.2", Remote, "config", "");
        // The URL names no port, so the wrapper uses HTTP port 80.
        Wrapper = new WMProWrapper(new URL("http://127.0.0.2"), "config", "");
    }

    @AfterAll static void stop()
    {
        Controller.stop();
    }

    static BufferedInputStream stream(byte[] data)
    {
        return new BufferedInputStream(new ByteArrayInputStream(data));
    }

    static short uploadError(String name, byte[] data)
    {
        // The call must throw UploadException, and its code is returned.
        return assertThrows(UploadException.class, () -> Wrapper.postFile(name, stream(data))).getExtFilesMsg();
    }

    @Test void readsParameters()
    {
        Controller.Params.put("ints", "1;2;3");
        Controller.Params.put("doubles", "1.5;2.5");
        assertEquals("1;2;3", Wrapper.getParam("ints"));
        assertEquals("1;2;3", Wrapper.getParamX("ints"));
        // The semicolon-separated value is split into strings, ints or doubles.
        assertArrayEquals(new String[] {"1", "2", "3"}, Wrapper.getParamXAsStringArr("ints"));
        assertArrayEquals(new int[] {1, 2, 3}, Wrapper.getParamXAsIntArr("ints"));
        assertArrayEquals(new double[] {1.5, 2.5}, Wrapper.getParamXAsDoubleArr("doubles"));
        // getData takes a path and query relative to the host.
        assertEquals("1.5;2.5", Wrapper.getData("getpar.ssi?pararg=doubles"));
    }

    @Test void writesParameters()
    {
        // The value with a space and an & reaches the controller unchanged, so it is encoded on
        // the way.
        assertEquals("OK", Wrapper.sendData("w1", "a b&c"));
        // Each dump line is sent separately, so two lines give "OKOK". "w3=x=y" splits at the
        // first '=', which gives the value "x=y".
        assertEquals("OKOK", Wrapper.sendParameterDumpData("w2=1\nw3=x=y"));
        assertEquals("a b&c", Controller.Params.get("w1"));
        assertEquals("1", Controller.Params.get("w2"));
        assertEquals("x=y", Controller.Params.get("w3"));
    }

    @Test void parameterBankGoesInBatches() throws Exception
    {
        // One RO line followed by 40 RW lines, each ending in CRLF.
        String bank = "[RO00]:skipped=1\r\n";
        for (int i = 0; i < 40; i++)
        {
            bank += "[RW00]:b" + i + "x0y0z0=value " + i + "\r\n";
        }
        List<String> batches = new ArrayList<>();
        // The subclass records each batch before passing it on.
        WMProWrapper wrapper = new WMProWrapper(new URL("http://127.0.0.2"), "config", "") {
            @Override public synchronized void sendPBank(String data) throws UploadException
            {
                batches.add(data);
                super.sendPBank(data);
            }
        };
        wrapper.postPBank(bank);
        assertTrue(batches.size() > 1);
        // The first batch starts by setting p19x0y0z0 to DISABLE, and the last batch ends by
        // setting it to ENABLE.
        assertTrue(batches.get(0).startsWith("p19x0y0z0=DISABLE&"));
        assertTrue(batches.get(batches.size() - 1).endsWith("p19x0y0z0=ENABLE"));
        assertEquals("value 0", Controller.Params.get("b0x0y0z0"));
        assertEquals("value 39", Controller.Params.get("b39x0y0z0"));
        // RO lines are never sent.
        assertNull(Controller.Params.get("skipped"));
        assertEquals("ENABLE", Controller.Params.get("p19x0y0z0"));
    }

    @Test void postFileStoresOrReportsTheError() throws Exception
    {
        Wrapper.postFile("appinit.ini", stream("init\r\ndata".getBytes()));
        assertEquals("init\r\ndata", Files.readString(new File(Remote, "appinit.ini").toPath()));
        assertEquals(UploadException.ERROR_EMPTY, uploadError("empty.bin", new byte[0]));
        // 0x80001 is 524289 bytes, too large for a USERFILE name.
        assertEquals(UploadException.ERROR_TOO_LARGE_FOR_FLASH, uploadError("USERFILE1.xxx", new byte[0x80001]));
        // 0xA0001 is 655361 bytes, too large for any name.
        assertEquals(UploadException.ERROR_TOO_LARGE_FOR_BUFFER, uploadError("big.bin", new byte[0xA0001]));
    }

    @Test void downloadsStoredFiles() throws Exception
    {
        Files.writeString(new File(Remote, "userscript.gps").toPath(), "line 1\r\nline 2\r\n");
        try (InputStream in = Wrapper.downloadFile("userscript.gps"))
        {
            assertEquals("line 1\r\nline 2\r\n", new String(in.readAllBytes()));
        }
        // getText turns CRLF line ends into LF.
        assertEquals("line 1\nline 2\n", Wrapper.getText("userscript.gps"));
        assertEquals("line 1\nline 2\n", Wrapper.downloadScript());
        // A missing file answers 404, which makes downloadFile throw DownloadException.
        assertThrows(DownloadException.class, () -> Wrapper.downloadFile("missing.bin"));
    }

    @Test void systemIsUpOnlyWhereTheControllerAnswers() throws Exception
    {
        assertTrue(Wrapper.isSystemUp());
        assertFalse(new WMProWrapper(new URL("http://127.0.0.3"), "config", "").isSystemUp());
    }
}
