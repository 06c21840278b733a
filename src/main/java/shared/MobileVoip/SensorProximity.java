package shared.MobileVoip;

import android.hardware.SensorEvent;

import audio.AudioProcessingSettings;

public class SensorProximity {
	
	public enum ProximityState {
		Ignore,
		Hide,
		Show
	}

	/**
	 * Extremes of observed readings, shared by all callers and never reset.
	 */
	static float minValue  =  Float.POSITIVE_INFINITY;
	static float maxValue  =  0;

	public static ProximityState classify(SensorEvent event) {
		// The threshold is the maximum range times 100, forced to 10000 when negative or larger.
		// For example, a range of 5 gives 500. Readings above it are ignored.
		float m = event.sensor.getMaximumRange() * 100;
		if (m < 0 || m > 10000) {
			m = 10000;
		}

		return classify(event, m);
	}

	private static ProximityState classify(SensorEvent event, float threshold)
	{
		if(event.values[0] > threshold) {
			return ProximityState.Ignore;
		}
		// sensors with a maximum range of about 1 report a binary near/far value
		if ( event.sensor.getMaximumRange() >= 0.99 && event.sensor.getMaximumRange() <= 1.01) {
			if ( AudioProcessingSettings.getInstance().isProximityInverted(event)) {
				return event.values[0] >= 0.99 ? ProximityState.Hide : ProximityState.Show;
			} else {
				return event.values[0] >= 0.99 ? ProximityState.Show : ProximityState.Hide;
			}
		}

		// Tracked before comparing. After readings 0 and 5 the cut is 2.5, after 3 and 8 it is 5.5.
		// On the first reading the cut is that reading, so it counts as Show.
		if (event.values[0] > maxValue)
			maxValue = event.values[0];
		if (event.values[0] < minValue)
			minValue = event.values[0];

		// compare against the midpoint of the observed extremes
		return event.values[0] >= (maxValue + minValue) / 2.0 ? ProximityState.Show : ProximityState.Hide;
	}

}
