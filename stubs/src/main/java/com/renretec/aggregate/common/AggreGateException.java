/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common;

public class AggreGateException extends Exception {

	public AggreGateException(String message) {
		super(message);
	}

	public AggreGateException(String message, Throwable cause) {
		super(message, cause);
	}

	public AggreGateException(Throwable cause) {
		super(cause);
	}
}
