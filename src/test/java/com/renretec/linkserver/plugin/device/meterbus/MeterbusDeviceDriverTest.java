/*
 * Runs MeterbusDeviceDriver end to end against a MeterStandIn that answers on a loopback TCP
 * socket. Each test starts the meter thread, writes the connection properties into the shared
 * context, connects, reads the variable definitions and then reads values. The tests cover primary
 * and secondary addressing, the metadata variables, pushing stored values as historical ones, a
 * readout with no date, and a meter that never answers. stop disconnects the driver and closes the
 * server after every test, so each test must set server before anything can fail.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.mbus4j.dataframes.UserDataResponse;
import net.sf.mbus4j.dataframes.datablocks.DataBlock;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.MeterStandIn;

/**
 * The driver as the device server runs it, against the meter stand-in over TCP.
 */
class MeterbusDeviceDriverTest {

  private final DeviceContext context = new DeviceContext();
  private final MeterbusDeviceDriver driver = new MeterbusDeviceDriver();
  private ServerSocket server;

  @AfterEach
  void stop() throws Exception {
    driver.disconnect();
    server.close();
  }

  /**
   * Loads the readout the meter serves from the stubs/meter.json resource; SerialConnectionTest
   * reuses it.
   */
  static UserDataResponse sampleMeter() throws Exception {
    return MeterStandIn.load("stubs/meter.json");
  }

