package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Decoded page images by key (the hash ImageLoader.imageKey gives), and the local pages
 * ParamManager looks up by name. They belong to the page that is decoding: when another page, or
 * none, asks for memory, they are dropped.
 */
public final class ImageCache {
    private static Hashtable images;
    private static Object page;

    public static synchronized void ensureInit() {
        if (images == null) {
            images = new Hashtable();
        }
    }

    public static synchronized Object get(Object key) {
        // Null before the table exists, and for a null key.
        return images == null || key == null ? null : images.get(key);
    }

    public static synchronized void put(Object key, Object value) {
        ensureInit();
        // Null keys and values are ignored, since Hashtable would throw on them.
        if (key != null && value != null) {
            images.put(key, value);
        }
    }

    /**
     * Level 1 keeps the images while the same page goes on decoding (keep) and drops them for any
     * other page or none; level 2 drops them in any case and collects the garbage.
     */
    public static synchronized void releaseMemory(int level, Object keep) {
        // A null keep always drops the images, and so does a page other than the one remembered.
        if (images != null && (level > 1 || keep == null || keep != page)) {
            images.clear();
        }
        // Remembered even at level 2, so the next level 1 call from the same page keeps what it
        // decodes.
        page = keep;
        if (level > 1) {
            System.gc();
        }
    }
}
