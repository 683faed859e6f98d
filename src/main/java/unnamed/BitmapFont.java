// A bitmap font read from an .ssf stream, with line, boxed, fitted and scrolling paragraph drawing.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font whose glyphs sit side by side in one image strip.
 * <p>
 * The .ssf format (multi-byte values big-endian, as DataInputStream reads them):
 * <pre>
 *   ubyte  height       glyph height in pixels, also the height of the strip
 *   ubyte  spacing      pixels left between two glyphs of a line
 *   ushort glyphCount
 *   glyphCount times:
 *     ushort charCode   the UTF-16 char the glyph draws
 *     ubyte  width      the glyph's width in pixels
 *   PNG                 every remaining byte: the strip image
 * </pre>
 * Glyph k occupies the strip from x = the sum of the widths of glyphs 0..k-1, with no gaps, over
 * the full height. The PNG is indexed colour (colour type 3) with palette entry 0 fully
 * transparent (tRNS) and entry 1 the glyph colour, so palettes can recolour it.
 * <p>
 * Each line of wrapped text is height + spacing pixels below the previous one, except in
 * drawParagraph, whose pitch is height + lineGap.
 */
public final class BitmapFont {

    /** Glyph height in pixels. */
    public int height;
    /** Pixels between two glyphs; also the gap between lines in drawBoxed and drawFitted. */
    public int spacing;

    /** The strip images: 0 plain, then one per palette. */
    private Image[] images;
    /** The strip the current style draws from. */
    private Image image;
    /**
     * Parallel glyph tables indexed by glyph; offsets[k] is the strip x of glyph k. Widths 3, 5
     * and 4 give offsets 0, 3 and 8.
     */
    private char[] codes;
    private int[] widths;
    private int[] offsets;
    /** Glyph index for each char below 256, or -1. */
    private int[] latinIndex;

    /** Line start and end (exclusive) pairs filled by wrap. */
    private int[] lineBounds = new int[32];
    /**
     * Number of start/end pairs in lineBounds that belong to the last wrap; pairs beyond it are
     * stale.
     */
    private int lineCount;

