/* Stand-in for the device server's API: only the members the driver calls. */
package com.renretec.aggregate.common.datatable;

import java.lang.reflect.Field;

/**
 * A bean whose fields are filled from a record, each from the value of the same name.
 */
public abstract class AggreGateBean {

	public AggreGateBean(TableFormat format) {
	}

	public AggreGateBean(TableFormat format, DataRecord data) {
		for (FieldFormat<?> ff : format.getFields()) {
			try {
				Field field = getClass().getDeclaredField(ff.getName());
				field.setAccessible(true);
				field.set(this, data.getValue(ff.getName()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Bean field " + ff.getName() + " not filled", e);
			}
		}
	}
}
