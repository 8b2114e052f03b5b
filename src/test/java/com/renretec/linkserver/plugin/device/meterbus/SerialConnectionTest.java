/*
 * Runs the driver over a serial link made by socat from two linked pseudo-terminals in a temporary
 * directory. MeterStandIn reads and writes one end as plain files, while the driver opens the
 * other end as its port. The test checks through stty that the speed and stop bits reached the
 * terminal, then reads a value back. socat and stty must be on the PATH.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.MeterStandIn;

/**
 * The driver over a serial port: a socat pty pair, the meter stand-in on one end.
 */
class SerialConnectionTest {

  @Test
  void readsAValueOverASerialPortWithItsSettings(@TempDir Path dir) throws Exception {
    Path meterEnd = dir.resolve("meter");
    Path driverEnd = dir.resolve("driver");
    // raw and echo=0 keep the terminals from altering or echoing the frame bytes; each link is a
    // named path that socat creates once the pair exists.
    Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + meterEnd, "pty,raw,echo=0,link=" + driverEnd).start();
    MeterbusDeviceDriver driver = new MeterbusDeviceDriver();
    try {
      // Waits up to 50 × 100 ms, five seconds in all, for both links to appear, then carries on
      // whether or not they have.
      for (int i = 0; i < 50 && !(Files.exists(meterEnd) && Files.exists(driverEnd)); i++) {
        Thread.sleep(100);
      }
      Thread meter = new Thread(() -> {
        try {
          // The meter end is opened twice, once for reading and once for writing, as ordinary file
          // streams.
          new MeterStandIn(MeterbusDeviceDriverTest.sampleMeter()).serve(
              new BufferedInputStream(new FileInputStream(meterEnd.toFile())), new FileOutputStream(meterEnd.toFile()));
        } catch (Exception closed) {
        }
      });
      meter.setDaemon(true);
      meter.start();

      DeviceContext context = new DeviceContext();
      driver.setupDeviceContext(context);
      DataRecord record = context.getVariable("connectionProperties").rec();
      record.setValue("port", driverEnd.toString());
      record.setValue("meterAddress", 5);
      record.setValue("baudRate", 9600);
      record.setValue("dataBits", 8);
      // In the ints the properties store, stop bits 2 means two stop bits and parity 2 means even.
      record.setValue("stopBits", 2);
      record.setValue("parity", 2);
      driver.connect();

      // A pty keeps the speed and the stop bits, though not the parity.
      Process stty = new ProcessBuilder("stty", "-F", driverEnd.toString(), "-a").start();
      String settings = new String(stty.getInputStream().readAllBytes());
      // cstopb in stty's listing means two stop bits, so it shows that stopBits reached the port.
      assertTrue(settings.contains("speed 9600 baud") && settings.contains(" cstopb"), settings);

      VariableDefinition volume = driver.readVariableDefinitions().stream()
          .filter(vd -> vd.getName().equals("volume")).findFirst().orElseThrow();
      assertEquals("123456", driver.readVariableValue(volume).rec().getValue("data"));
    } finally {
      driver.disconnect();
      socat.destroy();
    }
  }
}
