/*
 * Answers each HTTP request with 401 unless its Authorization header is Basic with the given user
 * and password, and gives the FTP user write permission with the folder as home. getpar.ssi and
 * getparx.ssi return the parameter named by pararg, or an empty body. putpar.cgi reads name=value
 * pairs from the query, or from the body for POST, into the shared map. upload.cgi writes the
 * multipart file part under the localfile name, answering (0), or (-106) when that part is empty.
 * Other paths serve files from the folder, or 404. main takes address, folder, user and password
 * positionally, with defaults for any left out, and loads name=value arguments as starting
 * parameters.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
  Stand-in for the network controller, which is a device:
  HTTP on port 80 (parameters, file upload and download)
  and FTP on port 21, both on one address, with the
  controller's files in one folder.
 */
public class ControllerStandIn
{
    // The controller's parameters by name
    public final Map<String, String> Params = new ConcurrentHashMap<>();
    private final File Folder;
    private final String Encoding;
    private final HttpServer Http;
    private final FtpServer Ftp;

    public ControllerStandIn(String address, File folder, String user, String pass) throws Exception
    {
        Folder = folder;
        Folder.mkdirs();
        Encoding = Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());

        Http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        Http.createContext("/", this::handle);
        Http.setExecutor(Executors.newCachedThreadPool());
        Http.start();

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address);
        listener.setPort(21);
        serverFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        BaseUser ftpUser = new BaseUser();
        ftpUser.setName(user);
        ftpUser.setPassword(pass);
        ftpUser.setHomeDirectory(Folder.getAbsolutePath());
        ftpUser.setAuthorities(List.of(new WritePermission()));
        serverFactory.setUserManager(users.createUserManager());
        serverFactory.getUserManager().save(ftpUser);
        Ftp = serverFactory.createServer();
        Ftp.start();
    }

    public void stop()
    {
        Ftp.stop();
        Http.stop(0);
    }

    // Sets a parameter; CLEARPRG on p5x0y0z8..13 deletes userfile1..6
    private void setParam(String name, String value)
    {
        Params.put(name, value);
        if (value.equals("CLEARPRG") && name.matches("p5x0y0z(8|9|1[0-3])"))
        {
            new File(Folder, "userfile" + (Integer.parseInt(name.substring(7)) - 7) + ".xxx").delete();
        }
    }

    // name=value&name=value with URL-encoded values
    private static Map<String, String> form(String text)
    {
        Map<String, String> fields = new HashMap<>();
        for (String pair : (text == null ? "" : text).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
    }

    // Form parts by name, their bytes kept as ISO-8859-1 chars
    private static Map<String, String> multipart(String contentType, byte[] body)
    {
        Map<String, String> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary)))
        {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head)
            {
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        byte[] body = ex.getRequestBody().readAllBytes();
        String name = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        if (! ("Basic " + Encoding).equals(ex.getRequestHeaders().getFirst("Authorization")))
        {
            answer(ex, 401, null);
        }
        else if (name.equals("getpar.ssi") || name.equals("getparx.ssi"))
        {
            answer(ex, 200, Params.getOrDefault(form(query).get("pararg"), "").getBytes(StandardCharsets.ISO_8859_1));
        }
        else if (name.equals("putpar.cgi"))
        {
            boolean post = ex.getRequestMethod().equals("POST");
            form(post ? new String(body, StandardCharsets.ISO_8859_1) : query).forEach(this::setParam);
            answer(ex, 200, "OK".getBytes());
        }
        else if (name.equals("upload.cgi"))
        {
            Map<String, String> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            String data = parts.getOrDefault("file", "");
            if (data.isEmpty())
            {
                answer(ex, 200, "(-106)".getBytes());
                return;
            }
            Files.write(new File(Folder, parts.get("localfile")).toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
            answer(ex, 200, "(0)".getBytes());
        }
        else if (name.equals("blank.htm") || name.equals("index.htm"))
        {
            answer(ex, 200, "<html><body>Controller</body></html>".getBytes());
        }
        else
        {
            File f = new File(Folder, name);
            answer(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : null);
        }
    }

    private static void answer(HttpExchange ex, int code, byte[] data) throws IOException
    {
        ex.sendResponseHeaders(code, data == null || data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody())
        {
            if (data != null)
            {
                os.write(data);
            }
        }
    }

    /**
     * Arguments: [address] [folder] [user] [password] [name=value ...]
     */
    public static void main(String[] args) throws Exception
    {
        String[] positional = {"127.0.0.1", "controller", "config", ""};
        Map<String, String> start = new HashMap<>();
        int n = 0;
        for (String arg : args)
        {
            if (arg.contains("="))
            {
                start.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
            else if (n < positional.length)
            {
                positional[n++] = arg;
            }
        }
        ControllerStandIn controller = new ControllerStandIn(positional[0], new File(positional[1]), positional[2], positional[3]);
        controller.Params.putAll(start);
        System.out.println("Controller stand-in on " + positional[0] + " (HTTP 80, FTP 21), files in " + positional[1]);
    }
}
