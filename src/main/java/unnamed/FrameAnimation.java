package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation data read from a stream: image parts (rectangles in one image), shapes built from
 * parts, and timelines of timed shapes.
 */
public final class FrameAnimation {

    private Image image;
    /** An array containing the bounds (x, y, w, h) of each part of the image. */
    private short[] partBounds;
    /** An array containing, for each shape, its parts as (part id, x offset, y offset). */
    private short[][] shapes;
    /** An array containing, for each timeline, the total duration followed by (shape id, duration) pairs. */
    private short[][] timelines;
    /** An array containing the frames width. */
    private short[] widths;
    /** An array containing the frames height. */
    private short[] heights;
    /** Holds the number of different graphics recolors. */
    private int variantCount;
    /** Holds the number of image parts. */
    private int partCount;
    /** Holds the number of shapes. */
    private int shapeCount;
    /** Holds the number of timelines. */
    private int timelineCount;
    /**
     * These are scratch bounds overwritten by each computeWidth and computeHeight call and hold
     * the last shape measured.
     */
    public int minX;
    public int minY;
    public int maxX;
   	public int maxY;

    /**
     * Type 0 keeps the image's own colours; any other type selects palette variant type. Read
     * errors are printed and leave the object partly filled.
     */
    public FrameAnimation(DataInputStream is, int type) {
        try {
            readShapesAndTimelines(is);
            int[] newPalette = this.readPalettes(is, type);
            this.readImage(is, type == 0 ? null : newPalette);
            computeSizes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public FrameAnimation(DataInputStream is) {
        try {
            readShapesAndTimelines(is);
            this.readImage(is, null);
            computeSizes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void readShapesAndTimelines(DataInputStream is) throws Exception {
        int i, j;

        // parts
        partCount = is.readUnsignedByte();
        // Four shorts per part: x, y, width, height. Width and height are single unsigned bytes,
        // so at most 255.
        partBounds = new short[partCount << 2];
        for (i = 0; i < partCount; i++) {
            partBounds[(i << 2) + 0] = is.readShort(); // x
            partBounds[(i << 2) + 1] = is.readShort(); // y
            partBounds[(i << 2) + 2] = (short) is.readUnsignedByte(); // w
            partBounds[(i << 2) + 3] = (short) is.readUnsignedByte(); // h
        }

        // shapes
        shapeCount = is.readUnsignedByte();
        shapes = new short[shapeCount][];
        for (i = 0; i < shapeCount; i++) {
            int partsInShape = is.readUnsignedByte();
            shapes[i] = new short[partsInShape * 3];
            for (j = 0; j < partsInShape; j++) {
                shapes[i][j * 3 + 0] = (short) is.readUnsignedByte();
                shapes[i][j * 3 + 1] = is.readShort();
                shapes[i][j * 3 + 2] = is.readShort();
            }
        }

        //timelines
        timelineCount = is.readUnsignedByte();
        timelines = new short[timelineCount][];
        for (i = 0; i < timelineCount; i++) {
            int entryCount = is.readUnsignedByte();
            short id, duration, sumDuration = 0;
            timelines[i] = new short[1 + entryCount * 2];
            for (j = 0; j < entryCount; j++) {
                id = (short) is.readUnsignedByte();
                duration = is.readShort();
                timelines[i][1 + j * 2 + 0] = id;
                timelines[i][1 + j * 2 + 1] = duration;
                // The sum is a short, so durations adding past 32767 wrap to a negative total.
                sumDuration += duration;
            }
            // Slot 0 holds the total duration, used by shapeAtTime for looping; pairs start at
            // index 1.
            timelines[i][0] = sumDuration;
        }
    }

    private void readImage(DataInputStream is, int[] newPalette) throws Exception {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] chunk = new byte[128];
        int count;
        // The image takes every remaining byte of the stream, so it must be the last section; the
        // stream is closed afterwards.
        while ((count = is.read(chunk)) != -1) {
            bao.write(chunk, 0, count);
        }
        byte png[] = bao.toByteArray();
        if (newPalette != null) {
            Trig.applyPalette(png, newPalette);
        }
        image = Image.createImage(png, 0, png.length);
        bao.close();
        is.close();
    }

    private int[] readPalettes(DataInputStream is, int variant) throws Exception {
        // Every variant is read to move the stream past all palettes, but only this variant is
        // kept; a variant outside the range leaves all entries zero.
        variantCount = is.readUnsignedByte();
        int colorCount = is.readInt();
        int[] newPalette = new int[colorCount];

        for (int vi = 0; vi < variantCount; vi++) {
            for (int ci = 0; ci < colorCount; ci++) {
                if (vi == variant) {
                    // Each colour carries its index in the top byte with 24-bit RGB below it.
                    newPalette[ci] = (ci << 24) | (is.readInt() & 0x00FFFFFF);
                } else {
                    is.readInt();
                }
            }
        }

        return newPalette;
    }

    private void computeSizes() {
        widths = new short[shapeCount];
        heights = new short[shapeCount];

        for (int si = 0; si < shapeCount; si++) {
            widths[si] = (short) computeWidth(si, 0);
            heights[si] = (short) computeHeight(si);
        }
    }

    /**
     * Draws the current frame to a given graphics device in a given position.
     *
     * @param g The graphics device to draw the frame to.
     */
    public final boolean drawAtTime(Graphics g, int animationId, long time, int x, int y, boolean loop) {
        int shapeId = -1;

        try {
            // Negative times play like positive ones; any failure only prints the time and leaves
            // shapeId at -1.
            shapeId = shapeAtTime(animationId, Math.abs(time), loop);
            drawShape(g, shapeId, x, y);
        } catch (Exception ex) {
            System.out.println("Time = " + time);
        }

        if (shapeId >= sequenceLength(animationId)) {
            return true;
        }

        return false;
    }

    /**
     * Draws a single shape to the specified Graphics, at the given screen coordinates.
     *
     * @param g The device to draw the shape to.
     * @param shapeIndex The index of the shape to draw.
     * @param x The x coordinate to draw the shape to.
     * @param y The y coordinate to draw the shape to.
     */
    public final void drawShape(Graphics g, int shapeIndex, int x, int y) {
        int j;
        short[] shape = shapes[shapeIndex];
        for (j = 0; j < shape.length / 3; j++) {
            drawPart(g, shape[j * 3 + 0], x + shape[j * 3 + 1], y + shape[j * 3 + 2]);
        }
    }

    /**
     * Draws a single part of a shape that the main image holds, .i.e. only a smaller part only of the total image.
     *
     * @param g The device to draw the shape to.
     * @param partId The index of the part to draw.
     * @param x The x coordinate to draw the shape to.
     * @param y The y coordinate to draw the shape to.
     */
    private void drawPart(Graphics g, int partId, int x, int y) {
        short sx = partBounds[(partId << 2) + 0];
        short sy = partBounds[(partId << 2) + 1];
        // Masking restores the unsigned byte size.
        short w = (short) (partBounds[(partId << 2) + 2] & 0x000000FF);
        short h = (short) (partBounds[(partId << 2) + 3] & 0x000000FF);

        // Clipping to the part's box and offsetting the whole image by the part's source position
        // draws only that rectangle.
        g.setClip(x, y, w, h);
        g.drawImage(image, (x - sx), (y - sy), Graphics.TOP | Graphics.LEFT);
    }

    private int sequenceLength(int animationId) {
        return (timelines[animationId].length - 1) >> 1;
    }

    /**
     * Finds the index of the frame to be used at a given time.
     *
     * @param time The time to query the current frame at.
     * @return The index of the shape to use
     */
    private int shapeAtTime(int animationId, long time, boolean loop) {
        long sum = 0;
        int i = 0, len = (timelines[animationId].length - 1) >> 1;

        if (loop) {
            // A timeline with zero total duration throws ArithmeticException here when looping.
            time %= timelines[animationId][0]; // wrap around the total duration of the animation
        }
        // Stops after the first entry whose end passes time; past the end without looping, the
        // last entry's shape is kept.
        while (sum <= time && i < len) {
            sum += timelines[animationId][1 + (i << 1) + 1];
            i++;
        }
        return timelines[animationId][1 + ((i - 1) << 1)];
    }

    public final int getWidth(int shapeId) {
        return widths[shapeId];
    }

    /** Calculates the current frame's width. */
    private int computeWidth(int shapeId, int axis) {
        // Axis 2 measures the horizontally mirrored shape, where each part spans from -ox - width
        // to -ox.
        short[] shape = shapes[shapeId];
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        for (int i = 0; i < shape.length / 3; i++) {
            short partId = shape[i * 3 + 0];
            short ox = shape[i * 3 + 1];
            int partWidth = (partBounds[(partId << 2) + 2] & 0x000000FF);
            if (axis == 2) {
                minX = Math.min(minX, (-ox) - partWidth);
                maxX = Math.max(maxX, (-ox));
            } else {
                minX = Math.min(minX, ox);
                maxX = Math.max(maxX, ox + partWidth);
            }
        }
        // A shape with no parts leaves MIN and MAX in place, and the subtraction overflows.
        return Math.abs(maxX - minX);
    }

    /**
     * Returns the current frame's height. A frame's size is just the total size of its graphical shapes
     */
    public final int getHeight(int shapeId) {
        return heights[shapeId];
    }

    /** Calculates the current frame's height. */
    private int computeHeight(int shapeId) {
        short[] shape = shapes[shapeId];
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        int i;
        for (i = 0; i < shape.length / 3; i++) {
            short partId = shape[i * 3 + 0];
            short oy = shape[i * 3 + 2];
            int partHeight = (partBounds[(partId << 2) + 3] & 0x000000FF);
            minY = Math.min(minY, oy);
            maxY = Math.max(maxY, oy + partHeight);
        }
        return Math.abs(maxY - minY);
    }

    /**
     * Returns the current animation's maximum width. This is the width of the widest shape that the animation goes
     * through.
     *
     * @return The maximum width the animation will need
     */
    public final int maxWidth(int animationId) {
        int maxWidth = Integer.MIN_VALUE;
        // Odd indices hold shape ids; even indices after 0 are durations.
        for (int i = 1; i < timelines[animationId].length; i += 2) {
            maxWidth = Math.max(maxWidth, getWidth(timelines[animationId][i]));
        }
        return maxWidth;
    }

    /**
     * Returns the current animation's maximum height. This is the height of the highest shape that the animation goes
     * through.
     *
     * @return The maximum height the animation will need
     */
    public final int maxHeight(int animationId) {
        int maxHeight = Integer.MIN_VALUE;
        for (int i = 1; i < timelines[animationId].length; i += 2) {
            maxHeight = Math.max(maxHeight, getHeight(timelines[animationId][i]));
        }
        return maxHeight;
    }
    
    /** Returns the y offset of the first part of the given shape. */
    public final int getOriginY(int shapeId) {
        // Reads the first part's y offset, so the shape must have at least one part.
        return shapes[shapeId][2];
    }
}
