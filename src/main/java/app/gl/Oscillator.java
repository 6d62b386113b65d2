package app.gl;

public final class Oscillator {
	public final float _period;

	public Oscillator(float seconds) {
		_period = seconds;
		phase = 0d;
	}

	public double phase; // [0;1)
	/**
	 * t and t0 must use the same unit as _period. A negative elapsed time can leave phase
	 * negative, since % keeps the sign.
	 */
	public final void advance(long t, long t0) {
		double numPeriods = ((double) t - t0) / _period;
		 phase = (phase + numPeriods) % 1d;
	}
}
