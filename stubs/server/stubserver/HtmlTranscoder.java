package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Stand-in proxy server (stubs/, not part of the MIDlet): transcodes an HTML page into the ops
 * PageLoader.parseCommandsFrom reads, laying it out for the client's screen width: text runs
 * (op 1, op 12 inside a link) placed line by line with widths estimated from the host's fonts,
 * links (op 33), images (op 2, sent as PNG resources), anchors (op 39), the title (op 40) and
 * forms (op 35) with text inputs (op 5), file fields (op 6), buttons, check boxes and radios (op 4), hidden fields
 * (op 36) and selects (op 7) with their options (op 37).
 */
final class HtmlTranscoder extends HTMLEditorKit.ParserCallback {
    /** Fetches an image for the page; null when it can't be had. */
    interface Images {
        byte[] fetch(String url);
    }

    static final int MARGIN = 2;
    static final int FIELD_HEIGHT = 20;
    /** Line heights of the small, medium and large fonts. */
    static final int[] LINE = { 12, 15, 17 };

    private final PageWriter out;
    private final Images images;
    private final URL base;
    private final int right;
    /** The submit buttons' id -> {name, value}, for the form post's clientAction. */
    final Map<Integer, String[]> buttons;

    private int x = MARGIN;
    private int y = MARGIN;
    private int lineHeight;
    private int ids;
    private final StringBuilder run = new StringBuilder();
    private int runX;
    private boolean space;
    private int size = 1;
    private int bold;
    private boolean link;
    private int skip;
    private int pre;
    private int form;
    private StringBuilder title;
    private StringBuilder textarea;
    private AttributeSet textareaAttrs;
    private List<String[]> options;
    private AttributeSet selectAttrs;
    private StringBuilder option;
    private AttributeSet optionAttrs;
    private final List<int[]> lists = new ArrayList<int[]>();
    String pageTitle;
    /** The file fields (op 6) written; presets: a file field's id -> the kept file it is to name. */
    int fileFields;
    final Map<Integer, String> presets = new HashMap<Integer, String>();

    HtmlTranscoder(PageWriter out, String baseUrl, int screenWidth, Images images, Map<Integer, String[]> buttons)
            throws IOException {
        this.out = out;
        this.base = new URL(baseUrl);
        this.right = Math.max(screenWidth, 60) - MARGIN;
        this.images = images;
        this.buttons = buttons;
    }

    void transcode(String html) throws IOException {
        new ParserDelegator().parse(new StringReader(html), this, true);
        endRun();
    }

    /** A plain-text page: its lines as they are. */
    void plain(String text) {
        pre++;
        handleText(text.toCharArray(), 0);
        endRun();
    }

    // ---------------------------------------------------------------- text and lines

