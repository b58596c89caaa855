package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A download task against a local server, its file in a temporary folder (file:///r/ maps to HOME/.microemulator/filesystem/r). */
public class DownloadTaskTest {
    @Test
    public void writesTheBytesItGetsAndResumesFromTheFileLength() throws Exception {
        HostTestSupport.init();
        File home = File.createTempFile("home", "");
        home.delete();
        new File(home, ".microemulator/filesystem/r").mkdirs();
        System.setProperty("user.home", home.getPath());
        final byte[] body = new byte[1000];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 7);
        final String[] firstRange = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.bin", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (firstRange[0] == null)
                    firstRange[0] = range;
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (range != null)
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-999/1000");
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = exchange.getResponseBody();
                out.write(body, from, body.length - from);
                out.close();
            }
        });
        server.start();
        try {
            // The task was paused after 400 bytes: its file holds them.
            DataSource file = DataSource.open("/r/f.bin", 3);
            OutputStream out = file.openOutputStream();
            out.write(body, 0, 400);
            out.close();
            FileInfo task = new FileInfo();
            task.name = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.bin";
            task.label = "/r/";
            task.charset = task.fileName = "f.bin";
            task.state = 1;
            task.source = file;
            DownloadScreen screen = new DownloadScreen(null);
            new RequestTask(null, null, screen, task).run();

            assertEquals("bytes=400-" + (400 + Drawing.rangeSize), firstRange[0]);
            assertEquals(2, task.state);
            DataSource saved = DataSource.open("/r/f.bin", 1);
            InputStream in = saved.openInputStream();
            byte[] written = new byte[(int) saved.fileSize()];
            new java.io.DataInputStream(in).readFully(written);
            in.close();
            saved.close();
            assertArrayEquals(body, written);
        } finally {
            server.stop(0);
        }
    }
}
