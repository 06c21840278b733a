/*
 * Checks how SensorProximity.classify sorts a proximity reading into Show, Hide or Ignore from the
 * sensor's maximum range and the lowest and highest readings it keeps in static fields. Each test
 * feeds its readings in order through one helper, so earlier readings in a test move the cut for
 * later ones, and a @Before step clears the kept extremes before every test.
 */
package shared.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import shared.MobileVoip.SensorProximity.ProximityState;

@RunWith(RobolectricTestRunner.class)
public class SensorProximityTest {

    /**
     * Starts each test with no kept readings: the minimum at positive infinity and the maximum at
     * zero, so the first reading becomes the minimum and, if above zero, also the maximum.
     */
    @Before
    public void resetExtremes() {
        SensorProximity.minValue = Float.POSITIVE_INFINITY;
        SensorProximity.maxValue = 0;
    }

    /**
     * Builds a proximity Sensor through Robolectric's shadow with the given maximum range and a
     * one-value event; every call also updates the shared extremes.
     */
    private static ProximityState classify(float maximumRange, float value) {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setMaximumRange(maximumRange);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value}).build();
        return SensorProximity.classify(event);
    }

    @Test
    public void rangeOneSensorGivesBinaryNearFar() {
        assertEquals(ProximityState.Show, classify(1f, 0.99f));
        assertEquals(ProximityState.Hide, classify(1f, 0.98f));
    }

    @Test
    public void otherRangesCompareAgainstTheMidpointOfTheObservedReadings() {
        assertEquals(ProximityState.Show, classify(5f, 0f)); // span 0 on the first reading
        assertEquals(ProximityState.Show, classify(5f, 5f));
        assertEquals(ProximityState.Hide, classify(5f, 2f)); // below the cut 2.5
        assertEquals(ProximityState.Show, classify(5f, 2.5f));
    }

    @Test
    public void readingsThatNeverReachZeroCutBetweenTheirExtremes() {
        // 8 is both extremes at first, so the span is zero and it shows; after 3 the extremes are
        // 3 and 8.
        assertEquals(ProximityState.Show, classify(10f, 8f));
        assertEquals(ProximityState.Hide, classify(10f, 3f)); // below the cut 5.5
    }

    @Test
    public void readingsAboveTheThresholdAreIgnoredAndNotTracked() {
        // 501 with range 5 and 100.5 with range 1 each lie just over a hundred times the range.
        assertEquals(ProximityState.Ignore, classify(5f, 501f));
        assertEquals(ProximityState.Ignore, classify(1f, 100.5f));
        assertEquals(ProximityState.Ignore, classify(200f, 10001f)); // threshold capped at 10000
        assertEquals(ProximityState.Show, classify(5f, 0f)); // span still 0: nothing above was tracked
        assertEquals(ProximityState.Show, classify(200f, 10000f)); // at the cap, not ignored
    }
}
