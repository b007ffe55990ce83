package com.valtarel.paid;

/**
 * One-state Kalman filter for a position: lat and lng share a single variance that grows with
 * elapsed time and shrinks with each fix.
 */
public class KalmanLatLong {
	public final float processNoise = 1; // process noise covariance
	public float variance;               // estimated error variance
	public double lat;
	public double lng;
	public long timeStamp;
	public float accelerationNoise;

	public KalmanLatLong(float accelerationNoise) {
		this.accelerationNoise = accelerationNoise;
		// A negative variance marks the filter as unset, so the first process call adopts the fix
		// as it is. Until then get_accuracy returns NaN.
		this.variance = -1;
	}

	public long get_TimeStamp() { return timeStamp; }
	public double get_lat() { return lat; }
	public double get_lng() { return lng; }
	public float get_accuracy() { return (float) Math.sqrt(variance); }

	public void process(double lat1, double lng1, float accuracy, long timeStamp1) {

		// Measurement variance is at least 1, so the gain never divides by zero even when variance
		// is 0.
		if (accuracy < 1) accuracy = 1;
		if (variance < 0) {
			// if variance is < 0, object is unitialised, so initialise with current values
			this.timeStamp= timeStamp1;
			lat = lat1; lng = lng1; variance = accuracy*accuracy;
		} else {
			// else apply Kalman filter methodology

			long timeIncMilliseconds = timeStamp1 - this.timeStamp;
			// A timestamp equal to or older than the stored one adds no uncertainty and leaves the
			// stored timestamp unchanged.
			if (timeIncMilliseconds > 0) {
				// time has moved on, so the uncertainty in the current position increases
				variance += (timeIncMilliseconds*accelerationNoise*accelerationNoise)/1000;
				this.timeStamp = timeStamp1;
			}

			// Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
			// NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
			float K = variance / (variance + accuracy*accuracy);
			// apply K
			lat += K * (lat1 - lat);
			lng += K * (lng1 - lng);
			// new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
			variance = (1 - K) * variance;
		}
	}

	public void setState( double lat1, double lng1, float accuracy, long timeStamp1) {
		// Accuracy is not clamped here. Accuracy 0 sets variance 0, so later fixes are ignored
		// until time has passed.
		this.lat=lat1; this.lng=lng1; variance = accuracy*accuracy; this.timeStamp=timeStamp1;
	}
}
