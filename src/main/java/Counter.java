/*
 * Shows a five-digit number whose changed digits roll to their new values like an odometer. set
 * jumps straight to a value. countTo sets a target, and each digit at rest that differs from it
 * starts moving directly to the target digit. update advances every moving digit by one pixel per
 * call, and dirty stays true while any digit moves. draw paints the outgoing digit shifting up and
 * the incoming one arriving from below, each clipped to the digit cell.
 */
import javax.microedition.lcdui.Graphics;

public final class Counter {
    private int digitCount = 5;
    private int digitWidth;
    /**
     * Pixels and update calls per digit change; each change takes 13 calls.
     */
    private int step = 13;
    public int height;
    /**
     * Starts at 0, so the caller must set it or all digits draw at the same x.
     */
    public int spacing;
    private char[] displayDigits;
    private char[] currentDigits;
    private char[] targetDigits;
    private int[] digitOffsets;
    public boolean dirty = false;
    private BitmapFont font;
    private char[] text;

    /**
     * x and digitWidth are not used.
     */
    public Counter(BitmapFont font, char[] text,int x, int digitWidth) {
        this.font = font;
        this.text = text;
        font.setFilter (text);
        this.digitWidth = font.measure(null, 0, 5); // width of five fallback-width characters
        this.height = font.lineHeight;
        this.targetDigits = new char[this.digitCount];
        this.currentDigits = new char[this.digitCount];
        this.displayDigits = new char[this.digitCount];
        this.digitOffsets = new int[this.digitCount];
    }

    public final void set(int value) {
        fillDigits(value, this.currentDigits);
        fillDigits(value, this.displayDigits);
        this.dirty = false;
    }

    /**
     * Digits still moving keep their current roll and pick up the new target when it ends in
     * update.
     */
    public final void countTo(int value) {
        fillDigits(value, this.targetDigits);
        for (int position = this.digitCount; --position >= 0;) {
            if (this.displayDigits[position] == this.currentDigits[position] && this.currentDigits[position] != this.targetDigits[position]) {
                this.displayDigits[position] = this.targetDigits[position];
                this.digitOffsets[position] = 0;
                this.dirty = true;
            }
        }
    }

    public final void update() {
        this.dirty = false;
        for (int position = this.digitCount; --position >= 0;) {
            if (this.displayDigits[position] != this.currentDigits[position]) {
                // For example, after 13 calls the incoming digit becomes current; if the target
                // changed meanwhile, it keeps rolling toward the new target.
                int offset = ++this.digitOffsets[position];
                if (offset >= this.step) {
                    this.currentDigits[position] = this.displayDigits[position];
                    if (this.currentDigits[position] != this.targetDigits[position]) {
                        this.digitOffsets[position] -= this.step;
                        this.displayDigits[position] = this.targetDigits[position];
                    } else {
                        this.digitOffsets[position] = 0;
                    }
                }
                this.dirty = true;
            }
        }
    }

    /**
     * Leaves the clip set to the last digit cell, so the caller must reset it afterwards.
     */
    public final void draw(Graphics graphics, int x, int y) {
        font.setFilter(text);
        font.alignment = 2;
        for (int index = 0; index < this.digitCount; ++ index) {
            graphics.setClip(x, y, this.digitWidth, this.height);
            if (this.displayDigits[index] != this.currentDigits[index]) {
                this.font.drawChar(graphics, this.displayDigits[index], x, y + this.step - this.digitOffsets[index]);
            }
            graphics.setClip(x, y, this.digitWidth, this.height);
            this.font.drawChar(graphics, this.currentDigits[index], x, y - this.digitOffsets[index]);
            x += this.spacing;
        }
        font.alignment = 0;
    }

    /**
     * Writes value zero-padded to the array length; for example, 472 in 5 digits gives "00472".
     * value should be from 0 to 10^length - 1: a negative value gives all '0', and a larger one
     * puts a character past '9' in the first position.
     */
    private static void fillDigits(int value, char[] digits) {
        int count = value;
        int ten = 1;
        int number = digits.length;
        while (--number > 0) {
            ten *= 10;
        }
        int digit = 0;
        while (digit < digits.length) {
            if (count < ten) {
                digits[digit] = '0';
            } else {
                int quotient = count / ten;
                digits[digit] = (char) (quotient + 48);
                count -= quotient * ten;
            }
            ++digit;
            ten /= 10;
        }
    }
}
