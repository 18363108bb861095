/*
 * Measures and draws text from one atlas image, using glyph metrics read from a binary resource.
 * The constructor reads header sizes, a character table and each glyph's atlas rectangle, then
 * decodes the embedded image. findGlyph maps a char to its table slot, and both measuring and
 * drawing use that slot. drawChars applies the anchor flags and then calls drawChar once per
 * character, which clips to the glyph box and returns the next pen x. The alignment field and
 * setFilter's filter switch chosen characters to a fixed cell width in measuring and drawing
 * alike.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private char[] charTable;
    private int charCount;
    /**
     * ANDed with a char code to pick the first slot probed in charTable.
     */
    private short hashMask;
    /**
     * Top-left of each glyph inside the atlas, indexed like charTable.
     */
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphOffsetY;
    private Image atlas;
    public int spaceWidth;
    public int ascent;
    public int lineHeight;
    public int letterSpacing;
    /**
     * 0 gives each glyph its own width; any other value uses fixed cells, where 2 centres the
     * glyph in its cell, 3 right-aligns it, and other values keep it at the left.
     */
    public int alignment = 0;
    /**
     * Width for characters missing from the font and for fixed cells; it comes from the resource
     * and setFilter changes it.
     */
    public int fallbackWidth;
    private int defaultWidth;
    private char[] filter = null;

    public BitmapFont(String name) {
        try {
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(name));
            // The first header byte is read and discarded; the remaining fields must follow in
            // exactly this order and size.
            input.readByte();
            this.letterSpacing = input.readByte();
            this.spaceWidth = input.readByte();
            this.ascent = input.readByte();
            this.defaultWidth = input.readByte();
            this.lineHeight = input.readByte();
            this.fallbackWidth = defaultWidth;
            this.charTable = input.readUTF().toCharArray();
            this.hashMask = input.readShort();
            this.charCount = this.charTable.length;
            this.glyphX = new short[this.charCount];
            this.glyphY = new short[this.charCount];
            this.glyphWidth = new byte[this.charCount];
            this.glyphHeight = new byte[this.charCount];
            this.glyphOffsetY = new byte[this.charCount];
            for (int index = 0; index < this.charCount; ++ index) {
                this.glyphX[index] = input.readShort();
                this.glyphY[index] = input.readShort();
                this.glyphWidth[index] = input.readByte();
                this.glyphHeight[index] = input.readByte();
                this.glyphOffsetY[index] = input.readByte();
            }
            // The length is read as a signed short, so the image data can hold at most 32767
            // bytes.
            byte[] imageData = new byte[input.readShort()];
            input.readFully(imageData);
            this.atlas = Image.createImage(imageData, 0, imageData.length);
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int stringWidth(String text) {
        char[] chars = text.toCharArray();
        return measure(chars, 0, text.length());
    }

    /**
     * Adds each char's width plus letterSpacing between neighbours but not after the last: widths
     * 5 and 6 with spacing 1 give 5 + 1 + 6 = 12. drawChar adds spacing after every char, so the
     * drawn pen ends letterSpacing past this width.
     */
    public final int measure(char[] text, int startIndex, int length) {
        int totalWidth = 0;
        for (int i = length; --i >= 0; startIndex++) {
            int charWidth = fallbackWidth; // a null text measures fallback-width characters
            if (text != null) {
                char character = text[startIndex];
                charWidth = charWidth(character);
            }
            totalWidth += charWidth;
            if (i != 0) {
                totalWidth += this.letterSpacing;    // spacing between characters, not after the last
            }
        }
        return totalWidth;
    }

    /**
     * A space always uses spaceWidth, whatever the filter or alignment.
     */
    public final int charWidth(char character) {
        int width = this.spaceWidth;
        if (character != ' ') {
            int glyphIndex;
            if ((glyphIndex = findGlyph(character)) < 0) {
                width = fallbackWidth;
            } else {
                width = this.glyphWidth[glyphIndex];
            }
            // with an alignment set, characters in the filter (or all of them without a filter) use the fallback width
            boolean fixedWidth = alignment != 0;
            if (fixedWidth && filter != null) {
                fixedWidth = false;
                int index = filter.length;
                while (--index >= 0) {
                    if (filter[index] == character) {
                        fixedWidth = true;
                        break;
                    }
                }
            }
            if (fixedWidth) {
                width = fallbackWidth;
            }
        }
        return width;
    }

    // open-addressed lookup: probe from the masked code, wrapping around the table
    private int findGlyph(int code) {
        int index = code & this.hashMask;
        // remaining counts down from charCount and is checked after the comparison, so charCount +
        // 1 slots are compared, the start slot twice. A masked value at or beyond charCount starts
        // the probe at slot 0.
        for (int remaining = this.charCount; ; ++ index, -- remaining) {
            if (index >= this.charCount) {
                index = 0;
            }
            if (this.charTable[index] == code) {
                return index;
            }
            if (remaining == 0) {
                break;
            }
        }
        return -1;
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        this.drawChars(graphics, chars, x, y, anchor);
    }

    public final void drawNumber(Graphics graphics, int number, int x, int y, int anchor) {
        this.drawString(graphics, Integer.toString(number), x, y, anchor);
    }

    public final void drawChars(Graphics graphics, char[] text, int x, int y, int anchor) {
        // 43 is HCENTER (1) | VCENTER (2) | RIGHT (8) | BOTTOM (32); LEFT, TOP and BASELINE leave
        // the position unchanged. RIGHT wins over HCENTER, and BOTTOM over VCENTER.
        if ((anchor & 43) > 0) { // move the position according to the anchor flags
            int textWidth = this.measure(text, 0, text.length);
            if ((anchor & 8) > 0) {
                x -= textWidth;
            } else if ((anchor & 1) > 0) {
                x -= textWidth / 2;
            }
            if ((anchor & 32) > 0) {
                y -= this.lineHeight;
            } else if ((anchor & 2) > 0) {
                y -= this.lineHeight / 2;
            }
        }
        // the clip is restored after each character
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // An empty clip skips drawing. Otherwise the clip is reset before each glyph, because
        // clipRect in drawChar only intersects; without the reset, each glyph would be cut by the
        // earlier glyph boxes.
        if (clipWidth != 0 && clipHeight != 0) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int index = 0; index < text.length; ++ index) {
                x = this.drawChar(graphics, text[index], x, y);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * A missing glyph draws nothing and advances by fallbackWidth.
     */
    public final int drawChar(Graphics graphics, char character, int x, int y) {
        boolean fixedWidth = false;
        int nextX;
        if (character == ' ') {
            nextX = x + this.spaceWidth;
        } else {
            int index;
            if ((index = this.findGlyph(character)) < 0) {
                nextX = x + fallbackWidth;
            } else {
            	int glyphWidth = this.glyphWidth[index];
            	fixedWidth = alignment != 0;
            	if (fixedWidth && filter != null) {
            		fixedWidth = false;
                    int index2 = filter.length;
                    while (--index2 >= 0) {
                        if (filter[index2] == character) {
                            fixedWidth = true;
                            break;
                        }
                    }
            	}
                int glyphHeight = this.glyphHeight[index];
                int fontOffsetX = this.glyphX[index];
                int fontOffsetY = this.glyphY[index];
                int screenOffsetX = x;
                int screenOffsetY = y + this.glyphOffsetY[index];
                if (fixedWidth) {
                    switch (this.alignment) {
                    case 2:
                        // + binds tighter than >>, so this is (1 + diff) >> 1, which rounds up: a
                        // fallback of 8 and a glyph of 5 give (1 + 3) >> 1 = 2.
                        screenOffsetX += 1 + (fallbackWidth - glyphWidth) >> 1;
                        break;
                    case 3:
                        screenOffsetX += (fallbackWidth - glyphWidth);
                    }
                }
                // Clipping to the glyph box and drawing the whole atlas shifted back by the
                // glyph's atlas position shows only that glyph; 20 is TOP | LEFT.
                graphics.clipRect(screenOffsetX, screenOffsetY, glyphWidth, glyphHeight);
                graphics.drawImage(this.atlas, screenOffsetX - fontOffsetX, screenOffsetY - fontOffsetY, 20);
                if (fixedWidth) {
                    nextX = x + fallbackWidth; 
                } else {
                    nextX = x + glyphWidth;
                }
            }
        }
        return nextX + this.letterSpacing;
    }

    
    // setting a filter makes the fallback width the widest glyph of the filter
    public final void setFilter(char[] chars) {
        // The array is kept by reference while fallbackWidth is computed only here, so later edits
        // to it change which chars get cells but not the cell width.
        this.filter = chars;
        if (filter == null) {
            fallbackWidth = defaultWidth;
        } else {
            // Filter chars missing from the font are skipped; if none is found, the width stays 0.
            fallbackWidth = 0;
            int glyphIndex;
            for (int index = 0; index < this.filter.length; ++ index) {
            	if ((glyphIndex = findGlyph(filter[index])) >= 0) {
                    int glyphWidth = this.glyphWidth[glyphIndex];
                    if (glyphWidth > fallbackWidth) {
                    	fallbackWidth = glyphWidth;
                    }
            	}
            }
        }
    } 
}
