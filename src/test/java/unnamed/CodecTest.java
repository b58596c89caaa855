package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class CodecTest {
    private static final byte[] DATA = "<assign sn=\"12\u00e9\" />".getBytes();

    @Test
    public void cipherAndBase64RoundTrip() {
        byte[] block = CryptoUtil.encrypt(DATA);
        assertEquals(DATA.length + 2, block.length);
        byte[] copy = Base64.decode(Base64.encode(block).toString().toCharArray());
        CryptoUtil.decrypt(copy);
        assertEquals(new String(DATA), new String(copy, 0, copy.length - 2));
        assertEquals("YWI=", Base64.encode("ab".getBytes()).toString());
        assertEquals("abc", new String(Base64.decode("YW\nJj".toCharArray())));
    }

    @Test
    public void gzipAndDeflateDataInflateAndLeaveWhatFollows() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gzip);
        out.write(DATA);
        out.close();
        byte[] zlib = DeflateUtil.compress(DATA);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(gzip.toByteArray());
        all.write(zlib);
        all.write(7);
        ByteArrayInputStream source = new ByteArrayInputStream(all.toByteArray());
        GzipStream first = new GzipStream(source);
        first.limit = gzip.size();
        byte[] read = new byte[DATA.length];
        new DataInputStream(first).readFully(read);
        assertArrayEquals(DATA, read);
        GzipStream second = new GzipStream(source);
        second.limit = zlib.length;
        new DataInputStream(second).readFully(read);
        assertArrayEquals(DATA, read);
        assertEquals(-1, second.read());
        assertEquals(7, source.read());
    }

    @Test
    public void bodyStreamStopsAtItsLengthAndCounts() throws Exception {
        ByteArrayInputStream source = new ByteArrayInputStream(DATA);
        BodyStream body = new BodyStream(source, 5);
        body.lengthHolder = new int[1];
        body.flags |= 2;
        byte[] buffer = new byte[10];
        assertEquals(5, body.read(buffer, 0, 10));
        assertEquals(-1, body.read());
        assertEquals(0, body.remaining);
        assertEquals(5, body.lengthHolder[0]);
        assertEquals(DATA[5], (byte) source.read());
    }
}
