// A one-line notice shown near the bottom of the main menu.
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A message drawn under the main menu while it is set.
 */
public final class Notice {

    /** The text to show, or null for none. */
    public static String message;

    private Notice() {
    }

    /**
     * Draws message centred at y 330 in Track.smallFont; does nothing when message or the font is
     * null.
     */
    static void draw(Graphics g) {
        // Nothing is drawn until both the message and Track.smallFont are set.
        if (message == null || Track.smallFont == null) {
            return;
        }
        // Both anchors are centred, so the middle of the text sits on x 180, y 330.
        Track.smallFont.draw(g, message.toCharArray(), 180, 330, Graphics.HCENTER | Graphics.VCENTER);
    }
}
