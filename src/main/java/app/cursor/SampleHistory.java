package app.cursor;

import android.os.SystemClock;

/**
 * A fixed-capacity history with the newest sample at index 0; count saturates at the capacity.
 */
public class SampleHistory
{
  public static class Sample
  {
    public float velocity;
    public long timestamp;
    public float coordinate;

    public Sample() {}
  }

  public int count;
  public Sample[] samples;
  public boolean weighted;

  /**
   * Timestamp 0 means now. The new sample is a running average over the samples already held (the
   * first is taken as it is), and the older entries shift down one slot.
   */
  public void addSample(float velocity, long timestamp, int coordinate) {
    timestamp = timestamp == 0L ? SystemClock.uptimeMillis() : timestamp;
    int filled = count;
    count = count < samples.length ? count + 1 : count;

    float sum = 0.0F;
    for (int i = count - 1; i > 0; --i)
    {
      if (i < filled) sum += samples[i].velocity;

      samples[i].velocity = samples[i - 1].velocity;
      samples[i].timestamp = samples[i - 1].timestamp;
      samples[i].coordinate = samples[i - 1].coordinate;
    }

    float totalVelocity = sum + samples[0].velocity;

    // Weighted mode gives the history average two thirds of the weight: for an average of 3 and a
    // new value of 6, the result is (6 + 6) / 3 = 4.
    samples[0].velocity = filled == 0 ? velocity : weighted ? ((totalVelocity / filled) * 2.0F + velocity) / 3.0F : (totalVelocity + velocity) / (filled + 1);
    samples[0].timestamp = timestamp;
    samples[0].coordinate = coordinate;
  }

  public Sample latest() {
    return samples[0];
  }

  public SampleHistory(int capacity) {
    count = 0;
    weighted = true;
    samples = new Sample[capacity];
    for (int i = 0; i < capacity; i++) {
      samples[i] = new Sample();
    }
  }
}
