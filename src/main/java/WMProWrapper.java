/*
 * Wraps HTTP access to a networked device whose address and Basic-auth credentials are fixed at
 * construction. Reads go through getData (lines joined with nothing between them) or getText
 * (lines ending in "\n"), and the getParamX helpers split the result on ';'. Writes go through
 * three routes: sendData does a GET to putpar.cgi, postPBank batches rows into POST bodies sent by
 * sendPBank, and postFile sends a multipart upload to upload.cgi. The three upload methods are
 * synchronized on the instance, so uploads from different threads run one at a time; failures
 * there surface as UploadException, while the read methods mostly return null.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class WMProWrapper
{
  /**
   * Base64 of "user:pass", built once in the constructor and sent as the Basic Authorization
   * header on every request.
   */
  private String encoding;
  private URL dBase;
  private String user;
  private String pass;
  /**
   * A one-character string holding carriage return (char 13); used as a regex in replaceAll, where
   * it matches that literal character.
   */
  private final String nastyString = new Character((char) 13).toString();
  /**
   * The 62-character alphabet that randomString draws from: indexes 0–25 hold 'a'–'z', 26–51 hold
   * 'A'–'Z', and 52–61 hold '0'–'9'.
   */
  private static final char[] chars = new char[62];
  private static final Random random;

  public final int isSystemUpChecks = 360;

  static
  {
    // One loop fills all three ranges; the digits are written only while i < 10, so each of the 62
    // slots is set exactly once.
    for (int i = 0; i < 26; i++)
    {
      chars[i] = (char) ('a' + i);
      chars[i + 26] = (char) ('A' + i);
      if (i < 10)
        chars[i + 52] = (char) ('0' + i);
    }
    random = new Random();
  }

  private final String version = "050812";

  public WMProWrapper(URL dBase, String user, String pass)
  {
    System.out.println("abelko.jar " + version);

    this.dBase = dBase;
    this.user = user;
    this.pass = pass;
    // The credentials are turned into bytes with the platform default charset before encoding, so
    // non-ASCII characters depend on that charset.
    encoding = Base64.getEncoder().encodeToString((user + ":" + this.pass).getBytes());
	}




  private WMProWrapper()
  {
  }






  /**
   * Fetches a path relative to dBase and returns its body with every line ended by "\n", or null
   * on any exception.
   */
  public String getText(String file)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
		HttpURLConnection conn;
    InputStream content;
		BufferedReader in;

    try
    {
      URL url = new URL(dBase, file);
      conn = (HttpURLConnection) url.openConnection();
      conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Basic " + encoding);
      content = conn.getInputStream();
      in = new BufferedReader(new InputStreamReader(content));

      String line;
			while ((line = in.readLine()) != null)
      {
        // readLine splits on "\n", "\r" or "\r\n", so CRLF input comes back with "\n" endings; a
        // lone "\r" in the body also starts a new line.
        pw.print(line.replaceAll(nastyString, "") + "\n");
			}
      content.close();
			in.close();
			conn.disconnect();
			System.out.println("abelko.WMProWrapper.getText: file " + file + " was " + sw.toString().length() + " bytes");
		}
    catch (Exception e)
    {
      content = null;
			in = null;
			conn = null;
			return null;
		}
    return sw.toString();
  }

  public String getParam(String param)
  {
    return getData("getpar.ssi?pararg=" + param);
	}

  public String getParamX(String param)
  {
    return getData("getparx.ssi?pararg=" + param);
	}

  public String[] getParamXAsStringArr(String param)
  {
    // When a request fails, getData returns null, and so does this.
    String data = getData("getparx.ssi?pararg=" + param);
    return data == null ? null : data.split(";");
	}

  /**
   * A null from getData passes through splitStringToInt, which returns null.
   */
  public int[] getParamXAsIntArr(String param)
  {
    return splitStringToInt(getData("getparx.ssi?pararg=" + param));
  }

  public double[] getParamXAsDoubleArr(String param)
  {
    return splitStringToDouble(getData("getparx.ssi?pararg=" + param));
  }

  /**
   * Only the value is URL-encoded, as UTF-8; sPararg goes into the query string unchanged.
   */
  public String sendData(String sPararg, String sValue)
  {
    try
    {
      // getData catches its own failures and returns null, so this catch only handles a failure of
      // URLEncoder.
      return getData("putpar.cgi?" + sPararg + "=" + URLEncoder.encode(sValue,"UTF-8"));
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
      return null;
    }
	 }

  public String sendParameterDumpData(String str)
  {
    // Lines are split only on "\n", so a trailing "\r" stays in the value and is sent encoded as
    // %0D; responses are joined with no separator.
    String[] tmp = str.split("\n");
    String returnData = "";
    for (int i = 0; i < tmp.length; i++)
    {
      // Each line must contain '='. All after the first '=' is the value, so "a=b=c" sends b=c.
      // A null result is appended as "null".
      returnData += sendData((tmp[i].split("="))[0], tmp[i].split("=", 2)[1]);
    }
    return returnData;
  }

  /**
   * Fields are separated by ';', and split drops trailing empty fields. Parsing stops at the first
   * bad field and later slots stay 0, so "1;x;3" gives [1, 0, 0]. A null string gives null.
   */
  public int[] splitStringToInt(String str)
  {
    if (str == null)
      return null;
    String[] strData = str.split(";");

    int[] tmpI = new int[strData.length];
    try
    {
      for (int i = 0; i < tmpI.length; i++)
        tmpI[i] = new Integer(strData[i]).intValue();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
    return tmpI;
	}

  /**
   * Builds a string of the given length from uniformly chosen characters of chars, using the
   * shared static Random.
   */
  private String randomString(int length)
  {
    char[] array = new char[length];
		for (int i = 0; i < length; i++)
    {
      array[i] = chars[random.nextInt(chars.length)];
		}
    return new String(array);
	}

  /**
   * Reads the stream one byte at a time and slides a window of data.length bytes, returning true
   * as soon as the window equals data and false at end of stream. The window starts filled with
   * zeros. The stream is consumed, so the caller must reset it before reading again, and a read
   * exception also returns true.
   */
  private boolean isDataInStream(BufferedInputStream is, byte[] data)
  {
    // check if this data already exists in the file - bad
		byte[] byteFromStream = new byte[data.length];
		int i = 0;
		int length = byteFromStream.length;

		try
    {
      do
      {
        int b;
				if ((b = is.read()) == -1)
        {
          return false;
				}
				// Moves each byte one slot left and writes the new byte into the last slot; for
				// "ab" followed by 'c', the window becomes "bc".
				for (i = 0; i < length; i++)
        {
          if (i < length - 1)
          {
            byteFromStream[i] = byteFromStream[i + 1]; // shift left and append new at the end
					}
          else
          {
            byteFromStream[length - 1] = (byte) b;
					}

				}

			}
      while (!Arrays.equals(byteFromStream, data));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return true;
		}

		return true;
	}

  /**
   * Turns a parameter-bank text into a series of form-encoded POSTs. The first batch starts with
   * the DISABLE pair and the last batch ends with the ENABLE pair, with no trailing '&', so all
   * rows are sent between the two.
   */
  public synchronized void postPBank(String pBank) throws UploadException
  {
    System.out.println("Sending pbank file of " + pBank.length() + " bytes.");
		String charset = "iso-8859-1";
    final String disable = "p19x0y0z0=DISABLE&";
    final String enable = "p19x0y0z0=ENABLE";
    String dataToSend = disable;

    String currentData = "";
    String currentRow = "";
    String parameter = "";
    String data = "";

    try
    {
      // Strips carriage returns before tokenizing on "\n", so CRLF text becomes plain rows;
      // StringTokenizer also skips empty rows.
      pBank = pBank.replaceAll(nastyString, "");
      StringTokenizer pbankData = new StringTokenizer(pBank, "\n", false);
      while (pbankData.hasMoreTokens())
      {
        currentRow = pbankData.nextToken();
        // Only rows that begin with a seven-character prefix of '[', any character, 'W', two
        // characters, ']' and ':' are sent; other rows are ignored.
        if (Pattern.compile("^\\[.W..\\]:.*?").matcher(currentRow).matches())
        {
          // Removes that seven-character prefix. A matching row with no '=' makes substring(0, -1)
          // throw StringIndexOutOfBoundsException, which is not caught here.
          currentRow = currentRow.substring(7);
          parameter = currentRow.substring(0, currentRow.indexOf("="));
          data = currentRow.substring(currentRow.indexOf("=") + 1);
          currentData = parameter + "=" + URLEncoder.encode(data, "iso-8859-1") + "&";
          // A batch is flushed when it is already over 600 characters or when this pair would push
          // it past 600. For example, the 18-character DISABLE prefix plus a 590-character pair
          // would reach 608, so the prefix is sent alone and the pair starts the next batch. A
          // single pair longer than 600 still goes out in a batch of its own.
          if (dataToSend.length() > 600 || dataToSend.length() + currentData.length() > 600)
          {
            sendPBank(dataToSend);
            dataToSend = currentData;
          }
          else
          {
            dataToSend = dataToSend.concat(currentData);
          }
        }
      }
      sendPBank(dataToSend + enable);
    }
    catch (UnsupportedEncodingException uee)
    {
      uee.printStackTrace();
      throw new UploadException(UploadException.ERROR_UNKNOWN);
    }
	 }

  /**
   * POSTs one form-encoded body to putpar.cgi, then reads the whole reply. An empty reply throws
   * ERROR_NO_RESPONSE; any other reply is only logged, not checked for error codes.
   */
  public synchronized void sendPBank(String data) throws UploadException
  {
    HttpURLConnection conn = null;
		DataOutputStream dos = null;
		BufferedReader inStream = null;
    System.out.println("Sending part of pbank file, " + data.length() + " bytes.");

    try
    {
      URL url = new URL(dBase, "putpar.cgi");
      conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

      conn.setRequestMethod("POST");
      conn.setRequestProperty("Host", dBase.getHost());
			conn.setRequestProperty("Authorization", "Basic " + encoding);
			conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			dos = new DataOutputStream(conn.getOutputStream());

			// writeBytes keeps only the low byte of each char; the body is already URL-encoded, so
			// it is plain ASCII.
			dos.writeBytes(data);

			dos.flush();
      dos.close();
    }
    catch (MalformedURLException ex)
    {
      System.out.println(ex.toString());
			throw new UploadException(UploadException.ERROR_MALFORMED_URL);
    }
    catch (IOException ioe)
    {
      System.out.println(ioe.toString());
			throw new UploadException(UploadException.ERROR_WRITE_TO_SERVER);
		}

		try
    {
      inStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String resp = "";
			String str;

      while ((str = inStream.readLine()) != null)
      {
        resp = resp.concat(str.replaceAll(nastyString, ""));

			}
      inStream.close();

      if (resp.isEmpty())
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_NO_RESPONSE);
			}
      System.out.println("SERVER RESPONSE: " + resp);
    }
    catch (IOException ioex)
    {
      conn.disconnect();
      System.out.println(ioex.toString());
			throw new UploadException(UploadException.ERROR_IO_READING_STREAM);
		}
		conn.disconnect();

	}

  /**
   * Uploads a stream as multipart/form-data with localfile, username, password and file parts.
   * Size limits are checked with available() before anything is sent. A boundary is chosen that
   * occurs nowhere in the data, and the server's reply is mapped to an UploadException unless it
   * contains "(0)".
   */
  public synchronized void postFile(String postName, BufferedInputStream is) throws UploadException
  {
    String exsistingFileName = postName;
    String databaseFileName = "DATABASE.BIN";
    String userFile1Name = "userfile1.xxx";
    String userFile2Name = "userfile2.xxx";
    String userFile3Name = "userfile3.xxx";
    String userFile4Name = "userfile4.xxx";
    String userFile5Name = "userfile5.xxx";
    String userFile6Name = "userfile6.xxx";
    String appInitName = "appinit.ini";
    String userscriptName = "userscript.gps";
    String appScriptName = "appscript.gps";
    String contDispLocalfile = "content-disposition: form-data; name=\"localfile\"";
    String contDispUsername = "content-disposition: form-data; name=\"username\"";
    String contDispPassword = "content-disposition: form-data; name=\"password\"";
    String contDispFilename = "Content-Disposition: form-data; name=\"file\"; filename=\"";
    String contType = "Content-Type: text/plain";
    System.out.println("Sending file " + postName + " via http. ");
    // The default cap is 0xA0000 = 655360 bytes; DATABASE.BIN raises it to 0x103000 = 1060864.
    int maxBufferSize = 0xA0000; // 640k
		if (postName.compareToIgnoreCase(databaseFileName) == 0)
    {
      maxBufferSize = 0x103000; // 1036k
			System.out.println("DATABASE");
		}
    // The named user, init and script files have a stricter limit of 0x80000 = 524288 bytes,
    // compared case-insensitively.
    if (postName.compareToIgnoreCase(userFile1Name) == 0 || postName.compareToIgnoreCase(userFile2Name) == 0 || postName.compareToIgnoreCase(userFile3Name) == 0 ||
        postName.compareToIgnoreCase(userFile4Name) == 0 || postName.compareToIgnoreCase(userFile5Name) == 0 || postName.compareToIgnoreCase(userFile6Name) == 0 ||
      postName.compareToIgnoreCase(appInitName) == 0 || postName.compareToIgnoreCase(userscriptName) == 0 || postName.compareToIgnoreCase(appScriptName) == 0)
    {
      try
      {
        if (is.available() > 0x80000) //0.5M
        {
          System.out.println("512 k limit");
          throw new UploadException(UploadException.ERROR_TOO_LARGE_FOR_FLASH);
				}
      }
      catch (IOException e)
      {
        System.out.println(e.toString());
        throw new UploadException(UploadException.ERROR_INTERNAL_STREAM);
			}
    }
    // The mark's read limit is 11 times the cap, so reset() stays valid after the boundary search
    // reads the whole stream, provided the stream is within the cap checked just below.
    is.mark(maxBufferSize * 11);
		try
    {
      if (is.available() > maxBufferSize)
      {
        throw new UploadException(UploadException.ERROR_TOO_LARGE_FOR_BUFFER);
			}
    }
    catch (IOException e)
    {
      System.out.println(e.toString());
      throw new UploadException(UploadException.ERROR_INTERNAL_STREAM);
		}
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		BufferedReader inStream = null;

    String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary;
		int reRandom = 0;

    byte byteBound[] = new byte[10];

    // pick a boundary that occurs nowhere in the file or the form fields
    do
    {
      // Each attempt takes 10 random alphanumeric characters and rewinds the stream before the
      // loop condition scans it.
      boundary = randomString(10);
      byteBound = boundary.getBytes();
      reRandom++;
			try
      {
        is.reset(); //rewind read pointer
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new UploadException(UploadException.ERROR_RESET_INTERNAL_STREAM);
			}

			// reRandom reaches 11 on the eleventh attempt, before its condition is tested, so at
			// most 10 boundaries are tried before ERROR_BOUNDARY.
			if (reRandom > 10)
      {
        throw new UploadException(UploadException.ERROR_BOUNDARY);
			}

		}
    // isDataInStream runs first and reads the stream to its end when there is no match; the next
    // attempt, or the reset after the loop, rewinds it.
    while (isDataInStream(is, byteBound) || postName.indexOf(boundary) != -1 || postName.indexOf(boundary) != -1 ||
    pass.indexOf(boundary) != -1 || contDispLocalfile.indexOf(boundary) != -1 || contDispUsername.indexOf(boundary) != -1 ||
    contDispPassword.indexOf(boundary) != -1 || contDispFilename.indexOf(boundary) != -1 || contType.indexOf(boundary) != -1);

		try
    {
      // Rewinds once more, because the last successful check left the read position at end of
      // stream.
      is.reset(); //rewind read pointer
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new UploadException(UploadException.ERROR_RESET_INTERNAL_STREAM);
		}
		try
    {
      URL url = new URL(dBase, "upload.cgi");
      conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

      conn.setRequestMethod("POST");
      conn.setRequestProperty("Host", dBase.getHost());
			conn.setRequestProperty("Authorization", "Basic " + encoding);
			conn.setRequestProperty("Connection", "Keep-Alive");
      conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			dos = new DataOutputStream(conn.getOutputStream());

      // Each part is written as "--boundary", its header, a blank line and its value, with CRLF
      // line ends as multipart requires.
      dos.writeBytes(twoHyphens + boundary + lineEnd);
      dos.writeBytes(contDispLocalfile + lineEnd);
      dos.writeBytes(lineEnd);
			dos.writeBytes(postName + lineEnd);

      dos.writeBytes(twoHyphens + boundary + lineEnd);
      dos.writeBytes(contDispUsername + lineEnd);
      dos.writeBytes(lineEnd);
			dos.writeBytes(user + lineEnd);

      dos.writeBytes(twoHyphens + boundary + lineEnd);
      dos.writeBytes(contDispPassword + lineEnd);
      dos.writeBytes(lineEnd);
			dos.writeBytes(pass + lineEnd);

      dos.writeBytes(twoHyphens + boundary + lineEnd);
      dos.writeBytes(contDispFilename + exsistingFileName + "\"" + lineEnd);
      dos.writeBytes(contType + lineEnd);
			dos.writeBytes(lineEnd);

      int bytesAvailable = is.available();

    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

    int bytesRead = is.read(buffer, 0, bufferSize);

    // Copies in chunks of at most maxBufferSize. When available() reports 0, a zero-length read
    // returns 0 and the loop ends.
    while (bytesRead > 0)
    {
			dos.write(buffer, 0, bytesRead);
			bytesAvailable = is.available();
         bufferSize = Math.min(bytesAvailable, maxBufferSize);
			bytesRead = is.read(buffer, 0, bufferSize);

		     }

			// The closing delimiter is the boundary with "--" on both sides.
			dos.writeBytes(lineEnd);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

      is.close();
      dos.flush();
      dos.close();
    }
    catch (MalformedURLException ex)
    {
      is = null;
			dos = null;
			conn.disconnect();
      System.out.println(ex.toString());
			throw new UploadException(UploadException.ERROR_MALFORMED_URL);
    }
    catch (IOException ioe)
    {
      is = null;
			dos = null;
			conn.disconnect();
      System.out.println(ioe.toString());
			throw new UploadException(UploadException.ERROR_WRITE_TO_SERVER);
		}

		try
    {
      inStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String resp = "";
			String str;

      while ((str = inStream.readLine()) != null)
      {
        resp = resp.concat(str.replaceAll(nastyString, ""));

			}
      inStream.close();

      if (resp.isEmpty())
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_NO_RESPONSE);
			}
      System.out.println("SERVER RESPONSE: " + resp);
      // Codes are tested in order from -100 to -111 and the first one found decides the exception;
      // for example, a reply containing "(-104)" throws ERROR_TOO_LARGE_FOR_FLASH.
      if (resp.indexOf("(-100)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_PENDING);
			}
      if (resp.indexOf("(-101)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_NOT_READABLE);
			}
      if (resp.indexOf("(-102)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_NOT_WRITEABLE);
			}
      if (resp.indexOf("(-103)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_WRONG_FILETYPE);
			}
      if (resp.indexOf("(-104)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_TOO_LARGE_FOR_FLASH);
			}
      if (resp.indexOf("(-105)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_TOO_LARGE_FOR_BUFFER);
			}
      if (resp.indexOf("(-106)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_EMPTY);
			}
      if (resp.indexOf("(-107)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_CSUM);
			}
      if (resp.indexOf("(-108)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_ADDRESS);
			}
      if (resp.indexOf("(-109)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_WRITE);
			}
      if (resp.indexOf("(-110)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_ERASE);
			}
      if (resp.indexOf("(-111)") != -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_SYNTAX);
			}
      // A non-empty reply that has none of the error codes still fails unless it contains "(0)".
      if (resp.indexOf("(0)") == -1)
      {
        conn.disconnect();
				throw new UploadException(UploadException.ERROR_UNKNOWN);
			}
    }
    catch (IOException ioex)
    {
      conn.disconnect();
      System.out.println(ioex.toString());
			throw new UploadException(UploadException.ERROR_IO_READING_STREAM);
		}
		conn.disconnect();

	}

  /**
   * Fetches userscript.gps as text; any failure becomes a RuntimeException instead of a null.
   */
  public String downloadScript()
  {
    String fileCont = "";
    try
    {
      URL url = new URL(dBase, "userscript.gps");
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);

      // Request Headers
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Basic " + encoding);

      // Make the call
      InputStream content = conn.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(content));

      //Parse response
      String line;
      while ((line = in.readLine()) != null)
      {
        fileCont = fileCont.concat(line + "\n");
      }
      content.close();
      in.close();
      conn.disconnect();
      System.out.println("abelko.WMProWrapper.downloadScript: downloaded " + fileCont.length() + " bytes");
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error downloading script " + e.toString());
    }

    // Lines were already rejoined with "\n" above, so this replace runs on the whole text.
    fileCont = fileCont.replaceAll(nastyString, "");

    return fileCont;
	}

  /**
   * Returns the raw response stream; the caller owns it and must close it. The connection is not
   * disconnected here.
   */
  public InputStream downloadFile(String sourceFileName) throws DownloadException
  {
    try
    {
      System.out.println("Downloading file " + sourceFileName + " via http.");
      URL url = new URL(dBase, sourceFileName);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();

      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setUseCaches(false);

      // Request Headers
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Basic " + encoding);

      return conn.getInputStream();
    }
    catch (Exception e)
    {
      throw new DownloadException("Error downloading file " + sourceFileName + " " + e.toString());
    }

	 }


  /**
   * Follows the same rules as splitStringToInt: "1.5;x;3" gives [1.5, 0.0, 0.0], a null string
   * gives null, and "" gives [0.0], since splitting "" yields one empty field.
   */
  public double[] splitStringToDouble(String str)
  {
    if (str == null)
      return null;
    String[] strData = str.split(";");

    double[] tmpD = new double[strData.length];
    try
    {
      for (int i = 0; i < tmpD.length; i++)
        tmpD[i] = new Double(strData[i]).doubleValue();
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
    return tmpD;
	}

  /**
   * Unlike getText, this joins lines with nothing between them, so a body of "a\nb" returns "ab";
   * it returns null on any exception.
   */
  public String getData(String file)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
		HttpURLConnection conn;
    InputStream content;
		BufferedReader in;

    try
    {
      URL url = new URL(dBase, file);
      conn = (HttpURLConnection) url.openConnection();

    conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Basic " + encoding);
      content = conn.getInputStream();
      in = new BufferedReader(new InputStreamReader(content));

      String line;
			while ((line = in.readLine()) != null)
      {
        pw.print(line);
			}
      content.close();
			in.close();
			conn.disconnect();
			// The logged size is the character count of the joined text, not the number of bytes
			// received.
			System.out.println("abelko.WMProWrapper.getData: file " + file + " was " + sw.toString().length() + " bytes");
		}
    catch (Exception e)
    {
      content = null;
			in = null;
			conn = null;
			return null;
		}
    return sw.toString();
  }

  // Will return true if System is online
  // Will return false if system or IP Is offline or lost
  // 5 Second time out
  public boolean isSystemUp()
  {
    int i=0;
		HttpURLConnection conn;
    InputStream content;
		BufferedReader in;

    try
    {
      URL url = new URL(dBase, "blank.htm");
      conn = (HttpURLConnection) url.openConnection();
      // Only the connect timeout is set, so a server that accepts the connection but never replies
      // is not timed out here.
      if (System.getProperty("java.version").indexOf("1.4") ==-1)   // setConnectTimeout is not available on Java 1.4
        conn.setConnectTimeout(5000);

    conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Authorization", "Basic " + encoding);
      content = conn.getInputStream();
      in = new BufferedReader(new InputStreamReader(content));

      // Counts lines only; the content is discarded.
      while ((in.readLine()) != null)
      {
        i++;
			}
      content.close();
			in.close();
      conn.disconnect();


		}
    catch (Exception e)
    {
      content = null;
			in = null;
			conn = null;
      return false;
		}

    // A reachable server returning an empty blank.htm still gives false.
    return (i > 0);
   }


    private final int PWDKEY1 = 14525;
	private final int PWDKEY2 = 7326;
	private final int PWDKEY3 = 1437;

        /**
         * Expects src to be at least 53 characters long. Two 4-hex-digit fields at indexes 3–6 and
         * 7–10 form a key, and 21 two-digit hex bytes from index 11 onward are decoded with it.
         * The result drops the first decoded character and stops at the first zero byte.
         */
        private String decryptPassw(String src) 
        {

        int stringEnd = 21;

    int r1 = Integer.parseInt(src.substring(3, 7), 16);
    int r2 = Integer.parseInt(src.substring(7, 11), 16);
    char[] buf = src.substring(11).toCharArray();

    // The literals 0x38bd (14525), 7326 and 1437 equal the three PWDKEY fields.
    int x = ((r1 ^  0x38bd) + 7326) ^ (r2 - 1437);

    // x1 is every bit above the low byte and x2 is the low byte; for example, x = 0x1234 gives x1
    // = 0x12 and x2 = 0x34.
    int x1 = x >> 8;
    int x2 = x & 0xff;

    int idx1 = 0;
    int idx2 = 0;

    // XOR of Bytes in Buffer, two hex digits per byte
    for(; idx2 <= 20; idx2++)
    {
        int u = Integer.parseInt(src.substring(11 + idx1, 13 + idx1), 16);
        // The position idx2 is mixed in through idx2 * x2, so equal input bytes at different
        // positions decode differently.
        u = (u + x2) ^ x1 ^ (idx2 * x2);
        buf[idx2] = (char)(u & 0xff);

        // Records the first position that decodes to zero; if none does, stringEnd stays at 21.
        if (((u & 0xff)==0) && (idx2 < stringEnd)) stringEnd = idx2;

        idx1 += 2;
    }

    // Position 21 lies past any stringEnd value, so this character never reaches the result.
    buf[idx2] = '\0';

    // Counting from 1 does cut the first char (as it is unused anyway)
    String dec = String.valueOf(buf);
    // If position 3 decodes to zero, only positions 1 and 2 are returned; with no zero byte,
    // positions 1 to 20 are returned, 20 characters.
    dec = dec.substring(1, stringEnd);

    return dec;
   }



}
