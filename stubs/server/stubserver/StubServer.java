package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.CryptoUtil;

/**
 * Stand-in proxy server (stubs/, not part of the MIDlet). The browser reaches the web only through
 * its vendor's servers, which can't be had; this one does their work on this machine, on one
 * loopback port, speaking what the client's RequestTask and PageLoader speak:
 * <ul>
 * <li>POST / with {@code <assign data="..."/>}: the assign request (Base64 of the CryptoUtil
 * block of the client's XML), answered with the encrypted pairs assign=this host:port,
 * us_srv_url and upd_svr_url (RequestTask.parseAssign); GET / is the keep-alive ping;</li>
 * <li>POST /?ucid=..: the page requests, in chunks, decrypted and read (ClientRequest); the page is
 * fetched from its origin and transcoded (HtmlTranscoder), and the command posts are answered
 * here;</li>
 * <li>POST /us: the parameter sync (PageLoader.parseResponse's format); POST /upd: the update
 * check, which finds no update; POST /?dataver=pb: the statistics, acknowledged;</li>
 * <li>POST /upload?sn=..: a file of the phone for a form's file field (DownloadScreen.prepareRequest,
 * multipart/form-data), kept until the form is posted to its origin.</li>
 * </ul>
 * Start: {@code StubServer [port]} (8800 when not given); the client reaches it with the system
 * property webclient.assign=127.0.0.1:PORT (RequestTask.assignHost).
 */
public final class StubServer implements HttpHandler {
    /** What the server keeps for one client, known by its serial number. */
    static final class Client {
        final String serial;
        final Map<String, Map<String, String>> cookies = new HashMap<String, Map<String, String>>();
        /** Uploaded bookmarks, as Favorites records "folder\ttitle\turl". */
        final List<String> favourites = new ArrayList<String>();
        /** Pages fetched for it, newest first: {url, title}. */
        final LinkedList<String[]> visited = new LinkedList<String[]>();
        /** Per page address, its submit buttons' id -> {name, value}. */
        final Map<String, Map<Integer, String[]>> buttons = new HashMap<String, Map<Integer, String[]>>();
        /** The files it uploaded for its forms' file fields, by name. */
        final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

        Client(String serial) {
            this.serial = serial;
        }
    }

