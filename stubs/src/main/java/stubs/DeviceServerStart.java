/*
 * Stand-in for the device server's part in running the driver: it sets the connection properties
 * from field=value arguments, shows them as the server's form does, connects, reads the
 * definitions and every variable, prints the historical values pushed, and disconnects.
 *
 * Usage: DeviceServerStart [field=value]...
 */
package stubs;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.device.meterbus.MeterbusDeviceDriver;

public class DeviceServerStart {

	public static void main(String[] args) throws Exception {
		DeviceContext context = new DeviceContext();
		MeterbusDeviceDriver driver = new MeterbusDeviceDriver();
		driver.setupDeviceContext(context);
		DataRecord properties = context.getVariable("connectionProperties").rec();
		for (String arg : args) {
			String field = arg.substring(0, arg.indexOf('='));
			properties.setValue(field, properties.getFormat().getField(field).valueFromString(arg.substring(field.length() + 1)));
		}
		System.out.println(context.getVariableDefinition("connectionProperties").getDescription() + ":");
		for (FieldFormat<?> ff : properties.getFormat().getFields()) {
			if (!isHidden(properties, ff.getName())) {
				Object value = properties.getValue(ff.getName());
				String label = ff.getSelectionValues().get(value);
				System.out.println("  " + ff.getDescription() + " = " + value + (label == null ? "" : " (" + label + ")"));
			}
		}
		driver.connect();
		try {
			for (VariableDefinition vd : driver.readVariableDefinitions()) {
				System.out.println(vd.getName() + " (" + vd.getDescription() + "): " + driver.readVariableValue(vd).rec());
			}
			for (DeviceContext.HistoricalValue value : context.getHistoricalValues()) {
				System.out.println("Historical " + value.variable() + " at " + value.date() + ": " + value.value().rec());
			}
		} finally {
			driver.disconnect();
		}
	}

	/**
	 * Evaluates the field's "#hidden" binding, of the form "{field} == value".
	 */
	private static boolean isHidden(DataRecord record, String field) {
		String expression = record.getFormat().getBindings().get(field + "#hidden");
		if (expression == null) {
			return false;
		}
		String[] sides = expression.split(" == ");
		return String.valueOf(record.getValue(sides[0].substring(1, sides[0].length() - 1))).equals(sides[1]);
	}
}
