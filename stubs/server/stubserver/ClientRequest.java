package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in proxy server (stubs/, not part of the MIDlet): one request as RequestTask.buildRequest
 * writes it, read back tag by tag. The tags carry no lengths, so each tag's layout is the one
 * buildRequest writes for it.
 */
final class ClientRequest {
    String version;
    String deviceId;
    String userAgent;
    String serial = "";
    String url;
    /** Form method (tag 68), multipart flag (tag 67) and the posted name/value pairs (tag 72). */
    String method;
    boolean multipart;
    boolean form;
    final List<String[]> fields = new ArrayList<String[]>();
    String referer;
    int screenWidth = 240;
    int screenHeight;
    /** The tag 83 pairs: build, platform, product, language... */
    final Map<String, String> params = new LinkedHashMap<String, String>();

    static ClientRequest parse(byte[] data, int length) throws IOException {
        ClientRequest r = new ClientRequest();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, length));
        while (true) {
            int tag = in.read();
            if (tag < 0)
                return r;
            switch (tag) {
                case 15: case 179: case 37: case 50: case 51: case 53: case 177: case 178: case 49:
                case 69: case 176: case 145:
                    in.readUnsignedByte();
                    break;
                case 66:
                    in.readUnsignedByte();
                    r.form = true;
                    break;
                case 67:
                    r.multipart = in.readUnsignedByte() == 1;
                    break;
                case 17:
                    r.version = in.readUTF();
                    break;
                case 21:
                    r.deviceId = in.readUTF();
                    break;
                case 36:
                    r.userAgent = in.readUTF();
                    break;
                case 19:
                    r.serial = in.readUTF();
                    break;
                case 65:
                    r.url = in.readUTF();
                    break;
                case 68:
                    r.method = in.readUTF();
                    break;
                case 75:
                    r.referer = in.readUTF();
                    break;
                case 33: case 74: case 208: case 213: case 54: case 76: case 73: case 209: case 210:
                case 211: case 146: case 147:
                    in.readUTF();
                    break;
                case 34:
                    r.screenWidth = in.readShort();
                    break;
                case 35:
                    r.screenHeight = in.readShort();
                    break;
                case 52:
                    in.readShort();
                    break;
                case 113: case 114: case 115:
                    in.readInt();
                    break;
                case 18:
                    in.readUnsignedByte();
                    in.readUnsignedByte();
                    in.readShort();
                    break;
                case 82:
                    in.readUTF();
                    in.readUTF();
                    break;
                case 83:
                    r.params.put(in.readUTF(), in.readUTF());
                    break;
                case 72:
                    r.fields.add(new String[] { in.readUTF(), in.readUTF() });
                    break;
                case 71:
                    in.readShort();
                    in.readUTF();
                    break;
                case 224: case 225: case 240:
                    in.readFully(new byte[in.readUnsignedShort()]);
                    break;
                default:
                    throw new IOException("unknown request tag " + tag);
            }
        }
    }

    /** The value of the first posted field of that name, or null. */
    String field(String name) {
        for (String[] pair : fields)
            if (pair[0].equals(name))
                return pair[1];
        return null;
    }

    /** A posted field, else the parameter of that name in the address's query (URL-decoded), or null. */
    String param(String name) {
        String value = field(name);
        int q = url == null ? -1 : url.indexOf('?');
        if (value != null || q < 0)
            return value;
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /** A command post: the first field is "command" (RequestTask then sends no url). */
    String command() {
        if (!fields.isEmpty() && "command".equals(fields.get(0)[0]))
            return fields.get(0)[1];
        if (url != null && url.startsWith("http://command/command=")) {
            String c = url.substring("http://command/command=".length());
            int end = c.indexOf('?');
            return end < 0 ? c : c.substring(0, end);
        }
        return null;
    }

    boolean isPost() {
        return method != null && (method.toLowerCase().indexOf("post") >= 0 || method.equals("1"));
    }
}