    /**
     * Reads a font from an .ssf stream and closes it. palettes may be null; palettes[k] is the
     * palette for style k + 1, each int holding a palette index in its top byte and an RGB colour
     * below (see Trig.applyPalette). Read errors are printed and leave a font that draws nothing.
     */
    public BitmapFont(InputStream in, int[][] palettes) {
        // Empty tables and a one-slot image array come first, so a read error leaves a font that
        // measures and draws nothing instead of null fields.
        codes = new char[0];
        widths = new int[0];
        offsets = new int[0];
        latinIndex = new int[256];
        for (int i = 0; i < 256; i++) {
            latinIndex[i] = -1;
        }
        images = new Image[1];
        try {
            DataInputStream data = new DataInputStream(in);
            height = data.readUnsignedByte();
            spacing = data.readUnsignedByte();
            int count = data.readUnsignedShort();
            char[] readCodes = new char[count];
            int[] readWidths = new int[count];
            int[] readOffsets = new int[count];
            int x = 0;
            for (int i = 0; i < count; i++) {
                readCodes[i] = (char) data.readUnsignedShort();
                readWidths[i] = data.readUnsignedByte();
                readOffsets[i] = x;
                x += readWidths[i];
            }
            // The tables are published only after every entry has been read, so a short stream
            // leaves them empty rather than partly filled.
            codes = readCodes;
            widths = readWidths;
            offsets = readOffsets;
            // Later duplicates never replace the first glyph for a char.
            for (int i = count - 1; i >= 0; i--) {
                if (codes[i] < 256) {
                    latinIndex[codes[i]] = i;
                }
            }

            // The PNG length is not stored, so the rest of the stream is gathered up to its end.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int read;
            while ((read = data.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] png = buffer.toByteArray();
            data.close();

            // A null palettes array gives only the plain style.
            int styles = palettes == null ? 0 : palettes.length;
            images = new Image[1 + styles];
            images[0] = Image.createImage(png, 0, png.length);
            for (int k = 0; k < styles; k++) {
                if (palettes[k] == null) {
                    // A missing palette shares the plain image instead of decoding it again.
                    images[k + 1] = images[0];
                    continue;
                }
                // Each style recolours its own copy; png stays untouched for the plain image and
                // for the styles after this one.
                byte[] copy = new byte[png.length];
                System.arraycopy(png, 0, copy, 0, png.length);
                Trig.applyPalette(copy, palettes[k]);
                images[k + 1] = Image.createImage(copy, 0, copy.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When decoding failed, images[0] and so image stay null; drawLine then draws no glyph but
        // still advances.
        image = images[0];
    }

    /**
     * Selects the image later drawing uses: 0 plain, 1 and 2 the recoloured ones. Styles without
     * a palette fall back to plain.
     */
    public void setStyle(int style) {
        // Style 0, negative or out-of-range styles and unfilled slots all draw plain.
        if (style > 0 && style < images.length && images[style] != null) {
            image = images[style];
        } else {
            image = images[0];
        }
    }

    /** Returns the glyph index for c, trying its upper case, or -1. */
    private int glyphIndex(char c) {
        // The upper-case fallback lets a capitals-only font draw lower-case text.
        int index = lookup(c);
        if (index < 0) {
            char upper = Character.toUpperCase(c);
            if (upper != c) {
                index = lookup(upper);
            }
        }
        return index;
    }

    private int lookup(char c) {
        // Below 256 the table answers in one step. Other chars are scanned, and the first glyph
        // with the code wins, as in latinIndex.
        if (c < 256) {
            return latinIndex[c];
        }
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the width of c in pixels. A char without a glyph, even in upper case, is as wide as
     * a space.
     */
    public int charWidth(char c) {
        int index = glyphIndex(c);
        if (index >= 0) {
            return widths[index];
        }
        // Fallback width: the space glyph's width, else a third of the height (height 12 gives 4).
        index = lookup(' ');
        if (index >= 0) {
            return widths[index];
        }
        return height / 3;
    }

    /** Returns the width of the whole text on one line: glyph widths plus spacing between glyphs. */
    public int textWidth(char[] text) {
        return textWidth(text, 0, text.length);
    }

    private int textWidth(char[] text, int start, int end) {
        // Spacing falls only between glyphs: widths 3 and 5 with spacing 1 measure 9. An empty
        // range measures 0.
        if (end <= start) {
            return 0;
        }
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(text[i]);
        }
        return width + (end - start - 1) * spacing;
    }

    /**
     * Draws text as one line at (x, y) placed by anchor, using the MIDP Graphics bits: LEFT,
     * HCENTER or RIGHT (none means LEFT) and TOP, VCENTER, BOTTOM or BASELINE (BASELINE counts as
     * BOTTOM, none means TOP). The clip is left set to the last glyph drawn.
     */
    public void draw(Graphics g, char[] text, int x, int y, int anchor) {
        drawLine(g, text, 0, text.length, x, y, anchor);
    }

    private void drawLine(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
        // HCENTER wins over RIGHT, and VCENTER over BOTTOM, when both bits are set.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        for (int i = start; i < end; i++) {
            int index = glyphIndex(text[i]);
            int width;
            if (index >= 0) {
                width = widths[index];
                // A zero-width glyph draws nothing but still advances by the spacing.
                if (width > 0 && image != null) {
                    // Clip to the glyph's cell and draw the strip shifted so the glyph lands in it.
                    g.setClip(x, y, width, height);
                    g.drawImage(image, x - offsets[index], y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // A char without a glyph leaves a blank as wide as charWidth reports, so drawing
                // and measuring stay in step.
                width = charWidth(' ');
            }
            x += width + spacing;
        }
    }

    /**
     * Word-wraps text into lines no wider than maxWidth and stores them in lineBounds and
     * lineCount. Lines break at spaces, which are dropped at the break; '\n' (or '\r', or "\r\n")
     * always breaks; a word wider than maxWidth is split between chars.
     */
    private void wrap(char[] text, int maxWidth) {
        lineCount = 0;
        int n = text.length;
        int i = 0;
        while (i < n) {
            int start = i;
            int lastSpace = -1;
            int width = 0;
            int j = start;
            boolean hardBreak = false;
            while (j < n) {
                char c = text[j];
                if (c == '\n' || c == '\r') {
                    hardBreak = true;
                    break;
                }
                // The first char of a line has no spacing before it.
                int next = j == start ? charWidth(c) : width + spacing + charWidth(c);
                // j > start keeps at least one char on every line, so a char wider than maxWidth
                // still makes progress.
                if (next > maxWidth && j > start) {
                    // A space that overflows ends the line at itself; any other char backs up to
                    // the last space. A space at the line's start is not a break point, since
                    // breaking there would give an empty line.
                    if (c != ' ' && lastSpace > start) {
                        j = lastSpace;
                    }
                    break;
                }
                if (c == ' ') {
                    lastSpace = j;
                }
                width = next;
                j++;
            }
            int end = j;
            // Spaces before the break are not part of the line.
            while (end > start && text[end - 1] == ' ') {
                end--;
            }
            addLine(start, end);
            i = j;
            if (hardBreak) {
                // text[i] is in range here because a hard break stops with j < n. "\r\n" counts as
                // one break, and a break at the very end adds no empty line.
                if (text[i] == '\r' && i + 1 < n && text[i + 1] == '\n') {
                    i++;
                }
                i++;
            } else {
                // Spaces at a soft break are also dropped from the start of the next line.
                while (i < n && text[i] == ' ') {
                    i++;
                }
            }
        }
    }

    private void addLine(int start, int end) {
        // Capacity doubles; the first 32 ints hold 16 lines before any growth.
        if (lineCount * 2 + 2 > lineBounds.length) {
            int[] grown = new int[lineBounds.length * 2];
            System.arraycopy(lineBounds, 0, grown, 0, lineBounds.length);
            lineBounds = grown;
        }
        lineBounds[lineCount * 2] = start;
        lineBounds[lineCount * 2 + 1] = end;
        lineCount++;
    }

    /** Draws wrapped line `line` with its top at y, placed horizontally in x..x+w by anchor. */
    private void drawWrappedLine(Graphics g, char[] text, int line, int x, int y, int w, int anchor) {
        int horizontal;
        int lineX;
        if ((anchor & Graphics.HCENTER) != 0) {
            horizontal = Graphics.HCENTER;
            lineX = x + w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            horizontal = Graphics.RIGHT;
            lineX = x + w;
        } else {
            horizontal = Graphics.LEFT;
            lineX = x;
        }
        // The vertical anchor bits are dropped because callers pass the line's top.
        drawLine(g, text, lineBounds[line * 2], lineBounds[line * 2 + 1], lineX, y, horizontal | Graphics.TOP);
    }

    /**
     * Word-wraps text into width w and places the whole block inside the box (x, y, w, h) by
     * anchor: LEFT/HCENTER/RIGHT across the box, TOP/VCENTER/BOTTOM (BASELINE as BOTTOM) down it.
     * Lines are height + spacing apart; a block taller than the box overflows it.
     */
    public void drawBoxed(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        wrap(text, w);
        if (lineCount == 0) {
            return;
        }
        int pitch = height + spacing;
        // Example: 3 lines, height 10, spacing 2 give pitch 12 and a block of 34, with no gap
        // after the last line.
        int blockHeight = lineCount * pitch - spacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // A block taller than h gets a negative offset and starts above y.
            top = y + (h - blockHeight) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y + h - blockHeight;
        }
        for (int line = 0; line < lineCount; line++) {
            drawWrappedLine(g, text, line, x, top + line * pitch, w, anchor);
        }
    }

    /**
     * Word-wraps text into width w and draws at most maxLines lines starting at line firstLine.
     * The horizontal anchor places each line in x..x+w; the vertical anchor places the drawn block
     * relative to y: TOP puts its top at y, VCENTER centres it on y, BOTTOM (or BASELINE) puts its
     * bottom at y. h is not used for placement and nothing is clipped to it.
     */
    public void drawFitted(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int firstLine,
            int maxLines) {
        wrap(text, w);
        // Only a negative firstLine is clamped. A firstLine past the last line, or maxLines of
        // zero or less, draws nothing.
        if (firstLine < 0) {
            firstLine = 0;
        }
        int last = Math.min(lineCount, firstLine + maxLines);
        int shown = last - firstLine;
        if (shown <= 0) {
            return;
        }
        int pitch = height + spacing;
        int blockHeight = shown * pitch - spacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - blockHeight;
        }
        for (int line = firstLine; line < last; line++) {
            drawWrappedLine(g, text, line, x, top + (line - firstLine) * pitch, w, anchor);
        }
    }

    /**
     * Draws a scrollable paragraph in the area (x, y, w, h). text is word-wrapped into w ('\n'
     * breaks lines); lines are height + lineGap apart and h holds h / pitch of them (at least
     * one). scroll, the first line shown, is clamped to 0..max(0, lines - visibleLines); the
     * visible lines are drawn from the top at y, placed in x..x+w by the horizontal bits of
     * anchor. Small triangles in colour just right of x + w mark text above and below. Returns
     * the clamped scroll, for the caller to keep and change on key presses.
     */
    public int drawParagraph(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int scroll,
            int lineGap, int colour) {
        wrap(text, w);
        int pitch = height + lineGap;
        // A negative lineGap can make the pitch zero or less; 1 keeps h / pitch defined.
        if (pitch <= 0) {
            pitch = 1;
        }
        int visible = Math.max(1, h / pitch);
        int maxScroll = Math.max(0, lineCount - visible);
        // The upper bound is applied first, so when all lines fit, maxScroll is 0 and scroll ends
        // at 0. Example: h 50 and pitch 12 show 4 lines, and 10 lines allow scroll 0 to 6.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        int last = Math.min(lineCount, scroll + visible);
        for (int line = scroll; line < last; line++) {
            drawWrappedLine(g, text, line, x, y + (line - scroll) * pitch, w, anchor);
        }
        boolean above = scroll > 0;
        boolean below = last < lineCount;
        if (above || below) {
            int centreX = x + w + 5;
            // The clip covers an 11-pixel strip right of the area and is left set after the call.
            // The triangles span x+w+1 to x+w+9.
            g.setClip(x + w, y - 1, 11, h + 2);
            g.setColor(colour);
            if (above) {
                g.fillTriangle(centreX, y, centreX - 4, y + 5, centreX + 4, y + 5);
            }
            if (below) {
                int bottom = y + h - 1;
                g.fillTriangle(centreX, bottom, centreX - 4, bottom - 5, centreX + 4, bottom - 5);
            }
        }
        return scroll;
    }
}
