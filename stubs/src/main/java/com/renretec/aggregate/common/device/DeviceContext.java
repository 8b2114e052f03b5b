/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a device's variable definitions and values, and the historical values pushed to it.
 */
public class DeviceContext {

	public record HistoricalValue(String variable, Date date, DataTable value) {
	}

	private final Map<String, VariableDefinition> definitions = new LinkedHashMap<>();
	private final Map<String, DataTable> values = new HashMap<>();
	private final List<HistoricalValue> historicalValues = new ArrayList<>();
	private long defaultSynchronizationPeriod;
	private String deviceType;

	public void addVariableDefinition(VariableDefinition vd) {
		definitions.put(vd.getName(), vd);
	}

	public VariableDefinition getVariableDefinition(String name) {
		return definitions.get(name);
	}

	/**
	 * The variable's value; at first one record of its format's defaults.
	 */
	public DataTable getVariable(String name) {
		return values.computeIfAbsent(name, n -> new DataTable(definitions.get(n).getFormat()).addRecord());
	}

	/**
	 * The variable's value class, built from its record.
	 */
	public Object getVariableObject(String name, Object caller) {
		try {
			return definitions.get(name).getValueClass().getConstructor(DataRecord.class).newInstance(getVariable(name).rec());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not build the value of " + name, e);
		}
	}

	/**
	 * This stand-in checks no permissions, so it has no caller to hand on.
	 */
	public Object getCallerController() {
		return null;
	}

	public void processHistoricalValue(String variable, Date date, DataTable value) {
		historicalValues.add(new HistoricalValue(variable, date, value));
	}

	public List<HistoricalValue> getHistoricalValues() {
		return historicalValues;
	}

	public long getDefaultSynchronizationPeriod() {
		return defaultSynchronizationPeriod;
	}

	public void setDefaultSynchronizationPeriod(long defaultSynchronizationPeriod) {
		this.defaultSynchronizationPeriod = defaultSynchronizationPeriod;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
