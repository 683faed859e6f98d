/*
 * Draws a debug overlay as two black bars. The top bar shows heap use and frame rate, and the
 * bottom bar shows the last key code and the screen size. All counters are static and carry over
 * between calls, so drawStats is meant to run once per painted frame, and the frame rate it shows
 * is averaged over ten calls.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay {

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lineHeight = font.getHeight();
    private static long totalMemory = 0;
    private static long freeMemory = 0;
    private static long peakUsed = 0;
    private static long lastUsed = 0;
    private static long fpsAccumulator = 0;
    private static long fps = 0;
    private static long fpsFraction = 0;
    /**
     * Starts at zero, so the first call's interval is the whole clock value and adds almost
     * nothing to the average.
     */
    private static long lastFrameTime = 0;
    private static long frameTime = System.currentTimeMillis();
    private static long framesCounted = 0;
    private static StringBuffer textBuffer = new StringBuffer();

    public static void drawStats(Graphics g, int w, int h) {

        totalMemory = Runtime.getRuntime().totalMemory();
        freeMemory = Runtime.getRuntime().freeMemory();
        // The peak only changes at a sample where use has fallen since the previous sample, and
        // then takes that lower value if it beats the old peak.
        if ((totalMemory - freeMemory < lastUsed)
                && (totalMemory - freeMemory > peakUsed)) {
            peakUsed = totalMemory - freeMemory;
        }
        lastUsed = totalMemory - freeMemory;

        frameTime = System.currentTimeMillis();

        if (frameTime - lastFrameTime > 0) {
            // This gives frames per second times ten, so a 40 ms gap adds 250, read as 25.0. The
            // guard skips gaps of zero milliseconds, which would divide by zero.
            fpsAccumulator += 10000 / (frameTime - lastFrameTime);
        }

        lastFrameTime = frameTime;
        framesCounted++;

        g.setFont(font);

        // ...draw performance meters
        g.setColor(0x000000);
        // Both bars are a fixed 360 pixels wide and one font line high, whatever w and h are, and
        // the clip keeps drawing inside the bar.
        g.setClip(0, 0, 360, lineHeight);
        g.fillRect(0, 0, 360, lineHeight);
        g.setColor(0xFFFFFF);

        textBuffer.setLength(0);
        // Shifting right by 10 divides bytes by 1024, giving whole kilobytes.
        textBuffer.append(peakUsed >> 10);
        textBuffer.append('/');
        textBuffer.append((totalMemory - freeMemory) >> 10);
        textBuffer.append('/');
        textBuffer.append(totalMemory >> 10);
        textBuffer.append("KB.");
        g.drawString(textBuffer.toString(), 0, 0, Graphics.TOP
                | Graphics.LEFT);

        // Ten samples summing to 2500 average to 250, shown as 25.0fps until the next ten calls.
        if (framesCounted == 10) {
            fpsAccumulator = (fpsAccumulator / framesCounted);
            fps = fpsAccumulator / 10;
            fpsFraction = fpsAccumulator % 10;
            fpsAccumulator = 0;
            framesCounted = 0;
        }

        textBuffer.setLength(0);
        textBuffer.append(fps);
        textBuffer.append('.');
        textBuffer.append(fpsFraction);
        textBuffer.append("fps");
        g.drawString(textBuffer.toString(), 360, 0, Graphics.TOP
                | Graphics.RIGHT);

        // ...draw the key code and the screen size
        g.setColor(0x000000);
        g.setClip(0, 360 - lineHeight, 360, lineHeight);
        g.fillRect(0, 360 - lineHeight, 360, lineHeight);
        g.setColor(0xFFFFFF);

        if (Game.keyCode != 0) {
            textBuffer.setLength(0);
            textBuffer.append("keyCode: ");
            textBuffer.append(Game.keyCode);
            g.drawString(textBuffer.toString(), 0, 360, Graphics.BOTTOM
                    | Graphics.LEFT);
        }

        textBuffer.setLength(0);
        textBuffer.append(w);
        textBuffer.append('x');
        textBuffer.append(h);
        textBuffer.append("px");
        g.drawString(textBuffer.toString(), 360, 360, Graphics.BOTTOM
                | Graphics.RIGHT);

        textBuffer.setLength(0);
        textBuffer.append("[");
        textBuffer.append("] ");
        textBuffer.append("r/f=");
        g.drawString(textBuffer.toString(), 180, 360, Graphics.BOTTOM
                | Graphics.HCENTER);
    }
}
