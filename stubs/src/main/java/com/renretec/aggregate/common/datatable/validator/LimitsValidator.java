/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable.validator;

/**
 * Refuses a number outside min..max. A null value passes.
 */
public class LimitsValidator {

	private final long min;
	private final long max;

	public LimitsValidator(long min, long max) {
		this.min = min;
		this.max = max;
	}

	public void validate(Object value) {
		if (value != null && (((Number) value).longValue() < min || ((Number) value).longValue() > max)) {
			throw new IllegalArgumentException("Value " + value + " is not within " + min + ".." + max);
		}
	}
}
