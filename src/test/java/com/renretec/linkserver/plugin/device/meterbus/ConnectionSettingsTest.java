/*
 * Checks what MeterbusDeviceDriver.setupDeviceContext registers for the connectionProperties
 * variable. It covers the context's synchronization period and device type, the write permission,
 * the defaults read back through the ConnectionProperties value class, the meter address limits,
 * and the medium choices the form offers.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

import net.sf.mbus4j.dataframes.MBusMedium;

import org.junit.jupiter.api.Test;

class ConnectionSettingsTest {

  @Test
  void setupRegistersConnectionPropertiesWithDefaultsAndValidators() throws Exception {
    DeviceContext context = new DeviceContext();
    new MeterbusDeviceDriver().setupDeviceContext(context);

    // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
    assertEquals(60 * 60 * 1000L, context.getDefaultSynchronizationPeriod());
    assertEquals("meterbus", context.getDeviceType());
    assertEquals("manager", context.getVariableDefinition("connectionProperties").getWritePermissions());

    ConnectionProperties cp = (ConnectionProperties) context.getVariableObject("connectionProperties", null);
    assertEquals(ConnectionProperties.METERBUS_SERIAL, cp.getType());
    assertEquals(2400, cp.getBaudRate());
    assertEquals(2, cp.getParity());
    assertEquals(1001, cp.getTcpPort());
    assertNull(cp.getMedium());
    assertNull(cp.getVersion());

    DataRecord record = context.getVariable("connectionProperties").rec();
    // 300 is outside the field's limits, so setValue throws before storing it. 250 is accepted,
    // and a ConnectionProperties built afresh from the record reads it back.
    assertThrows(IllegalArgumentException.class, () -> record.setValue("meterAddress", 300));
    record.setValue("meterAddress", 250);
    assertEquals(250, ((ConnectionProperties) context.getVariableObject("connectionProperties", null)).getMeterAddress());

    // The medium choices must include HEAT and a null entry for no medium, and must leave out
    // every medium whose name starts with MEDIUM_RESERVED_PREFIX.
    var media = ConnectionProperties.FORMAT.getField("medium").getSelectionValues();
    assertTrue(media.containsKey(MBusMedium.HEAT.getId()));
    assertTrue(media.containsKey(null));
    for (MBusMedium medium : MBusMedium.values()) {
      if (medium.name().startsWith(ConnectionProperties.MEDIUM_RESERVED_PREFIX)) {
        assertFalse(media.containsKey(medium.getId()), medium.name());
      }
    }
  }
}
