/**
 * Upload exception class. Upload exceptions cover both internal
 * connection errors and errors reported by the server.
 */
public class UploadException extends Exception {
	/**
	 * Error classes. Negative error codes are upload errors reported by
	 * the device. Error 100 and up are local program generated errors.
	 */
    /** Reported by client, upload OK */
    public static final short  ERROR_NONE                 = 0;
    /** Reported by client, system is busy */
    public static final short  ERROR_PENDING              = -100;
    /** Reported by client, file not readable */
    public static final short  ERROR_NOT_READABLE         = -101;
    /** Reported by client, file not writable */
    public static final short  ERROR_NOT_WRITEABLE        = -102;
    /** Reported by client, wrong filetype */
    public static final short  ERROR_WRONG_FILETYPE       = -103;
    /** Reported by client, too large for flash */
    public static final short  ERROR_TOO_LARGE_FOR_FLASH  = -104;
    /** Reported by client, too large for buffer */
    public static final short  ERROR_TOO_LARGE_FOR_BUFFER = -105;
    /** Reported by client, file is empty */
    public static final short  ERROR_EMPTY                = -106;
    /** Reported by client, checksum error */
    public static final short  ERROR_CSUM                 = -107;
    /** Reported by client, address error */
    public static final short  ERROR_ADDRESS              = -108;
    /** Reported by client, write error */
    public static final short  ERROR_WRITE                = -109;
    /** Reported by client, erase error */
    public static final short  ERROR_ERASE                = -110;
    /** Reported by client, syntax error */
    public static final short  ERROR_SYNTAX               = -111;
    /** No response from device when sending file */
    public static final short  ERROR_NO_RESPONSE          = 100;
    /** An IOException was thrown when trying to read from the device */
    public static final short  ERROR_IO_READING_STREAM    = 101;
    /** Could not find a unique boundary */
    public static final short  ERROR_BOUNDARY             = 102;
    /** The creation of URL instance failed */
    public static final short  ERROR_MALFORMED_URL        = 103;
    /** An IOException occured writing to server */
    public static final short  ERROR_WRITE_TO_SERVER      = 104;
    /** An IOException occured reading from an internal stream */
    public static final short  ERROR_INTERNAL_STREAM      = 105;
    /** An IOException occured when reseting an internal stream */
    public static final short  ERROR_RESET_INTERNAL_STREAM = 106;
    /** Unknown error */
    public static final short  ERROR_UNKNOWN              = 200;

    /**
     * This prefix is shared by the device-reported errors and ERROR_NO_RESPONSE. The prefix ends
     * in a space and each suffix starts with a comma, so ERROR_CSUM reads "Error uploading file ,
     * checksum error."
     */
    private final String ERROR_STD  = "Error uploading file ";
    /**
     * The code is kept here and no message is given to Exception, so getMessage returns null. Use
     * toString or getExtFilesMsg to get the cause.
     */
    private short extFilesMsg = 0; /** External stored error code */

    /** Suppress constructor */
    private UploadException() {}

    /**
     * Constructor for UploadException.
     * @param error_code Error code.
     */
    public UploadException(short error_code) {
        // Any short is accepted. Codes not defined above still construct and fall through to the
        // default text in toString.
        this.extFilesMsg=error_code;
    }
    /**
     * Get error code of exception.
     * @return short, errocode.
     */
    public short getExtFilesMsg() { return this.extFilesMsg; }
    /**
     * Get error message of exception.
     * @return String, containing text that explains the cause of exception.
     */
    @Override
    public String toString() {
        String resultat_string;
        // Switching on a short works because every constant is a compile-time short. Locally
        // generated codes give a full sentence without the shared prefix. Device codes, being
        // negative, are appended to ERROR_STD.
        switch(extFilesMsg) {
            case ERROR_IO_READING_STREAM:
                resultat_string = "Internal error reading server response.";
                break;
            case ERROR_BOUNDARY:
                resultat_string = "Could not find a unique boundary, aborting file upload.";
                break;
            case ERROR_MALFORMED_URL:
                resultat_string = "Malformed url";
                break;
            case ERROR_WRITE_TO_SERVER:
                resultat_string = "Internal error writing to server.";
                break;
            case ERROR_INTERNAL_STREAM:
                resultat_string = "Error reading internal stream.";
                break;
            case ERROR_RESET_INTERNAL_STREAM:
                resultat_string = "Error reseting internal stream.";
                break;
            // An exception built with ERROR_NONE reports success, so callers must check the code
            // rather than treat every instance as a failure.
            case ERROR_NONE:
                resultat_string = "Upload OK.";
                break;
            case ERROR_PENDING:
                resultat_string = ERROR_STD + ", system is busy.";
                break;
            case ERROR_NOT_READABLE:
                resultat_string = ERROR_STD + ", file is not readable.";
                break;
            case ERROR_NOT_WRITEABLE:
                resultat_string = ERROR_STD + ", file is not writeable.";
                break;
            case ERROR_WRONG_FILETYPE:
                resultat_string = ERROR_STD + ", wrong file type.";
                break;
            case ERROR_TOO_LARGE_FOR_FLASH:
                resultat_string = ERROR_STD + ", file is to large for flash.";
                break;
            case ERROR_TOO_LARGE_FOR_BUFFER:
                resultat_string = ERROR_STD + ", file is to large for buffer";
                break;
            case ERROR_NO_RESPONSE:
                resultat_string = ERROR_STD + ", no response from server.";
                break;
            case ERROR_EMPTY:
                resultat_string = ERROR_STD + ", file is empty.";
                break;
            case ERROR_CSUM:
                resultat_string = ERROR_STD + ", checksum error.";
                break;
            case ERROR_ADDRESS:
                resultat_string = ERROR_STD + ", address error.";
                break;
            case ERROR_WRITE:
                resultat_string = ERROR_STD + ", write error.";
                break;
            case ERROR_ERASE:
                resultat_string = ERROR_STD + ", erase error.";
                break;
            case ERROR_SYNTAX:
                resultat_string = ERROR_STD + ", syntax error in userscript.";
                break;
            // ERROR_UNKNOWN (200) has no case of its own and ends up here, together with every
            // undefined code.
            default:
                resultat_string = "Undefined upload error.";
                break;
        }
        return resultat_string;
    }
}
