package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UrlUtilTest {
    @Test
    public void linksResolveAgainstTheBase() {
        String base = "http://Host.example:8080/a/b/page.wml?x=1#top";
        assertEquals("http://host.example:8080/a/b/c.wml", UrlUtil.resolve(base, "c.wml"));
        assertEquals("http://host.example:8080/a/c?y=2", UrlUtil.resolve(base, "../c?y=2"));
        assertEquals("http://host.example:8080/d", UrlUtil.resolve(base, "/./d"));
        assertEquals("http://host.example:8080/a/b/page.wml?z", UrlUtil.resolve(base, "?z"));
        assertEquals("http://host.example:8080/a/b/page.wml?x=1#end", UrlUtil.resolve(base, "#end"));
        assertEquals("http://other.example/", UrlUtil.resolve(base, "//other.example/"));
        assertEquals("mailto:a@b.example", UrlUtil.resolve(base, "mailto:a@b.example"));
        assertNull(UrlUtil.resolve(base, null));
    }

    @Test
    public void urlsAreNormalisedAndSplitForTheConnection() {
        assertEquals("http://host.example/a%20b?q=%C3%A9", new UrlUtil("Host.example/a b?q=\u00e9#f", true).normalized());
        assertEquals("https://host.example/", new UrlUtil("HTTPS://HOST.example").normalized());
        assertArrayEquals(new String[] { "host.example:81", "/p?q" }, UrlUtil.splitUrl("http://host.example:81/p?q#f"));
        assertEquals(".example.com.cn", HashUtil.key("http://wap.example.com.cn:80/x"));
        assertEquals("a b&c", UrlUtil.unescape("a b&amp;c"));
    }
}
