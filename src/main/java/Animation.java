/**
 * Steps through a byte sequence, holding the current entry in value and moving to the next one
 * when update() finds the frame countdown used up. Each step's delay comes from one fixed delay
 * or, when deltas is given, from the deltas entry at the same index. Each wrap past either end
 * counts as a cycle, and a nonzero maxCycles ends playback with done set.
 */
public final class Animation
{
  public int value;
  private byte[] values;
  private int index;
  private byte[] deltas;
  private int delay;
  private int countdown;
  private int cycles;
  private int maxCycles;
  private int step;
  public boolean done;

  public Animation() {}
  public Animation(byte[] sequence)
  {
    start(sequence);
  }

  public final void start(byte[] sequence)
  {
    // A one-frame delay and a maxCycles of zero make the sequence loop without end.
    play(sequence, 1, 0);
  }

  public final void play(byte[] sequence, int delay, int maxCycles)
  {
    this.delay = delay;
    startSequence(sequence, null, maxCycles);
  }

  public final void startSequence(byte[] values, byte[] deltas, int maxCycles)
  {
    this.values = values;
    this.deltas = deltas;
    index = 0;
    // Forward by default; playReversed walks from the last value down.
    step = 1;
    reset(maxCycles);
  }

  private void reset(int maxCycles)
  {
    if (values != null)
      value = values[index];
    else
      value = 0;
    if (deltas != null)
      delay = deltas[index];
    countdown = delay;
    this.maxCycles = maxCycles;
    cycles = 0;
    done = false;
  }

  public final void playReversed()
  {
    step = -1;
    // Starts at the last entry and keeps the earlier maxCycles, so the reverse pass has the same
    // cycle limit.
    index = values.length - 1;
    reset(maxCycles);
  }

  public final void stop()
  {
    done = true;
  }

  public final void update()
  {
    if (countdown > 0)
      countdown--;

    if (!done && values != null && countdown <= 0)
    {
      index += step;
      // The step is always 1 or -1, so an equality test against the length is enough to catch the
      // far end.
      if (index < 0 || index == values.length)
      {
        cycles++;
        if (cycles >= maxCycles && maxCycles != 0)
        {
          // Undoes the step so index and value stay on the last entry played.
          index -= step;
          done = true;
        }
        else
        {
          // Wraps to the other end: with four values, index 4 at step 1 becomes 0, and index -1 at
          // step -1 becomes 3.
          index -= step * values.length;
        }
      }
      if (deltas != null)
        delay = deltas[index];
      countdown = delay;
      value = values[index];
    }
  }
}