    private final HttpServer http;
    private final ConcurrentHashMap<String, Client> clients = new ConcurrentHashMap<String, Client>();
    private final Map<Integer, TreeMap<Integer, byte[]>> chunks = new HashMap<Integer, TreeMap<Integer, byte[]>>();
    private final Random random = new Random();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on the loopback port (0 picks a free one). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8800);
        System.out.println("Stand-in proxy server on 127.0.0.1:" + server.port()
                + "; start the MIDlet with -Dwebclient.assign=127.0.0.1:" + server.port());
    }

    // ---------------------------------------------------------------- HTTP

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = Origin.readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String self = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
            byte[] reply;
            String service = Services.page(path, query, body);
            if (service != null) {
                reply = service.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
                return;
            }
            if (ex.getRequestMethod().equals("GET")) {
                reply = "OK".getBytes(StandardCharsets.US_ASCII);
            } else if (path.startsWith("/us")) {
                reply = paramReply(body, self);
            } else if (path.startsWith("/upd")) {
                reply = updateReply();
            } else if (path.equals("/upload")) {
                reply = upload(query, ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (query != null && query.contains("dataver=pb")) {
                reply = new byte[] { 94, 0, 0, (byte) 204, 1 };
            } else if (body.length > 7 && new String(body, 0, 7, StandardCharsets.ISO_8859_1).equals("<assign")) {
                reply = assignReply(body, self);
            } else {
                reply = chunk(body);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply);
            out.close();
        } catch (Exception e) {
            System.out.println("stub server: " + e);
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    // ---------------------------------------------------------------- assign

    /** Decrypts the client's assign XML; its attributes (sn, version, platform...) by name. */
    static Map<String, String> readAssign(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("data=\"") + 6;
        byte[] block = Base64.getDecoder().decode(text.substring(at, text.indexOf('"', at)));
        CryptoUtil.decrypt(block);
        String xml = new String(block, 0, block.length - 2, StandardCharsets.UTF_8);
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(xml);
        while (m.find())
            attrs.put(m.group(1), m.group(2));
        return attrs;
    }

    private byte[] assignReply(byte[] body, String self) throws IOException {
        Map<String, String> attrs = readAssign(body);
        System.out.println("assign: client " + attrs.get("sn") + " version " + attrs.get("version"));
        PageWriter.Out pairs = new PageWriter.Out();
        String[] values = { "assign", self, "us_srv_url", self + "/us", "upd_svr_url", self + "/upd" };
        for (String v : values) {
            byte[] data = v.getBytes(StandardCharsets.UTF_8);
            pairs.put2(data.length);
            pairs.write(data);
        }
        byte[] block = CryptoUtil.encrypt(pairs.toByteArray());
        PageWriter.Out out = new PageWriter.Out();
        out.utf("data");
        out.put2(block.length);
        out.write(block);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- page requests

    /**
     * One chunk of a page request: [01 s32 id 02 u16 seq] 04 02 0F u8 last, then the bytes. The
     * last chunk's reply is the page; the others get an empty reply.
     */
    private byte[] chunk(byte[] body) throws IOException {
        int pos = 0;
        int id = 0;
        int seq = 1;
        if (body[0] == 1) {
            id = (body[1] & 0xFF) << 24 | (body[2] & 0xFF) << 16 | (body[3] & 0xFF) << 8 | body[4] & 0xFF;
            seq = (body[6] & 0xFF) << 8 | body[7] & 0xFF;
            pos = 8;
        }
        if (body[pos] != 4 || body[pos + 1] != 2 || body[pos + 2] != 15)
            throw new IOException("not a request chunk");
        boolean last = body[pos + 3] == 1;
        byte[] data;
        synchronized (chunks) {
            TreeMap<Integer, byte[]> parts = chunks.get(id);
            if (parts == null)
                chunks.put(id, parts = new TreeMap<Integer, byte[]>());
            parts.put(seq, Arrays.copyOfRange(body, pos + 4, body.length));
            if (!last)
                return new byte[0];
            chunks.remove(id);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : parts.values())
                all.write(part);
            data = all.toByteArray();
        }
        return page(decrypt(data));
    }

    /** The request a CryptoUtil block holds. */
    static ClientRequest decrypt(byte[] block) throws IOException {
        CryptoUtil.decrypt(block);
        return ClientRequest.parse(block, block.length - 2);
    }

    private Client client(String serial) {
        if (serial == null || serial.length() <= 5) {
            byte[] id = new byte[6];
            random.nextBytes(id);
            serial = "ws" + new BigInteger(1, id).toString(16);
        }
        Client c = clients.get(serial);
        if (c == null) {
            c = new Client(serial);
            Client had = clients.putIfAbsent(serial, c);
            if (had != null)
                c = had;
        }
        return c;
    }

    /** The page stream answering one request. */
    byte[] page(ClientRequest r) {
        Client c = client(r.serial);
        PageWriter pw = new PageWriter();
        pw.setSerial(c.serial);
        String command = r.command();
        System.out.println("page: " + (command != null ? "command " + command : r.url) + " for " + c.serial);
        synchronized (c) {
            try {
                if (command != null)
                    command(r, c, command, pw);
                else
                    fetch(r, c, pw, new HashMap<Integer, String>());
            } catch (Exception e) {
                pw = new PageWriter();
                pw.setSerial(c.serial);
                message(pw, r.screenWidth, "Error", "The page " + r.url + " could not be loaded: " + e.getMessage());
            }
        }
        return pw.toBytes();
    }

    private static String withScheme(String url) {
        int hash = url.indexOf('#');
        if (hash >= 0)
            url = url.substring(0, hash);
        return url.indexOf("://") < 0 ? "http://" + url : url;
    }

    private static String form(List<String[]> fields) throws IOException {
        StringBuilder s = new StringBuilder();
        for (String[] f : fields) {
            if (s.length() > 0)
                s.append('&');
            s.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(URLEncoder.encode(f[1], "UTF-8"));
        }
        return s.toString();
    }

    /**
     * Fetches the requested page (posting its form when there is one) and transcodes it; presets
     * name kept files for its file fields.
     */
    private void fetch(final ClientRequest r, final Client c, PageWriter pw, Map<Integer, String> presets) throws IOException {
        String url = withScheme(r.url);
        String method = "GET";
        byte[] body = null;
        String bodyType = "application/x-www-form-urlencoded";
        if (r.form) {
            List<String[]> fields = new ArrayList<String[]>();
            for (String[] f : r.fields) {
                if (!f[0].equals("clientAction")) {
                    fields.add(f);
                    continue;
                }
                Map<Integer, String[]> buttons = c.buttons.get(r.referer);
                String[] button = buttons == null ? null : buttons.get(Integer.valueOf(f[1].replace(".click", "")));
                // the button clicked, unless the client sends it among the fields itself
                if (button != null && button[0] != null && r.field(button[0]) == null)
                    fields.add(button);
            }
            if (r.isPost() && r.multipart) {
                method = "POST";
                String boundary = "----stub" + Long.toHexString(random.nextLong());
                bodyType = "multipart/form-data; boundary=" + boundary;
                body = multipart(fields, c.files, boundary);
            } else if (r.isPost()) {
                method = "POST";
                body = form(fields).getBytes(StandardCharsets.UTF_8);
            } else {
                int q = url.indexOf('?');
                url = (q < 0 ? url : url.substring(0, q)) + "?" + form(fields);
            }
        }
        Origin.Response res = Origin.fetch(url, method, body, bodyType, r.referer, r.userAgent, c.cookies, true);
        pw.setPageUrl(res.url);
        String type = res.contentType.toLowerCase(Locale.ROOT);
        if (res.status >= 400) {
            message(pw, r.screenWidth, "Error " + res.status,
                    "The server at " + host(res.url) + " answered " + res.status + " " + res.reason + ".");
            return;
        }
        final String pageUrl = res.url;
        Map<Integer, String[]> buttons = new HashMap<Integer, String[]>();
        HtmlTranscoder t = new HtmlTranscoder(pw, res.url, r.screenWidth, new HtmlTranscoder.Images() {
            int count;

            public byte[] fetch(String src) {
                try {
                    if (++count > 30)
                        return null;
                    Origin.Response img = Origin.fetch(src, "GET", null, null, pageUrl, r.userAgent, c.cookies, true);
                    return img.status == 200 ? img.body : null;
                } catch (IOException e) {
                    return null;
                }
            }
        }, buttons);
        t.presets.putAll(presets);
        if (type.startsWith("image/")) {
            t.fullImage(res.body, res.url, 999);
        } else if (type.contains("html") || type.contains("xml") || type.isEmpty()) {
            t.transcode(new String(res.body, charset(res)));
        } else if (type.startsWith("text/") && !type.contains("j2me")) {
            t.plain(new String(res.body, charset(res)));
        } else {
            download(pw, c, r, res, r.referer);
            return;
        }
        c.buttons.put(res.url, buttons);
        // A page with file fields learns where the phone's files go before its form is posted.
        if (t.fileFields > 0)
            pw.addCommand("set_para", "upload_href=http://" + http.getAddress().getAddress().getHostAddress() + ":" + port()
                    + "/upload?sn=" + c.serial);
        c.visited.remove(findVisited(c, res.url));
        c.visited.addFirst(new String[] { res.url, t.pageTitle == null ? res.url : t.pageTitle });
        while (c.visited.size() > 20)
            c.visited.removeLast();
    }

    private static String[] findVisited(Client c, String url) {
        for (String[] v : c.visited)
            if (v[0].equals(url))
                return v;
        return null;
    }

    private static String host(String url) {
        try {
            return new URL(url).getAuthority();
        } catch (IOException e) {
            return url;
        }
    }

    /** The charset the header or a meta tag names, else UTF-8. */
    private static Charset charset(Origin.Response res) {
        String name = res.charset();
        if (name == null) {
            Matcher m = Pattern.compile("charset=[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE)
                    .matcher(new String(res.body, 0, Math.min(res.body.length, 2048), StandardCharsets.ISO_8859_1));
            name = m.find() ? m.group(1) : "UTF-8";
        }
        try {
            return Charset.forName(name);
        } catch (RuntimeException e) {
            return StandardCharsets.UTF_8;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A page of the server's own: a title, then the lines given (HTML). */
    private static void html(PageWriter pw, int width, String title, String body) {
        try {
            new HtmlTranscoder(pw, "http://command/", width, null, new HashMap<Integer, String[]>())
                    .transcode("<html><head><title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>"
                            + body + "</body></html>");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void message(PageWriter pw, int width, String title, String text) {
        html(pw, width, title, "<p>" + esc(text) + "</p>");
    }

    // ---------------------------------------------------------------- command posts

    private void command(ClientRequest r, Client c, String command, PageWriter pw) throws IOException {
        if (command.equals("download")) {
            download(pw, c, r, null, r.field("ref"));
        } else if (command.equals("saveto")) {
            String target = r.field("img_url") != null ? r.field("img_url") : r.field("link_url");
            r.fields.add(new String[] { "url", target != null ? target : r.field("page_url") });
            download(pw, c, r, null, r.field("page_url"));
        } else if (command.equals("fullimg")) {
            String url = withScheme(r.field("url"));
            Origin.Response res = Origin.fetch(url, "GET", null, null, r.referer, r.userAgent, c.cookies, true);
            pw.setPageUrl(res.url);
            int zoom = Integer.parseInt(r.field("zoom"));
            new HtmlTranscoder(pw, res.url, r.screenWidth, null, new HashMap<Integer, String[]>())
                    .fullImage(res.body, res.url, zoom);
        } else if (command.equals("favo_fn")) {
            StringBuilder list = new StringBuilder("<p>" + c.favourites.size() + " bookmarks are kept on the server.</p>");
            bookmarks(list, c);
            list.append("<p><a href=\"ext:upload_favo\">Upload my bookmarks</a><br>")
                    .append("<a href=\"u:bsd\">Download the bookmarks</a></p>");
            html(pw, r.screenWidth, "Bookmark sync", list.toString());
        } else if (command.equals("uploadfavo_fn")) {
            c.favourites.clear();
            for (String[] f : r.fields)
                if (f[0].startsWith("favoData") && f[1].indexOf('\t') >= 0)
                    c.favourites.add(f[1]);
            message(pw, r.screenWidth, "Bookmark sync", c.favourites.size() + " bookmarks are saved on the server.");
        } else if (command.equals("downloadfavo_fn")) {
            for (String record : c.favourites)
                pw.addCommand("favorec", record);
            message(pw, r.screenWidth, "Bookmark sync", c.favourites.size() + " bookmarks were sent to the phone.");
        } else if (command.equals("delck")) {
            int n = 0;
            for (Map<String, String> jar : c.cookies.values())
                n += jar.size();
            c.cookies.clear();
            message(pw, r.screenWidth, "Cookies", n + " cookies were deleted.");
        } else if (command.equals("startpage")) {
            html(pw, r.screenWidth, "Start", startPage(c, null));
        } else if (command.equals("startpage_search")) {
            String q = r.param("q");
            html(pw, r.screenWidth, "Search", startPage(c, q == null ? "" : q, "bm".equals(r.param("in"))));
        } else if (command.equals("lookfileList")) {
            lookFileList(r, c, pw);
        } else if (command.equals("null")) {
            html(pw, r.screenWidth, "", "");
        } else {
            message(pw, r.screenWidth, "Error", "The command " + command + " is not known here.");
        }
    }

    /**
     * The files kept for the client (ParamManager.openUploadList, for the file field of that id
     * on the page it came from): a form to choose one, whose post fetches that page again with
     * the file in the field.
     */
    private void lookFileList(ClientRequest r, Client c, PageWriter pw) throws IOException {
        String id = r.param("upload_ucfly_id");
        String file = r.field("file");
        String page = r.field("page") != null ? r.field("page") : r.referer;
        if (file != null && c.files.containsKey(file) && page != null) {
            ClientRequest again = new ClientRequest();
            again.url = page;
            again.userAgent = r.userAgent;
            again.screenWidth = r.screenWidth;
            Map<Integer, String> presets = new HashMap<Integer, String>();
            presets.put(Integer.valueOf(id), file);
            fetch(again, c, pw, presets);
            return;
        }
        if (c.files.isEmpty()) {
            message(pw, r.screenWidth, "Files", "No files were uploaded yet.");
            return;
        }
        StringBuilder html = new StringBuilder("<form action=\"http://command/command=lookfileList?upload_ucfly_id=")
                .append(esc(id)).append("\" method=\"post\"><input type=\"hidden\" name=\"page\" value=\"")
                .append(esc(page == null ? "" : page)).append("\">");
        boolean first = true;
        for (Map.Entry<String, byte[]> f : c.files.entrySet()) {
            html.append("<input type=\"radio\" name=\"file\" value=\"").append(esc(f.getKey())).append(first ? "\" checked>" : "\">")
                    .append(esc(f.getKey())).append(" (").append(f.getValue().length).append(" bytes)<br>");
            first = false;
        }
        html(pw, r.screenWidth, "Files", html.append("<input type=\"submit\" value=\"Choose\"></form>").toString());
    }

    /** Keeps the file a client posted for a form (multipart/form-data, one part with a file name). */
    private byte[] upload(String query, String type, byte[] body) throws IOException {
        String serial = query == null || !query.startsWith("sn=") ? null : URLDecoder.decode(query.substring(3), "UTF-8");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (serial == null || !b.find())
            throw new IOException("not an upload");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        Client c = client(serial);
        int n = 0;
        for (int at = text.indexOf(delimiter); at >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, at + delimiter.length());
            int head = text.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next)
                break;
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(at, head));
            if (name.find() && !name.group(1).isEmpty()) {
                synchronized (c) {
                    c.files.put(new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                            Arrays.copyOfRange(body, head + 4, next));
                }
                n++;
            }
            at = next + 2;
        }
        System.out.println("upload: " + n + " file(s) for " + serial);
        return "OK".getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The form's fields as multipart/form-data: a field whose value names a kept file (as it is,
     * or file://name) sends that file.
     */
    private static byte[] multipart(List<String[]> fields, Map<String, byte[]> files, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] f : fields) {
            String name = f[1].startsWith("file://") ? f[1].substring(7) : f[1];
            byte[] file = files.get(name);
            String type = java.net.URLConnection.guessContentTypeFromName(name);
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\""
                    + (file == null ? "\r\n\r\n" : "; filename=\"" + name + "\"\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(file == null ? f[1].getBytes(StandardCharsets.UTF_8) : file);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void bookmarks(StringBuilder html, Client c) {
        for (String record : c.favourites) {
            String[] f = record.split("\t", 3);
            html.append("<a href=\"").append(esc(f[2])).append("\">").append(esc(f[1])).append("</a><br>");
        }
    }

    /**
     * The start page: a search over this client's pages, its bookmarks and the pages it visited;
     * with a query, the pages and bookmarks whose title or address hold it (only the bookmarks'
     * when bookmarksOnly).
     */
    String startPage(Client c, String query) {
        return startPage(c, query, false);
    }

    String startPage(Client c, String query, boolean bookmarksOnly) {
        StringBuilder html = new StringBuilder("<form action=\"http://command/command=startpage_search\">"
                + "<input name=\"q\" value=\"" + esc(query == null ? "" : query) + "\"><input type=\"submit\" value=\"Search\"></form>"
                + "<p><a href=\"ext:bmk\">Bookmarks</a> <a href=\"ext:lp:lp_history\">History</a> <a href=\"u:bsc\">Bookmark sync</a></p>");
        List<String[]> pages = new ArrayList<String[]>();
        for (String record : c.favourites) {
            String[] f = record.split("\t", 3);
            pages.add(new String[] { f[2], f[1] });
        }
        if (!bookmarksOnly)
            pages.addAll(c.visited);
        String q = query == null ? null : query.toLowerCase(Locale.ROOT);
        int found = 0;
        for (String[] p : pages) {
            if (q != null && !(p[0].toLowerCase(Locale.ROOT).contains(q) || p[1].toLowerCase(Locale.ROOT).contains(q)))
                continue;
            html.append("<a href=\"").append(esc(p[0])).append("\">").append(esc(p[1])).append("</a><br>");
            found++;
        }
        if (q != null)
            html.append("<p>").append(found).append(" pages found.</p>");
        return html.toString();
    }

    /**
     * Starts a download on the client: the op 34 pairs PageLoader.handleCommand reads, dwcookie
     * last since it starts the download. res is the origin's answer when it is already at hand.
     */
    private void download(PageWriter pw, Client c, ClientRequest r, Origin.Response res, String referer) throws IOException {
        if (res == null) {
            res = Origin.fetch(withScheme(r.field("url")), "GET", null, null, referer, r.userAgent, c.cookies, false);
            if (res.status >= 400) {
                message(pw, r.screenWidth, "Error " + res.status,
                        "The server at " + host(res.url) + " answered " + res.status + " " + res.reason + ".");
                return;
            }
        }
        String name = null;
        if (res.disposition != null) {
            Matcher m = Pattern.compile("filename\\*?=\"?(?:UTF-8'')?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(res.disposition);
            if (m.find())
                name = URLDecoder.decode(m.group(1), "UTF-8");
        }
        if (name == null) {
            String path = new URL(res.url).getPath();
            name = path.substring(path.lastIndexOf('/') + 1);
            if (name.isEmpty())
                name = "download";
        }
        String cookie = Origin.cookieHeader(c.cookies, new URL(res.url).getHost());
        message(pw, r.screenWidth, "Download", name + " (" + res.contentType
                + (res.length >= 0 ? ", " + res.length + " bytes" : "") + ")");
        // A MIDlet suite goes to the phone's own installer: the client hands its address to the platform.
        String lower = name.toLowerCase(Locale.ROOT);
        boolean suite = lower.endsWith(".jad") || lower.endsWith(".jar") || res.contentType.contains("j2me")
                || res.contentType.contains("java-archive");
        pw.addCommand("download_type", suite ? "download_by_external_browser" : "download_by_ucweb");
        pw.addCommand("dwurl", res.url);
        pw.addCommand("dwfilename", name);
        pw.addCommand("dwreferer", referer == null ? "" : referer);
        pw.addCommand("dwcookie", cookie == null ? "" : cookie);
    }

    // ---------------------------------------------------------------- parameters and update

    /** The client's request in the nemo_data field of a parameter sync, or null. */
    static ClientRequest syncRequest(byte[] body) {
        try {
            if (body.length < 16 || body[0] != 91)
                return null;
            byte[] pb = Origin.readAll(new InflaterInputStream(new ByteArrayInputStream(body, 16, body.length - 16)));
            for (byte[] item : Proto.fields(pb, 6)) {
                List<byte[]> name = Proto.fields(item, 1);
                List<byte[]> value = Proto.fields(item, 2);
                if (!name.isEmpty() && !value.isEmpty() && new String(name.get(0), StandardCharsets.UTF_8).equals("nemo_data")) {
                    byte[] request = Base64.getMimeDecoder().decode(value.get(0));
                    return ClientRequest.parse(request, request.length);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The parameter sync reply (PageLoader.parseResponse): 5C ?? ?? C8, twelve bytes, then the
     * root message whose field 1 entries are {1 key, 2 tag, 3 lifetime s, 4, 5 gzip, 6 envelope,
     * 8 value}. It carries lp_navi, the start page ({1 page stream}), made for the client, and
     * sl_side_bar, the start page's sub-pages ({1 repeated {1 name, 2 url}}; no icon, so the
     * client takes its built-in one): the navigation, the client's own download manager and
     * bookmarks; and sl_uc_param, the addresses of the services beside the proxy (Services).
     */
    private byte[] paramReply(byte[] body, String self) {
        ClientRequest r = syncRequest(body);
        if (r == null)
            r = new ClientRequest();
        Client c = r.serial.length() > 5 ? client(r.serial) : new Client("");
        PageWriter pw = new PageWriter();
        String html;
        synchronized (c) {
            html = startPage(c, null);
        }
        html(pw, r.screenWidth, "Start", html);
        byte[] page = pw.toBytes();
        Proto navi = new Proto().bytes(1, page);
        Proto entry = new Proto().text(1, "lp_navi").text(2, Integer.toHexString(Arrays.hashCode(page) | 1))
                .varint(3, 600).varint(4, 0).varint(5, 0).varint(6, 0).bytes(8, navi.toByteArray());
        Proto side = new Proto();
        String[] pages = { "Home", "ext:lp:lp_navi", "Downloads", "ext:lp:lp_dw_manager", "Bookmarks", "ext:lp:lp_favor" };
        for (int i = 0; i < pages.length; i += 2)
            side.bytes(1, new Proto().text(1, pages[i]).text(2, pages[i + 1]).toByteArray());
        Proto bar = new Proto().text(1, "sl_side_bar").text(2, "1").varint(3, 600).varint(4, 0).varint(5, 0)
                .varint(6, 0).bytes(8, side.toByteArray());
        PageWriter.Out out = new PageWriter.Out();
        out.write(new byte[] { 0x5C, 0, 11, (byte) 200 }, 0, 4);
        out.write(new byte[12], 0, 12);
        byte[] root = new Proto().bytes(1, entry.toByteArray()).bytes(1, bar.toByteArray()).bytes(1, searchEngines())
                .bytes(1, Services.paramEntry(self)).toByteArray();
        out.write(root, 0, root.length);
        return out.toByteArray();
    }

    /**
     * sl_start_search, the search form's engines ({1 repeated {1 name, 2 "%s" template, 3 icon,
     * 4 1 = the default}}): the start page's search over the client's pages and bookmarks, and
     * over its bookmarks alone. The icon is a blank placeholder.
     */
    private static byte[] searchEngines() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String[] engines = { "Pages", "http://command/command=startpage_search?q=%s", "Bookmarks",
                "http://command/command=startpage_search?in=bm&q=%s" };
        Proto list = new Proto();
        for (int i = 0; i < engines.length; i += 2)
            list.bytes(1, new Proto().text(1, engines[i]).text(2, engines[i + 1]).bytes(3, png.toByteArray())
                    .varint(4, i == 0 ? 1 : 0).toByteArray());
        return new Proto().text(1, "sl_start_search").text(2, Integer.toHexString(Arrays.hashCode(engines) | 1))
                .varint(3, 600).varint(4, 0).varint(5, 0).varint(6, 0).bytes(8, list.toByteArray()).toByteArray();
    }

    /** The update check (RequestTask.readUpdateReply): 60 ?? ?? D0, twelve bytes, {1 result 0 = no update}. */
    private static byte[] updateReply() {
        System.out.println("update check: no update");
        PageWriter.Out out = new PageWriter.Out();
        out.write(new byte[] { 96, 0, 11, (byte) 208 }, 0, 4);
        out.write(new byte[12], 0, 12);
        byte[] root = new Proto().varint(1, 0).toByteArray();
        out.write(root, 0, root.length);
        return out.toByteArray();
    }

    /** Tagged fields (varint tags, wire types 0 and 2) as PageLoader.readMessage reads them. */
    static final class Proto extends ByteArrayOutputStream {
        private void raw(long v) {
            while ((v & ~0x7FL) != 0) {
                write((int) (v & 0x7F | 0x80));
                v >>>= 7;
            }
            write((int) v);
        }

        Proto varint(int field, int value) {
            raw(field << 3);
            raw(value & 0xFFFFFFFFL);
            return this;
        }

        Proto bytes(int field, byte[] data) {
            raw(field << 3 | 2);
            raw(data.length);
            write(data, 0, data.length);
            return this;
        }

        Proto text(int field, String s) {
            return bytes(field, s.getBytes(StandardCharsets.UTF_8));
        }

        private static long read(InputStream in) throws IOException {
            long v = 0;
            for (int shift = 0; ; shift += 7) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("end of message");
                v |= (long) (b & 0x7F) << shift;
                if (b < 0x80)
                    return v;
            }
        }

        /** The values of the length-delimited fields of that number in a message. */
        static List<byte[]> fields(byte[] message, int field) throws IOException {
            List<byte[]> found = new ArrayList<byte[]>();
            ByteArrayInputStream in = new ByteArrayInputStream(message);
            while (in.available() > 0) {
                long tag = read(in);
                int type = (int) (tag & 7);
                if (type == 0) {
                    read(in);
                } else if (type == 1 || type == 5) {
                    in.skip(type == 1 ? 8 : 4);
                } else if (type == 2) {
                    byte[] data = new byte[(int) read(in)];
                    in.read(data, 0, data.length);
                    if (tag >> 3 == field)
                        found.add(data);
                } else {
                    throw new IOException("wire type " + type);
                }
            }
            return found;
        }
    }
}
