package unnamed;

import javax.microedition.lcdui.Image;

/** Image helpers. */
public final class ImageUtil {
    private ImageUtil() {
    }

    /** A copy of the image with every pixel's alpha set to alpha (0 clear .. 255 opaque). */
    public static Image withAlpha(int alpha, Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Keeps each pixel's low 24 RGB bits and puts alpha in the top byte, so 0x80 over
        // 0xFF112233 gives 0x80112233. Only alpha's low 8 bits survive the shift.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = pixels[i] & 0xFFFFFF | alpha << 24;
        return Image.createRGBImage(pixels, width, height, true);
    }
}
