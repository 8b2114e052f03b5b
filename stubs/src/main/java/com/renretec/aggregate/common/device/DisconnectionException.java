/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.device;

/**
 * Signals that the device was found disconnected.
 */
public class DisconnectionException extends DeviceException {

	public DisconnectionException(String message) {
		super(message);
	}
}
