/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.AggreGateException;

public class ContextException extends AggreGateException {

	public ContextException(String message) {
		super(message);
	}
}
