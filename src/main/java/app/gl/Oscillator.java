package app.gl;

public final class Oscillator {
	public final float _period;

	public Oscillator(float seconds) {
		_period = seconds;
		value = 0d;
	}

	public double value; // [0;1)
	/**
	 * t and t0 must use the same unit as _period. A negative elapsed time can leave value
	 * negative, since % keeps the sign.
	 */
	public final void update(long t, long t0) {
		double numPeriods = ((double) t - t0) / _period;
		 value = (value + numPeriods) % 1d;
	}
}
