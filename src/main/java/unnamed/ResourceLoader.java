/*
 * Lazily created singleton that reads classpath resources. loadImage adds a leading slash and
 * returns null, after printing the error, when the image cannot be loaded. readBytes tries the
 * path as given and then with a leading slash, and returns the first attempt that reads, or null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
    private static ResourceLoader instance;

    public static final ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }

        return instance;
    }

    public final GameImage loadImage(String path) {
        GameImage img = null;

        try {
            img = GameImage.load("/" + path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return img;
    }

    public final byte[] readBytes(String path) {
        // Example: "a.txt" is tried as "a.txt", then as "/a.txt". Class.getResourceAsStream
        // resolves a name without a leading slash against this class's package.
        String[] variants = new String[]{path, '/' + path};

        for (int i = 0; i < variants.length; ++i) {
            byte[] data;
            if ((data = this.readResource(variants[i])) != null) {
                return data;
            }
        }

        return null;
    }

    /**
     * A missing resource gives a null stream, and the read throws into the catch, so null is
     * returned.
     */
    private byte[] readResource(String resourcePath) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
            DataInputStream in = new DataInputStream(inputStream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 100-byte blocks until end of stream. The first read is checked on its own,
            // so an empty resource gives an empty array.
            byte[] buffer = new byte[100];
            int bytesRead = 0;
            if ((bytesRead = in.read(buffer)) != -1) {
                while (true) {
                    out.write(buffer, 0, bytesRead);
                    if ((bytesRead = in.read(buffer)) == -1) {
                        break;
                    }
                }
            }

            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