    /** Width estimate of s in the current font (SansSerif 9/11/13 on the host). */
    int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (" .,:;'!|ijlI".indexOf(c) >= 0)
                w += 3;
            else if ("ftr()[]-\"".indexOf(c) >= 0)
                w += 4;
            else if ("mwMW@".indexOf(c) >= 0)
                w += 10;
            else if (c >= 'A' && c <= 'Z')
                w += 8;
            else
                w += c > 0x2E80 ? 12 : 7;
        }
        w = w * (size == 0 ? 9 : size == 2 ? 13 : 11) / 11;
        return bold > 0 ? w * 11 / 10 : w;
    }

    private int fontHeight() {
        return LINE[size];
    }

    /** Ends the current text run: op 1, or op 12 inside a link (shortF0 0 = the last op 33). */
    private void endRun() {
        if (run.length() == 0)
            return;
        PageWriter.Op op = new PageWriter.Op(link ? 12 : 1).at(runX, y, 0, 0).b(0, size).b(1, bold > 0 ? 1 : 0)
                .text(0, run.toString());
        if (link)
            op.s(0, 0);
        out.add(op);
        run.setLength(0);
        lineHeight = Math.max(lineHeight, fontHeight());
    }

    private void newLine() {
        endRun();
        y += lineHeight > 0 ? lineHeight : fontHeight();
        x = MARGIN;
        lineHeight = 0;
        space = false;
    }

    /** Starts a block on a line of its own. */
    private void block() {
        if (x > MARGIN || run.length() > 0)
            newLine();
    }

    private void word(String w) {
        int sp = space && x > MARGIN ? width(" ") : 0;
        int ww = width(w);
        if (x + sp + ww > right && x > MARGIN) {
            newLine();
            sp = 0;
        }
        if (ww > right - x && w.length() > 1) {
            int n = w.length() - 1;
            while (n > 1 && width(w.substring(0, n)) > right - x - sp)
                n--;
            word(w.substring(0, n));
            newLine();
            word(w.substring(n));
            return;
        }
        if (run.length() == 0)
            runX = x + sp;
        else if (sp > 0)
            run.append(' ');
        run.append(w);
        x += sp + ww;
        space = false;
    }

    @Override
    public void handleText(char[] data, int pos) {
        String text = new String(data);
        if (skip > 0)
            return;
        if (title != null) {
            title.append(text);
        } else if (textarea != null) {
            textarea.append(text);
        } else if (option != null) {
            option.append(text);
        } else if (pre > 0) {
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0)
                    newLine();
                if (lines[i].length() > 0) {
                    space = x > MARGIN;
                    word(lines[i].replace('\t', ' '));
                }
            }
        } else {
            if (Character.isWhitespace(data[0]))
                space = true;
            for (String w : text.trim().split("\\s+"))
                if (w.length() > 0) {
                    word(w);
                    space = true;
                }
            space = Character.isWhitespace(data[data.length - 1]) || space && text.trim().length() == 0;
        }
    }

    // ---------------------------------------------------------------- tags

    @Override
    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        start(t, a);
    }

    @Override
    public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        if (a.isDefined(HTML.Attribute.ENDTAG))
            end(t);
        else
            start(t, a);
    }

    @Override
    public void handleEndTag(HTML.Tag t, int pos) {
        end(t);
    }

    private void start(HTML.Tag t, MutableAttributeSet a) {
        if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) {
            skip++;
        } else if (t == HTML.Tag.TITLE) {
            title = new StringBuilder();
        } else if (t == HTML.Tag.META && "refresh".equalsIgnoreCase((String) a.getAttribute(HTML.Attribute.HTTPEQUIV))) {
            // <meta http-equiv="refresh" content="2;url=next.html">: the client's sleep_and_jump, "2|address"
            String content = String.valueOf(a.getAttribute(HTML.Attribute.CONTENT));
            Matcher m = Pattern.compile("\\s*(\\d+)\\s*(?:[;,]\\s*url\\s*=\\s*['\"]?([^'\"]*))?", Pattern.CASE_INSENSITIVE).matcher(content);
            if (m.lookingAt())
                out.addCommand("sleep_and_jump", m.group(1) + "|" + (m.group(2) == null ? base.toString() : resolve(m.group(2).trim())));
        } else if (t == HTML.Tag.BR) {
            newLine();
        } else if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4
                || t == HTML.Tag.H5 || t == HTML.Tag.H6) {
            block();
            endRun();
            size = t == HTML.Tag.H1 || t == HTML.Tag.H2 ? 2 : 1;
            bold++;
        } else if (t == HTML.Tag.B || t == HTML.Tag.STRONG || t == HTML.Tag.TH) {
            endRun();
            bold++;
            if (t == HTML.Tag.TH)
                space = true;
        } else if (t == HTML.Tag.SMALL || t == HTML.Tag.BIG) {
            endRun();
            size = t == HTML.Tag.SMALL ? 0 : 2;
        } else if (t == HTML.Tag.PRE) {
            block();
            pre++;
        } else if (t == HTML.Tag.UL || t == HTML.Tag.OL) {
            block();
            lists.add(new int[] { t == HTML.Tag.OL ? 1 : 0 });
        } else if (t == HTML.Tag.LI) {
            block();
            int[] list = lists.isEmpty() ? new int[1] : lists.get(lists.size() - 1);
            x = MARGIN + 6 * lists.size();
            word(list[0] > 0 ? list[0]++ + "." : "-");
            space = true;
        } else if (t == HTML.Tag.TD) {
            space = true;
        } else if (t == HTML.Tag.A) {
            anchor(a);
        } else if (t == HTML.Tag.IMG) {
            image(a);
        } else if (t == HTML.Tag.FORM) {
            form(a);
        } else if (t == HTML.Tag.INPUT) {
            input(a);
        } else if (t == HTML.Tag.TEXTAREA) {
            textarea = new StringBuilder();
            textareaAttrs = a.copyAttributes();
        } else if (t == HTML.Tag.SELECT) {
            options = new ArrayList<String[]>();
            selectAttrs = a.copyAttributes();
        } else if (t == HTML.Tag.OPTION) {
            endOption();
            option = new StringBuilder();
            optionAttrs = a.copyAttributes();
        } else if (isBlock(t)) {
            block();
        }
    }

    private void end(HTML.Tag t) {
        if (t == HTML.Tag.SCRIPT || t == HTML.Tag.STYLE) {
            skip = Math.max(0, skip - 1);
        } else if (t == HTML.Tag.TITLE && title != null) {
            pageTitle = title.toString().trim().replaceAll("\\s+", " ");
            title = null;
            if (pageTitle.length() > 0) {
                // the client draws the label where it is put: the page starts on the next line
                out.add(new PageWriter.Op(40).text(0, pageTitle).i(0, MARGIN << 20 | y));
                y += LINE[1];
            }
        } else if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3 || t == HTML.Tag.H4
                || t == HTML.Tag.H5 || t == HTML.Tag.H6) {
            block();
            size = 1;
            bold = Math.max(0, bold - 1);
        } else if (t == HTML.Tag.B || t == HTML.Tag.STRONG || t == HTML.Tag.TH) {
            endRun();
            bold = Math.max(0, bold - 1);
        } else if (t == HTML.Tag.SMALL || t == HTML.Tag.BIG) {
            endRun();
            size = 1;
        } else if (t == HTML.Tag.PRE) {
            block();
            pre = Math.max(0, pre - 1);
        } else if (t == HTML.Tag.UL || t == HTML.Tag.OL) {
            block();
            if (!lists.isEmpty())
                lists.remove(lists.size() - 1);
        } else if (t == HTML.Tag.A) {
            endRun();
            link = false;
        } else if (t == HTML.Tag.FORM) {
            block();
            form = 0;
        } else if (t == HTML.Tag.TEXTAREA && textarea != null) {
            String value = textarea.toString();
            textarea = null;
            int rows = number(textareaAttrs, HTML.Attribute.ROWS, 3);
            field(3, textareaAttrs, value, rows * LINE[1] + 6);
        } else if (t == HTML.Tag.OPTION) {
            endOption();
        } else if (t == HTML.Tag.SELECT && options != null) {
            endOption();
            select();
        } else if (isBlock(t)) {
            block();
        }
    }

    private static boolean isBlock(HTML.Tag t) {
        return t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.TR || t == HTML.Tag.TABLE || t == HTML.Tag.HR
                || t == HTML.Tag.BLOCKQUOTE || t == HTML.Tag.CENTER || t == HTML.Tag.DL || t == HTML.Tag.DT
                || t == HTML.Tag.DD || t == HTML.Tag.ADDRESS || t == HTML.Tag.BODY || t == HTML.Tag.CAPTION;
    }

    private static String attr(AttributeSet a, HTML.Attribute name) {
        Object v = a == null ? null : a.getAttribute(name);
        return v == null ? null : v.toString();
    }

    private static int number(AttributeSet a, HTML.Attribute name, int otherwise) {
        try {
            return Integer.parseInt(attr(a, name).trim().replace("px", ""));
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private String resolve(String href) {
        try {
            return new URL(base, href.trim()).toString();
        } catch (IOException e) {
            return href;
        }
    }

    /** Moves to a new line unless w more pixels fit on this one. */
    private void fit(int w) {
        endRun();
        int sp = space && x > MARGIN ? width(" ") : 0;
        if (x + sp + w > right && x > MARGIN)
            newLine();
        else
            x += sp;
        space = false;
    }

    private void place(int w, int h) {
        x += w;
        lineHeight = Math.max(lineHeight, h);
        space = true;
    }

    // ---------------------------------------------------------------- links and images

    private void anchor(MutableAttributeSet a) {
        String name = attr(a, HTML.Attribute.NAME);
        if (name == null)
            name = attr(a, HTML.Attribute.ID);
        if (name != null) {
            endRun();
            out.add(new PageWriter.Op(39).text(0, name));
        }
        String href = attr(a, HTML.Attribute.HREF);
        if (href == null)
            return;
        endRun();
        String target = href.startsWith("#") ? href : resolve(href);
        out.add(new PageWriter.Op(33).text(0, target).s(0, ++ids).s(1, -1));
        link = true;
    }

    private void image(MutableAttributeSet a) {
        String src = attr(a, HTML.Attribute.SRC);
        String alt = attr(a, HTML.Attribute.ALT);
        if (alt == null)
            alt = "";
        BufferedImage img = null;
        if (src != null) {
            byte[] data = images.fetch(resolve(src));
            try {
                img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                img = null;
            }
        }
        if (img == null) {
            if (alt.length() > 0)
                word("[" + alt + "]");
            return;
        }
        int w = number(a, HTML.Attribute.WIDTH, img.getWidth());
        placeImage(img, resolve(src), alt, w, number(a, HTML.Attribute.HEIGHT, w * img.getHeight() / Math.max(1, img.getWidth())),
                right - MARGIN);
    }

    /** A page of one image: zoom 999 fits it to the screen, 99 keeps its size, n is n times the fitted size. */
    void fullImage(byte[] data, String src, int zoom) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null)
            throw new IOException("not an image");
        int fitted = Math.min(img.getWidth(), right - MARGIN);
        int w = Math.min(2000, zoom == 99 ? img.getWidth() : zoom == 999 ? fitted : fitted * zoom);
        placeImage(img, src, "", w, w * img.getHeight() / img.getWidth(), 2000);
        endRun();
    }

    /** Op 2 for the image scaled to w x h (narrowed to maxWidth), its PNG sent as resource. */
    private void placeImage(BufferedImage img, String src, String alt, int w, int h, int maxWidth) {
        w = Math.max(1, w);
        h = Math.max(1, h);
        if (w > maxWidth) {
            h = Math.max(1, h * maxWidth / w);
            w = maxWidth;
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(scaled, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        fit(w);
        int id = ++ids;
        out.add(new PageWriter.Op(2).at(x, y, w, h).s(0, id).s(1, link ? 0 : -1).text(0, src).text(1, alt));
        out.addResource(String.valueOf(id), png.toByteArray());
        place(w + 2, h);
    }

    // ---------------------------------------------------------------- forms

    private void form(MutableAttributeSet a) {
        block();
        String action = attr(a, HTML.Attribute.ACTION);
        String method = attr(a, HTML.Attribute.METHOD);
        String enctype = attr(a, HTML.Attribute.ENCTYPE);
        boolean post = method != null && method.equalsIgnoreCase("post");
        form = ++ids;
        out.add(new PageWriter.Op(35).s(0, form).text(0, resolve(action == null ? "" : action))
                .b(0, post ? 1 : 0).b(1, "multipart/form-data".equalsIgnoreCase(enctype) ? 1 : 0)
                .text(1, post ? "post" : "get"));
    }

    private void input(MutableAttributeSet a) {
        String type = attr(a, HTML.Attribute.TYPE);
        type = type == null ? "text" : type.toLowerCase();
        String name = attr(a, HTML.Attribute.NAME);
        String value = attr(a, HTML.Attribute.VALUE);
        if (type.equals("hidden")) {
            out.add(new PageWriter.Op(36).text(0, name == null ? "" : name).text(1, value == null ? "" : value).s(0, form));
        } else if (type.equals("checkbox") || type.equals("radio")) {
            fit(14);
            out.add(new PageWriter.Op(4).at(x, y, 14, 14).b(0, type.equals("checkbox") ? 4 : 5)
                    .b(1, a.isDefined(HTML.Attribute.CHECKED) ? 1 : 0).text(0, name == null ? "" : name)
                    .text(1, value == null ? "on" : value).s(0, ++ids).s(1, form));
            place(16, 14);
        } else if (type.equals("submit") || type.equals("image") || type.equals("reset") || type.equals("button")) {
            String label = value != null ? value : type.equals("reset") ? "Reset" : type.equals("button") ? "" : "Submit";
            if (value == null && type.equals("image"))
                label = attr(a, HTML.Attribute.ALT) == null ? "Submit" : attr(a, HTML.Attribute.ALT);
            int w = width(label) + 12;
            fit(w);
            int id = ++ids;
            int kind = type.equals("reset") ? 2 : type.equals("button") ? 1 : 3;
            out.add(new PageWriter.Op(4).at(x, y, w, FIELD_HEIGHT).b(0, kind).text(0, name == null ? "" : name)
                    .text(1, label).s(0, id).s(1, form));
            if (kind == 3)
                buttons.put(id, new String[] { name, value == null ? label : value });
            place(w + 2, FIELD_HEIGHT);
        } else if (type.equals("file")) {
            // byteF0 0: the client offers choosing a file of the phone beside the server's list;
            // bytesF4 the types it takes; a file the server keeps goes in as a file:// value shown
            // by its label (bytesF3).
            int w = Math.min(right - MARGIN, 118);
            fit(w);
            int id = ++ids;
            PageWriter.Op op = new PageWriter.Op(6).at(x, y, w, FIELD_HEIGHT).b(0, 0).text(0, name == null ? "" : name)
                    .s(0, id).s(1, form);
            if (a.getAttribute("accept") != null)
                op.text(4, a.getAttribute("accept").toString());
            if (presets.containsKey(id))
                op.text(1, "file://" + presets.get(id)).text(3, presets.get(id));
            out.add(op);
            fileFields++;
            place(w + 2, FIELD_HEIGHT);
        } else {
            field(type.equals("password") ? 2 : 1, a, value == null ? "" : value, FIELD_HEIGHT);
        }
    }

    /** A text input (kind 1 text, 2 masked, 3 text area). */
    private void field(int kind, AttributeSet a, String value, int h) {
        String name = attr(a, HTML.Attribute.NAME);
        int chars = kind == 3 ? number(a, HTML.Attribute.COLS, 20) : number(a, HTML.Attribute.SIZE, 16);
        int w = Math.min(right - MARGIN, chars * 7 + 6);
        fit(w);
        out.add(new PageWriter.Op(5).at(x, y, w, h).b(0, kind).text(0, name == null ? "" : name).text(1, value)
                .s(0, ++ids).s(1, form).s(2, number(a, HTML.Attribute.MAXLENGTH, kind == 3 ? 2000 : 255)));
        place(w + 2, h);
    }

    private void endOption() {
        if (option == null || options == null)
            return;
        String label = option.toString().trim().replaceAll("\\s+", " ");
        String value = attr(optionAttrs, HTML.Attribute.VALUE);
        options.add(new String[] { label, value == null ? label : value,
                optionAttrs.isDefined(HTML.Attribute.SELECTED) ? "1" : "0" });
        option = null;
    }

    private void select() {
        int w = 0;
        for (String[] o : options)
            w = Math.max(w, width(o[0]));
        w = Math.min(right - MARGIN, w + 20);
        fit(w);
        String name = attr(selectAttrs, HTML.Attribute.NAME);
        out.add(new PageWriter.Op(7).at(x, y, w, FIELD_HEIGHT).s(0, ++ids)
                .b(0, selectAttrs.isDefined(HTML.Attribute.MULTIPLE) ? 1 : 0).text(0, name == null ? "" : name)
                .s(2, form));
        for (String[] o : options)
            out.add(new PageWriter.Op(37).b(0, "1".equals(o[2]) ? 1 : 0).text(0, o[0]).text(1, o[1]));
        options = null;
        place(w + 2, FIELD_HEIGHT);
    }
}
