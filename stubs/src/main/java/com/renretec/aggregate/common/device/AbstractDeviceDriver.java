/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the context passed to setupDeviceContext and a connected flag that connect and disconnect
 * only set and clear; subclasses supply the variable definitions and values.
 */
public abstract class AbstractDeviceDriver {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private DeviceContext deviceContext;
	private boolean connected;

	/**
	 * The description and the connection properties' format are not used by this stand-in.
	 */
	public AbstractDeviceDriver(String description, TableFormat connectionPropertiesFormat) {
	}

	public void setupDeviceContext(DeviceContext deviceContext) throws ContextException {
		this.deviceContext = deviceContext;
	}

	public DeviceContext getDeviceContext() {
		return deviceContext;
	}

	public void connect() throws DeviceException {
		connected = true;
	}

	public void disconnect() throws DeviceException {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public abstract List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException;

	public abstract DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException;
}
