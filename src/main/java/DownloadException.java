/**
 * Download exception class.
 */
public class DownloadException extends Exception {
    /** Blank constructor method */
    public DownloadException() {}
    /**
     * Constructor for DownLoadException.
     * @param s Message (as String) to associate with exception.
     */
    public DownloadException(String s) {
        // The message is passed to Exception, so getMessage returns it.
        super(s);
    }
}
