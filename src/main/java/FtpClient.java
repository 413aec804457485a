/*
 * Wraps an Apache Commons Net FTPClient that connects to the host on the default FTP port in local
 * passive mode. After login and binary, getBinary or putBinary opens a transfer stream, or throws
 * IOException with the server's reply text when the stream is null. The Pending flag records an
 * opened transfer, so closeServer calls completePendingCommand before logout and disconnect.
 * Callers should close the returned stream first, because completePendingCommand waits for the
 * server's end-of-transfer reply.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
  FTP connection to the host, on port 21,
  for the bundle's file transfers.
 */
public class FtpClient
{
    private FTPClient ftp;
    // A transfer was opened and is not yet completed
    private boolean Pending;

    public FtpClient(String host) throws IOException
    {
        ftp = new FTPClient();
        // FTP.DEFAULT_PORT is 21, and connect throws IOException when the host cannot be reached.
        ftp.connect(host, FTP.DEFAULT_PORT);
        // In passive mode the client opens each data connection to a port the server names,
        // instead of the server connecting back.
        ftp.enterLocalPassiveMode();
        Pending = false;
    }

    // The server's last reply
    public String getResponseString()
    {
        return ftp.getReplyString();
    }

    public void login(String user, String pass) throws IOException
    {
        // login reports rejected credentials by returning false rather than throwing, so the false
        // result is turned into an exception carrying the reply.
        if (! ftp.login(user, pass))
        {
            throw new IOException("FTP login failed: " + ftp.getReplyString());
        }
    }

    public void binary() throws IOException
    {
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public BufferedInputStream getBinary(String name) throws IOException
    {
        java.io.InputStream is = ftp.retrieveFileStream(name);
        if (is == null)
        {
            throw new IOException("FTP get failed: " + ftp.getReplyString());
        }
        Pending = true;
        return new BufferedInputStream(is);
    }

    public BufferedOutputStream putBinary(String name) throws IOException
    {
        java.io.OutputStream os = ftp.storeFileStream(name);
        if (os == null)
        {
            throw new IOException("FTP put failed: " + ftp.getReplyString());
        }
        Pending = true;
        return new BufferedOutputStream(os);
    }

    // Finish a pending transfer, log out and disconnect
    public void closeServer() throws IOException
    {
        if (Pending)
        {
            // The flag is cleared before the call, so a failing completePendingCommand is not
            // attempted again by a later closeServer.
            Pending = false;
            ftp.completePendingCommand();
        }
        ftp.logout();
        ftp.disconnect();
    }
}
