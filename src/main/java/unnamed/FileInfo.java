package unnamed;

/**
 * A download task of the download manager: where the file comes from, where it goes and how far
 * it has got. RequestTask.downloadLoop transfers it; DownloadScreen keeps the list and saves it.
 */
public final class FileInfo
{
    /** The URL the file is fetched from */
    public String url;
    /** The Referer sent with the request */
    public String referer;
    /** The Cookie sent with the request */
    public String cookie;
    /** The Content-Type of a POST body, with data */
    public String contentType;
    /** The POST body, sent when priority has bit 8 */
    public byte[] data;
    /** The file name the task was given (or found in Content-Disposition) */
    public String fileName;
    /** The directory the file is saved in, ending with "/" */
    public String directory;
    /** The name of the file in that directory */
    public String savedName;
    /** Bits: 1 resumed with a range, 2 take the name from Content-Disposition, 8 POST data */
    public byte flags;
    /** -1 waiting, 0 running, 1 paused, 2 done, 3 failed */
    public byte state = -1;
    /** 1 for a Java application (jad/jar), 0 for any other file */
    public byte kind;
    /** The file's whole length, -1 or 0 while unknown */
    public int length;
    /** The bytes written to the file so far, where a transfer resumes */
    public int written;
    /** The bytes received in this run, its speed in bytes a second, and the bytes counted since timestamp */
    public int received;
    public int speed;
    public int count;
    public long timestamp;
    /** The open file while the task runs */
    public DataSource source;
}
