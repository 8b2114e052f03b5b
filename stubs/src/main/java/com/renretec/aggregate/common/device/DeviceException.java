/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.AggreGateException;

public class DeviceException extends AggreGateException {

	public DeviceException(String message) {
		super(message);
	}

	public DeviceException(String message, Throwable cause) {
		super(message, cause);
	}

	public DeviceException(Throwable cause) {
		super(cause);
	}
}
