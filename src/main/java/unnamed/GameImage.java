package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Thin wrapper so image loading and sizes go through one type.
 */
public final class GameImage {
    public Image image;

    public static final GameImage load(String path) throws IOException {
        // Throws IOException when the resource is missing or not decodable.
        // The class serves the resource even before the host has set its current MIDlet.
        InputStream in = GameImage.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path + " could not be found");
        }
        return new GameImage(Image.createImage(in));
    }

    public GameImage(Image image) {
        this.image = image;
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final int getWidth() {
        return this.image.getWidth();
    }
}
