// Loads images and opens raw streams from the jar's root folder.
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads resources by bare file name, such as "splash.png", from the root of the jar.
 */
public final class ResourceLoader {

    /**
     * Loads the PNG "/" + name. A read failure is printed and gives null.
     */
    public Image loadImage(String name) {
        try {
            // The leading slash resolves the name from the jar root, not from this class's
            // package.
            return Image.createImage("/" + name);
        } catch (IOException ex) {
            System.out.println("ERROR: can't load image " + name + ": " + ex);
            return null;
        }
    }

    /**
     * Opens the resource "/" + name, or returns null when it does not exist.
     */
    public InputStream openStream(String name) {
        // Unlike loadImage, a missing resource prints nothing, so callers must check for null.
        return getClass().getResourceAsStream("/" + name);
    }
}
