/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable.validator;

public class ValidatorHelper {

	public static final LimitsValidator PORT_VALIDATOR = new LimitsValidator(0, 65535);
}