  /**
   * Starts the meter on a free loopback port and sets up the driver to reach it through TCP.
   */
  private void start(UserDataResponse readout, Object... fieldsAndValues) throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 1 admits one waiting connection on
    // the loopback interface.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // The meter runs on its own daemon thread so the test thread can drive the driver. Any
    // exception, such as the socket being closed by stop, just ends the thread. As a daemon, the
    // thread never keeps the JVM running.
    Thread meter = new Thread(() -> {
      try {
        new MeterStandIn(readout).serve(server);
      } catch (Exception closed) {
      }
    });
    meter.setDaemon(true);
    meter.start();
    // Type 1 selects the TCP connection. The second call then writes the test's own fields into
    // the same record, and the tests rely on these first values staying in place.
    setUp("type", 1, "tcpAddress", "127.0.0.1", "tcpPort", server.getLocalPort());
    setUp(fieldsAndValues);
  }

  /**
   * Takes name/value pairs: index i is a field name and i + 1 its value, so an odd count fails
   * with an index error. Each value passes through the field's validators.
   */
  private void setUp(Object... fieldsAndValues) throws Exception {
    driver.setupDeviceContext(context);
    DataRecord record = context.getVariable("connectionProperties").rec();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      record.setValue((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
  }

  private Map<String, VariableDefinition> connectAndReadDefinitions() throws Exception {
    driver.connect();
    // Keyed by variable name so that tests can look a definition up; a duplicate name would make
    // toMap throw.
    return driver.readVariableDefinitions().stream().collect(Collectors.toMap(VariableDefinition::getName, vd -> vd));
  }

  @Test
  void readsValuesAndMetadataByPrimaryAddress() throws Exception {
    start(sampleMeter(), "meterAddress", 5);
    Map<String, VariableDefinition> definitions = connectAndReadDefinitions();
    assertTrue(driver.isConnected());
    assertEquals(Set.of("energy", "volume", "flowTemperature"),
        definitions.keySet().stream().filter(name -> !name.endsWith("_metadata")).collect(Collectors.toSet()));
    // Three value variables and three _metadata ones make six.
    assertEquals(6, definitions.size());

    // The stored energy is listed after the current one; the current one is the value.
    assertEquals("4711", driver.readVariableValue(definitions.get("energy")).rec().getValue("data"));
    assertEquals("652", driver.readVariableValue(definitions.get("flowTemperature")).rec().getValue("data"));

    DataRecord meta = driver.readVariableValue(definitions.get("energy_metadata")).rec();
    assertEquals("32 Bit Integer", meta.getValue("dataFieldCode"));
    assertEquals("Instantaneous value", meta.getValue("functionField"));
    // Storage number 0 marks the current value, whereas the historical test reads the stored
    // energy at slot 1.
    assertEquals(0L, meta.getValue("storageNumber"));
    assertEquals("primary", meta.getValue("vifType"));
    assertEquals("Energy", meta.getValue("description"));
    assertEquals("Wh", meta.getValue("unitOfMeasurement"));
    assertEquals("k", meta.getValue("siPrefix"));
    assertEquals(0, meta.getValue("exponent"));
    // Without processHistoricalData, reading a value pushes nothing to the context.
    assertTrue(context.getHistoricalValues().isEmpty());

    driver.disconnect();
    assertFalse(driver.isConnected());
  }

  @Test
  void selectsTheMeterBySecondaryAddress() throws Exception {
    // Secondary addressing selects the meter by device id, manufacturer, version and medium id
    // instead of by meterAddress.
    start(sampleMeter(), "secondaryAddressing", true, "deviceId", 12345678, "manufacturer", "ABC", "version", 1, "medium", 4);
    assertEquals("123456", driver.readVariableValue(connectAndReadDefinitions().get("volume")).rec().getValue("data"));

    driver.disconnect();
    // A device id one higher matches no meter, so connecting again fails.
    context.getVariable("connectionProperties").rec().setValue("deviceId", 12345679);
    assertThrows(DeviceException.class, this::connectAndReadDefinitions);
  }

  @Test
  void pushesHistoricalValuesWithTheirDateAndDeletesThemFromTheMeter() throws Exception {
    UserDataResponse readout = sampleMeter();
    // With processHistoricalData set, reading energy also pushes the stored energy from slot 1,
    // dated by the readout's Time Point block. That block is then gone from the readout the meter
    // serves, as the loop below checks.
    start(readout, "meterAddress", 5, "processHistoricalData", true);
    Map<String, VariableDefinition> definitions = connectAndReadDefinitions();
    VariableDefinition energy = definitions.get("energy");
    // A metadata read leaves the historical blocks alone.
    driver.readVariableValue(definitions.get("energy_metadata"));
    assertTrue(context.getHistoricalValues().isEmpty());

    assertEquals("4711", driver.readVariableValue(energy).rec().getValue("data"));
    List<DeviceContext.HistoricalValue> pushed = context.getHistoricalValues();
    assertEquals(1, pushed.size());
    assertEquals("energy", pushed.get(0).variable());
    // GregorianCalendar counts months from 0, hence the named constant; the expected time is
    // midnight in local time.
    assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 1).getTime(), pushed.get(0).date());
    assertEquals("4200", pushed.get(0).value().rec().getValue("data"));
    for (DataBlock block : readout) {
      assertFalse(block.getStorageNumber() == 1 && block.getVif().getLabel().equals("Energy"), "stored energy not deleted");
    }
    // A second read finds no stored energy left, so the count of pushed values stays at one.
    driver.readVariableValue(energy);
    assertEquals(1, context.getHistoricalValues().size());
  }

  @Test
  void failsReadingAHistoricalSlotWithoutDate() throws Exception {
    UserDataResponse readout = sampleMeter();
    // Removing every Time Point block leaves the stored slot without a date, and reading energy
    // must then throw a DeviceException.
    for (var blocks = readout.iterator(); blocks.hasNext();) {
      if (blocks.next().getVif().getLabel().equals("Time Point")) {
        blocks.remove();
      }
    }
    start(readout, "meterAddress", 5, "processHistoricalData", true);
    VariableDefinition energy = connectAndReadDefinitions().get("energy");
    assertThrows(DeviceException.class, () -> driver.readVariableValue(energy));
  }

  @Test
  void connectFailsWhenNoMeterAnswers() throws Exception {
    // Nothing ever serves this socket, so the driver's request goes unanswered; connect must throw
    // and leave the driver disconnected.
    server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    setUp("type", 1, "tcpAddress", "127.0.0.1", "tcpPort", server.getLocalPort());
    assertThrows(DeviceException.class, driver::connect);
    assertFalse(driver.isConnected());
  }
}
