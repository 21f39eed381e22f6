/*
 * Smooths pointer deltas per axis with two SampleHistory buffers. addSample averages each new
 * delta and stores base plus average as the coordinate. currentPosition copies the latest
 * coordinates into one FloatPoint that every caller shares.
 */
package app.cursor;

import android.os.SystemClock;

public class PointerSmoother
{
  public SampleHistory xSamples;
  public SampleHistory ySamples;
  public FloatPoint result;

  /**
   * Each axis stores the smoothed delta plus the given base as its coordinate, so currentPosition
   * returns a position.
   */
  public void addSample(float x, float y, float targetX, float targetY) {
    long timestamp = SystemClock.uptimeMillis();
    xSamples.addSample(x, timestamp, 0);
    SampleHistory.Sample xSample = xSamples.latest();
    // Example with base 10: deltas 3 and then 6 give coordinates 13 and then 10 + (3*2+6)/3 = 14.
    xSamples.samples[0].coordinate = targetX + xSample.velocity;
    ySamples.addSample(y, timestamp, 0);
    SampleHistory.Sample ySample = ySamples.latest();
    ySamples.samples[0].coordinate = targetY + ySample.velocity;
  }

  public FloatPoint currentPosition()
  {
    SampleHistory.Sample xSample = xSamples.latest();
    SampleHistory.Sample ySample = ySamples.latest();

    result.x = xSample.coordinate;
    result.y = ySample.coordinate;

    return result;
  }

  public PointerSmoother(int coordCount)
  {
    result = new FloatPoint();
    xSamples = new SampleHistory(coordCount);
    ySamples = new SampleHistory(coordCount);
  }
}
