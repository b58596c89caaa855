package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A file of the device file system (JSR-75 FileConnection), used by downloads, saved pages and the
 * file manager. Paths are given without the "file://" scheme, as "/root1/dir/name" (or "root1/...");
 * directories end with "/". A DataSource opened on a null path only lists the roots.
 */
public final class DataSource implements Connection
{
    private FileConnection file;

    private DataSource(FileConnection file)
    {
        this.file = file;
    }

    public static DataSource open(String path, int mode) throws IOException
    {
        if (path == null)
        {
            // With no file, only listRoot, isClosed and close work; the other methods throw
            // NullPointerException.
            return new DataSource(null);
        }
        return new DataSource((FileConnection) Connector.open(url(path), mode));
    }

    /** The file: URL of a path */
    public static String url(String path)
    {
        return path.startsWith("/") ? "file://" + path : "file:///" + path;
    }

    /** The extension of the path's file name with its dot, or "." when it has none */
    public static String getExtension(String path)
    {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory: "/a.b/c" gives ".", while "/a/c.txt"
        // gives ".txt".
        if (dot < 0 || dot < path.lastIndexOf('/'))
        {
            return ".";
        }
        return path.substring(dot);
    }

    public final String[] listRoot()
    {
        return toArray(FileSystemRegistry.listRoots());
    }

    public final String[] listChildren() throws IOException
    {
        return toArray(this.file.list());
    }

    private static String[] toArray(Enumeration names)
    {
        // Keeps the order the enumeration gives.
        Vector list = new Vector();
        while (names.hasMoreElements())
        {
            list.addElement(names.nextElement());
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    public final boolean exists()
    {
        return this.file.exists();
    }

    public final boolean isDirectory()
    {
        return this.file.isDirectory();
    }

    public final boolean isClosed()
    {
        return this.file == null || !this.file.isOpen();
    }

    /** True for an existing file with at least one byte */
    public final boolean hasData() throws IOException
    {
        return this.file.exists() && !this.file.isDirectory() && this.file.fileSize() > 0;
    }

    public final void create() throws IOException
    {
        this.file.create();
    }

    public final void delete() throws IOException
    {
        this.file.delete();
    }

    public final void rename(String newName) throws IOException
    {
        this.file.rename(newName);
    }

    public final long fileSize() throws IOException
    {
        return this.file.fileSize();
    }

    /** The free space left on the file's volume */
    public final long length()
    {
        return this.file.availableSize();
    }

    public final long lastModified()
    {
        return this.file.lastModified();
    }

    public final boolean canRead()
    {
        return this.file.canRead();
    }

    public final boolean canWrite()
    {
        return this.file.canWrite();
    }

    public final boolean isHidden()
    {
        return this.file.isHidden();
    }

    public final InputStream openInputStream() throws IOException
    {
        return this.file.openInputStream();
    }

    /** Writes the file from its start: a missing file is created, an existing one emptied */
    public final OutputStream openOutputStream() throws IOException
    {
        if (!this.file.exists())
        {
            this.file.create();
        }
        else
        {
            // Emptied first, so a shorter new content leaves none of the old bytes behind.
            this.file.truncate(0L);
        }
        return this.file.openOutputStream();
    }

    /** Writes on from the given offset, where a download resumes */
    public final OutputStream openAt(int offset) throws IOException
    {
        if (!this.file.exists())
        {
            this.file.create();
        }
        // An existing file is kept, so the bytes before offset stay as they were downloaded.
        return this.file.openOutputStream(offset);
    }

    public final void close()
    {
        // Never throws, so it can run in finally blocks; an instance made on a null path is
        // skipped.
        try
        {
            if (this.file != null)
            {
                this.file.close();
            }
        }
        catch (IOException e)
        {
        }
    }
}
