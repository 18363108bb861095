/**
 * Steps through a byte array, exposing the current entry in value and holding each entry for a
 * number of step calls. That number is a fixed delay, or per entry when delays are given. Playback
 * runs forward, or backward after rewind, and wraps at either end. A loopLimit of 0 repeats
 * forever; otherwise, after loopLimit passes, it stays on the end entry and sets finished. With
 * setData(d, 2, 1) and three entries, each entry lasts two steps, and the sixth step stops on
 * d[2]. With null data, value is 0 and step does nothing. rewind reuses the current loopLimit and
 * needs non-null data.
 */
public final class Sequencer {
    private byte[] data;
    private byte[] delayData;
    private int pos;
    private int delay;
    private int countdown;
    private int loopLimit;
    private int loopCount;
    public int value;
    public boolean finished;
    private int direction;

    public Sequencer(byte[] data) {
        this.setData(data, 1, 0);
    }

    public Sequencer() {
    }

    public final void setData(byte[] data, int delay, int loopLimit) {
        this.delay = delay;
        this.init(data, null, loopLimit);
    }

    public final void init(byte[] data, byte[] delays, int loopLimit) {
        this.data = data;
        this.delayData = delays;
        this.pos = 0;
        this.direction = 1;
        this.load(loopLimit);
    }

    private void load(int loopLimit) {
        if (this.data != null) {
            this.value = this.data[this.pos];
        } else {
            this.value = 0;
        }
        if (this.delayData != null) {
            this.delay = this.delayData[this.pos];
        }
        this.countdown = this.delay;
        this.loopLimit = loopLimit;
        this.loopCount = 0;
        this.finished = false;
    }

    public final void rewind() {
        this.direction = -1;
        this.pos = this.data.length-1;
        this.load(this.loopLimit);
    }

    public final void step() {
        if (this.countdown > 0) {
            this.countdown--;
        }
        if (!this.finished && this.data != null && this.countdown <= 0) {
            this.pos += this.direction;
            if (this.pos < 0 || this.pos == this.data.length) {
            	this.loopCount++;
                if (this.loopCount >= this.loopLimit && this.loopLimit != 0) {
                    this.pos -= this.direction;
                    this.finished = true;
                } else {
                    this.pos -= this.direction*this.data.length;
                }
            }
            if (this.delayData != null) {
                this.delay = this.delayData[this.pos];
            }
            this.countdown = this.delay;
            this.value = this.data[this.pos];
        }
    }
}
