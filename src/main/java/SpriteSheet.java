/*
 * Draws one frame of a sheet image by clipping to that frame's cell and drawing the whole image
 * shifted so the cell lands at the target point. The setters choose one of three layouts: a
 * uniform grid, fixed-width cells stacked vertically with heights from cellSizes (setTiles), or
 * fixed-height cells side by side with widths from cellSizes (setVerticalStrips). drawFrameClipped
 * tells them apart by which of cellWidth and cellHeight is zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image image;
    private Image[] tiles;
    private int colShift;
    private int colMask;
    private int cellWidth;
    private int cellHeight;
    public int offsetX;
    public int offsetY;
    public int[] cellSizes;
    private int[] cellOffsets;
    public int[] pivotOffsets;
    private int[] spare;

    /**
     * Leaves image, colShift, offsetX and offsetY unchanged; pivotOffsets is cleared by every
     * setter, so it must be assigned after one.
     */
    private void reset() {
        this.cellHeight = 0;
        this.cellWidth = 0;
        this.cellOffsets = null;
        this.cellSizes = null;
        this.spare = null;
        this.pivotOffsets = null;
    }

    public SpriteSheet() {
    }

    public SpriteSheet(Image image, int cellWidth, int cellHeight, int colShift) {
        setGrid(image, cellWidth, cellHeight, colShift);
    }

    public final void setGrid(Image image, int cellWidth, int cellHeight, int colShift) {
        this.reset();
        this.image = image;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.colShift = colShift;

        colMask = 0;
        int bit = colShift;
        // Sets the low colShift bits: colShift 2 gives 3, and colShift 0 gives 0.
        while (--bit >= 0) {
            colMask |= 1 << bit;
        }
    }

    public final void setTiles(Image image, int width, int[] cellSizes) {
        this.reset();
        this.image = image;
        cellWidth = width;
        this.cellSizes = cellSizes;
        cellOffsets = new int[cellSizes.length];

        int offset = 0;
        // Offsets are a running sum of the sizes: sizes {4, 6, 5} give offsets {0, 4, 10}.
        for (int index = 0; index < cellSizes.length; index++) {
            cellOffsets[index] = offset;
            offset += cellSizes[index];
        }
    }

    public final void setVerticalStrips(Image image, int[] cellSizes, int cellHeight) {
        this.reset();
        this.image = image;
        this.cellHeight = cellHeight;
        this.cellSizes = cellSizes;
        cellOffsets = new int[cellSizes.length];

        int offset = 0;
        for (int index = 0; index < cellSizes.length; index++) {
            cellOffsets[index] = offset;
            offset += cellSizes[index];
        }
    }

    public final void draw(Graphics graphics, int x, int y, int frame) {
        drawFrameClipped(graphics, x, y, frame, false);
    }

    public final void drawFrameClipped(Graphics graphics, int x, int y, int frame, boolean clip) {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;

        if (clip) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        }

        int drawX = x + this.offsetX;
        int drawY = y + this.offsetY;

        if (pivotOffsets != null) {
            drawX += pivotOffsets[frame];
        }

        int srcX = 0;
        int srcY = 0;
        int w = cellWidth;
        int h = cellHeight;

        // Grid frames fill columns first, with 1 << colShift rows per column: with colShift 2,
        // frame 6 is column 1, row 2.
        if (w == 0) {
            w = cellSizes[frame];
            srcX = cellOffsets[frame];
        } else if (h == 0) {
            h = cellSizes[frame];
            srcY = cellOffsets[frame];
        } else {
            srcX = (frame >> colShift) * cellWidth;
            srcY = (frame & colMask) * cellHeight;
        }

        // With clip the cell is intersected with the caller's clip, and the old clip is restored
        // afterwards; without it the clip is replaced and stays set to the cell.
        if (clip) {
            graphics.clipRect(drawX, drawY, w, h);
        } else {
            graphics.setClip(drawX, drawY, w, h);
        }

        graphics.drawImage(this.image, drawX - srcX, drawY - srcY, 20);

        if (clip) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void clear() {
        tiles = null;
        image = null;
    }
}
