package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.uc.application.app.WebClient;
import stubserver.StubServer;

/**
 * The stand-in proxy server (stubs/server) against requests built as RequestTask builds them and
 * a small origin server on loopback.
 */
public class StubServerTest {
    private static final String PAGE = "<html><head><title>Loopback</title></head><body><p>Hello from the origin.</p>"
            + "<a href=\"next.html\">Next page</a><img src=\"/pic.png\" alt=\"pic\">"
            + "<form action=\"/post\" method=\"post\"><input name=\"who\" value=\"me\"><input type=\"submit\" name=\"go\" value=\"Send\"></form>"
            + "</body></html>";
    private static StubServer server;
    private static HttpServer origin;
    private static String base;
    private static String posted;
    /** The serial number the server gave, sent back as the client does. */
    private static String serial = "";

    @BeforeClass
    public static void start() throws IOException {
        server = StubServer.start(0);
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] body = readAll(ex.getRequestBody());
                byte[] reply = PAGE.getBytes("UTF-8");
                if (path.equals("/pic.png")) {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "gif", png);
                    reply = png.toByteArray();
                } else if (path.equals("/post")) {
                    posted = new String(body, "UTF-8");
                    reply = "<p>Thanks</p>".getBytes("UTF-8");
                } else if (path.equals("/file.bin")) {
                    ex.getResponseHeaders().set("Set-Cookie", "s=1");
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                } else if (!path.equals("/page.html")) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
        origin.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toByteArray();
    }

    private static byte[] post(String path, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        OutputStream out = c.getOutputStream();
        out.write(body);
        out.close();
        assertEquals(200, c.getResponseCode());
        return readAll(c.getInputStream());
    }

    /** A request as RequestTask.buildRequest writes it, posted in chunks as sendChunks does. */
    private static byte[] request(String url, String[] fields, String method, String referer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(179); d.writeByte(0);
        d.writeByte(17); d.writeUTF("8.3.1");
        d.writeByte(18); d.writeByte(1); d.writeByte(144); d.writeShort(1);
        d.writeByte(34); d.writeShort(176);
        d.writeByte(83); d.writeUTF("lang"); d.writeUTF("en-us");
        d.writeByte(224); d.writeShort(49); d.writeByte(6); d.write(new byte[48]);
        d.writeByte(19); d.writeUTF(serial);
        d.writeByte(114); d.writeInt(1);
        if (url != null) { d.writeByte(65); d.writeUTF(url); }
        if (fields != null) {
            d.writeByte(66); d.writeByte(1);
            if (method != null) { d.writeByte(68); d.writeUTF(method); }
            for (int i = 0; i < fields.length; i += 2) { d.writeByte(72); d.writeUTF(fields[i]); d.writeUTF(fields[i + 1]); }
        }
        if (referer != null) { d.writeByte(75); d.writeUTF(referer); }
        d.writeByte(176); d.writeByte(1);
        d.writeByte(240); d.writeShort(8); d.writeLong(7);
        d.writeByte(145); d.writeByte(4);
        byte[] data = CryptoUtil.encrypt(bytes.toByteArray());
        byte[] reply = null;
        for (int i = 0, seq = 1; i < data.length; i += 60, seq++) {
            ByteArrayOutputStream chunk = new ByteArrayOutputStream();
            DataOutputStream c = new DataOutputStream(chunk);
            c.writeByte(1); c.writeInt(42); c.writeByte(2); c.writeShort(seq);
            c.writeByte(4); c.writeByte(2); c.writeByte(15); c.writeByte(i + 60 >= data.length ? 1 : 0);
            c.write(data, i, Math.min(60, data.length - i));
            reply = post("/?ucid=", chunk.toByteArray());
        }
        return reply;
    }

    /** The page stream read as RequestTask.readPage and PageLoader read it: commands, ops, resources. */
    private static Map<String, Object> read(byte[] reply) throws IOException {
        Map<String, Object> page = new HashMap<String, Object>();
        List<Map<Integer, Object>> ops = new ArrayList<Map<Integer, Object>>();
        page.put("ops", ops);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
        for (int n = in.readInt(); n > 0; n--)
            page.put(in.readUTF(), in.readUTF());
        for (int id; (id = in.readByte()) >= 0; )
            page.put("cmd" + id, in.readUTF());
        serial = (String) page.get("cmd1");
        for (int code; (code = in.readInt()) != -1; ) {
            int length = in.readInt();
            String key = in.readUTF();
            if (code == 2) {
                byte[] data = new byte[length];
                in.readFully(data);
                page.put("res" + key, data);
                continue;
            }
            assertEquals(20011, code);
            in.readInt();
            for (int op = 0; op != 112; ) {
                Map<Integer, Object> f = new HashMap<Integer, Object>();
                f.put(-1, op = in.readUnsignedByte());
                for (int left = in.readUnsignedShort(); left > 0; ) {
                    int c = in.readByte();
                    left--;
                    if (c == -1)
                        break;
                    byte[] v = new byte[c >= 100 ? 2 : c >= 80 ? in.readUnsignedShort() : c >= 60 ? 4 : 1];
                    in.readFully(v);
                    left -= v.length + (c >= 80 && c < 100 ? 2 : 0);
                    long n = 0;
                    for (byte b : v)
                        n = n << 8 | b & 0xFF;
                    f.put(c, c >= 80 && c < 100 ? new String(v, "UTF-8") : (Object) (int) (v.length == 2 ? (short) n : n));
                }
                ops.add(f);
            }
        }
        return page;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<Integer, Object>> ops(Map<String, Object> page, int op) {
        List<Map<Integer, Object>> found = new ArrayList<Map<Integer, Object>>();
        for (Map<Integer, Object> f : (List<Map<Integer, Object>>) page.get("ops"))
            if (f.get(-1).equals(op))
                found.add(f);
        return found;
    }

    @Test
    public void assignNamesThisServerInTheEncryptedReply() throws IOException {
        byte[] xml = CryptoUtil.encrypt("<assign sn=\"\" version=\"8.3.1\" m_bseq=\"12060514\" />".getBytes("UTF-8"));
        byte[] reply = post("/", ("<assign data=\"" + Base64.encode(xml) + "\"/>").getBytes("UTF-8"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
        assertEquals("data", in.readUTF());
        byte[] blob = new byte[in.readShort()];
        in.readFully(blob);
        CryptoUtil.decrypt(blob);
        Map<String, String> pairs = new HashMap<String, String>();
        for (int pos = 0; pos < blob.length - 2; ) {
            String key = StringDecoder.decode(blob, pos);
            pos += IOUtil.readLength(blob, pos) + 2;
            pairs.put(key, StringDecoder.decode(blob, pos));
            pos += IOUtil.readLength(blob, pos) + 2;
        }
        assertEquals("127.0.0.1:" + server.port(), pairs.get("assign"));
        assertEquals("127.0.0.1:" + server.port() + "/us", pairs.get("us_srv_url"));
    }

    /** Every element record of the page, its boxes walked depth first. */
    private static void records(LayoutBox box, List<byte[]> found) {
        for (int i = 0; i < box.childCount; i++) {
            found.add(Message.getSegment(box, i));
            if (box.children[i] instanceof LayoutBox)
                records((LayoutBox) box.children[i], found);
        }
    }

    @Test
    public void serverReadsTheClientsRequestAndTheClientReadsTheTranscodedPage() throws Exception {
        HostTestSupport.init();
        if (WebClient.instance == null)
            MIDletBridge.getMIDletAccess(new WebClient()).startApp();
        for (int i = 0; i < 400 && WebClient.app == null; i++)
            Thread.sleep(50);
        Message page = Message.create();
        String url = base + "/page.html";
        // The request RequestTask builds, posted as one chunk the way sendChunks frames it
        RequestTask task = new RequestTask(null, null, page, url, 0, null, null, null, null, null, 0, null, 0);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.write(new byte[] { 4, 2, 15, 1 });
        chunk.write(CryptoUtil.encrypt(task.buildRequest(false)));
        byte[] reply = post("/?ucid=", chunk.toByteArray());
        // read back as readPage does
        BodyStream body = new BodyStream(new ByteArrayInputStream(reply));
        body.lengthHolder = new int[1];
        body.flags |= 2;
        DataInputStream in = new DataInputStream(body);
        RequestTask reader = new RequestTask(page);
        reader.runState = 1;
        reader.inputStream = in;
        reader.parseHeaders(in);
        reader.readCommands();
        PageLoader loader = new PageLoader(App.getInstance(), null, page, in, body);
        loader.pageSession = reader;
        loader.setCacheTables(new Object[] { new Hashtable(), new Hashtable() });
        loader.process();

        StringBuffer texts = new StringBuffer();
        for (short i = 0; i < 20; i++)
            texts.append(page.getText(i)).append(',');
        assertTrue(texts.toString().contains("Hello from the origin.,"));
        List<byte[]> records = new ArrayList<byte[]>();
        records(page.rootBox, records);
        List<String> found = new ArrayList<String>();
        for (byte[] rec : records) {
            if (rec[0] == 14)
                found.add("link " + LayoutBox.readString(rec, Message.KEY_TEXT, 0));
            else if (rec[0] == 16)
                found.add("form " + LayoutBox.readString(rec, Message.KEY_LABEL, 0));
            else if (rec[0] == 3)
                found.add("image " + ImageIO.read(new ByteArrayInputStream((byte[]) page.chunks.elementAt(
                        ((Integer) page.indexes.elementAt(LayoutBox.readAttribute(rec, Message.imageSchema, 0))).intValue())))
                        .getWidth());
        }
        assertTrue(found.toString(), found.contains("link " + base + "/next.html"));
        assertTrue(found.toString(), found.contains("image 30"));
        assertTrue(found.toString(), found.contains("form " + base + "/post"));
        assertEquals("who", page.viewController.getPairs()[0][0]);
    }

    @Test
    public void formPostReachesTheOriginAndErrorsBecomePages() throws IOException {
        Map<String, Object> page = read(request(base + "/page.html", null, null, null));
        Object submit = ops(page, 4).get(0).get(100);
        read(request(base + "/post", new String[] { "who", "you", "clientAction", submit + ".click" }, "post",
                base + "/page.html"));
        assertEquals("who=you&go=Send", posted);
        page = read(request(base + "/missing", null, null, null));
        assertTrue(((String) ops(page, 1).get(0).get(80)).contains("404"));
    }

    @Test
    public void downloadCommandHandsTheClientTheOriginFile() throws IOException {
        Map<String, Object> page = read(request(null, new String[] { "command", "download", "url", base + "/file.bin",
                "ref", base + "/page.html" }, null, null));
        List<Map<Integer, Object>> pairs = ops(page, 34);
        assertEquals("dwurl", pairs.get(1).get(80));
        assertEquals(base + "/file.bin", pairs.get(1).get(81));
        assertEquals("file.bin", pairs.get(2).get(81));
        assertEquals("dwcookie", pairs.get(4).get(80));
        assertNotNull(pairs.get(4).get(81));
    }
}
