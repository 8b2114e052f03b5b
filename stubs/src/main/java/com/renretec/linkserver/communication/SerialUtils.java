/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.linkserver.communication;

import com.fazecast.jSerialComm.SerialPort;

import java.util.LinkedHashMap;
import java.util.Map;

public class SerialUtils {

	/**
	 * The machine's serial ports: path to name.
	 */
	public static Map<Object, String> getSerialPorts() {
		Map<Object, String> ports = new LinkedHashMap<>();
		for (SerialPort port : SerialPort.getCommPorts()) {
			ports.put(port.getSystemPortPath(), port.getDescriptivePortName());
		}
		return ports;
	}
}
