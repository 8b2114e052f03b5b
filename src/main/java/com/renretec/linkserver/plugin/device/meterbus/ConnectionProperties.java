/*
 * Holds the connection settings for a Meter-Bus device as a bean backed by one shared table
 * format. A static block builds that format field by field. It attaches validators and choice
 * lists, and adds bindings that hide fields that do not apply to the chosen link type or
 * addressing mode. The medium choices are generated from the mbus4j medium enumeration. Each
 * setting also has a plain field with a getter and setter, which the controller reads to open the
 * link and to address the meter.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.communication.SerialUtils;

import net.sf.mbus4j.dataframes.MBusMedium;

public class ConnectionProperties extends AggreGateBean {

  /**
   * Values of the type field. The controller treats any value other than METERBUS_TCP as a serial
   * link.
   */
  public static final int METERBUS_SERIAL = 0;
  public static final int METERBUS_TCP = 1;

  /**
   * Enumeration constants whose names start with this prefix are left out of the medium choice
   * list built by getMediumSelect.
   */
  public static final String MEDIUM_RESERVED_PREFIX = "RESERVED_0";
  private static final String VF_TYPE = "type";
  private static final String VF_TCP_ADDRESS = "tcpAddress";
  private static final String VF_TCP_PORT = "tcpPort";
  private static final String VF_PORT = "port";
  private static final String VF_METER_ADDRESS = "meterAddress";
  private static final String VF_BAUD_RATE = "baudRate";
  private static final String VF_DATABITS = "dataBits";
  private static final String VF_STOPBITS = "stopBits";
  private static final String VF_PARITY = "parity";
  private static final String VF_SECONDARY_ADDRESSING = "secondaryAddressing";
  private static final String VF_DEVICE_ID = "deviceId";
  private static final String VF_MANUFACTURER = "manufacturer";
  private static final String VF_VERSION = "version";
  private static final String VF_MEDIUM = "medium";
  private static final String VF_PROCESS_HISTORICAL_DATA = "processHistoricalData";
  /**
   * Accepts 0 to 255, the range of one unsigned byte. It is used for the primary meter address and
   * the version, which the controller later narrows to byte.
   */
  public static final LimitsValidator BYTE_SIZE_VALIDATOR = new LimitsValidator(0, 255);
  /**
   * Accepts at most eight decimal digits, the secondary address that the controller passes through
   * MBusUtils.int2Bcd.
   */
  public static final LimitsValidator SECONDARY_METER_ADDRESS_VALIDATOR = new LimitsValidator(0, 99999999);

  /**
   * Shared by every instance. It must be declared above the static block, because static
   * initializers run in textual order and the block adds fields to it.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {

    // The choice list maps the localized serial and TCP labels to METERBUS_SERIAL and
    // METERBUS_TCP, so the stored value is the int constant.
    FieldFormat ff = FieldFormat.create("<" + VF_TYPE + "><I><A=" + METERBUS_SERIAL + "><D=" + Lres.get().getString("connectionType") + ">" + "<S=" + "<" + Lres.get().getString("serial") + "=" + METERBUS_SERIAL + ">" + "<" + Lres.get().getString("tcp") + "=" + METERBUS_TCP + ">>");

    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + VF_PORT + "><S><F=E><D=" + Cres.get().getString("port") + ">");
    // The choices are the serial ports SerialUtils reports when this class is initialized; the
    // list is set once for the shared format.
    ff.setSelectionValues(SerialUtils.getSerialPorts());
    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + VF_METER_ADDRESS + "><I><A=0><D=" + Lres.get().getString("meterAddress") + ">");
    ff.addValidator(BYTE_SIZE_VALIDATOR); // 0 - 255
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + VF_BAUD_RATE + "><I><A=2400><D=" + Cres.get().getString("baudRate") + "><S=" + "<300=300>" + "<2400=2400>" + "<9600=9600>>"));

    FORMAT.addField(FieldFormat.create("<" + VF_TCP_ADDRESS + "><S><D=" + Cres.get().getString("ipOrHost") + ">"));
    ff = FieldFormat.create("<" + VF_TCP_PORT + "><I><A=1001><D=" + Lres.get().getString("tcpPort") + ">");
    ff.addValidator(ValidatorHelper.PORT_VALIDATOR);
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + VF_DATABITS + "><I><A=8><D=" + Cres.get().getString("databits") + "><S=" + "<5=" + 5 + ">" + "<6=" + 6 + ">" + "<7=" + 7 + ">" + "<8=" + 8 + ">>"));

    // The stored stop-bit code is 1 for one, 2 for two and 3 for one and a half. createConnection
    // passes this code unchanged to the serial connection.
    FORMAT.addField(FieldFormat.create("<" + VF_STOPBITS + "><I><A=" + 1 + "><D=" + Cres.get().getString("stopbits") + "><S=" + "<1=" + 1 + ">" + "<1.5=" + 3 + ">" + "<2=" + 2 + ">>"));

    // The stored parity codes are None 0, Odd 1, Even 2, Mark 3 and Space 4, also passed unchanged
    // to the serial connection.
    FORMAT.addField(FieldFormat.create("<" + VF_PARITY + "><I><A=" + 2 + "><D=" + Cres.get().getString("parity") + "><S=" + "<None=" + 0 + ">" + "<Even=" + 2 + ">" + "<Odd=" + 1 + ">" + "<Mark=" + 3 + ">" + "<Space=" + 4 + ">>"));

    FORMAT.addField(FieldFormat.create("<" + VF_SECONDARY_ADDRESSING + "><B><A=false><D=" + Lres.get().getString("useSecondaryAddressing") + ">"));

    ff = FieldFormat.create("<" + VF_DEVICE_ID + "><I><A=0><D=" + Lres.get().getString("secondaryMeterAddress") + ">");
    ff.addValidator(SECONDARY_METER_ADDRESS_VALIDATOR);
    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + VF_MANUFACTURER + "><S><D=" + Lres.get().getString("manufacturer") + ">");
    // Nullable, so the manufacturer can stay unset when a meter is selected by secondary address.
    ff.setNullable(true);
    FORMAT.addField(ff);

    ff = FieldFormat.create("<" + VF_VERSION + "><I><D=" + Lres.get().getString("version") + ">");
    ff.addValidator(BYTE_SIZE_VALIDATOR);
    ff.setNullable(true);
    FORMAT.addField(ff);

    // The choice list comes from the medium enumeration. A null choice labelled as not set is
    // added and made the default, so no medium has to be picked.
    ff = FieldFormat.create("<" + VF_MEDIUM + "><I><D=" + Lres.get().getString("medium") + "><S=" + getMediumSelect() + ">");
    ff.setNullable(true);
    ff.addSelectionValue(null, Cres.get().getString("wNotSet"));
    ff.setDefault(null);
    FORMAT.addField(ff);

    FORMAT.addField(FieldFormat.create("<" + VF_PROCESS_HISTORICAL_DATA + "><B><A=false><D=" + Lres.get().getString("processHistoricalData") + ">"));

    // Each binding sets a field's hidden flag from an expression over other fields. Here the TCP
    // host and port are hidden while the type is serial.
    String ref = VF_TCP_ADDRESS + "#hidden";
    String exp = "{" + VF_TYPE + "} == " + METERBUS_SERIAL;
    FORMAT.addBinding(ref, exp);

    ref = VF_TCP_PORT + "#hidden";
    exp = "{" + VF_TYPE + "} == " + METERBUS_SERIAL;
    FORMAT.addBinding(ref, exp);

    // The serial port, data bits, stop bits and parity are hidden while the type is TCP. The baud
    // rate has no binding and shows for both types.
    ref = VF_PORT + "#hidden";
    exp = "{" + VF_TYPE + "} == " + METERBUS_TCP;
    FORMAT.addBinding(ref, exp);

    ref = VF_DATABITS + "#hidden";
    exp = "{" + VF_TYPE + "} == " + METERBUS_TCP;
    FORMAT.addBinding(ref, exp);

    ref = VF_STOPBITS + "#hidden";
    exp = "{" + VF_TYPE + "} == " + METERBUS_TCP;
    FORMAT.addBinding(ref, exp);

    ref = VF_PARITY + "#hidden";
    exp = "{" + VF_TYPE + "} == " + METERBUS_TCP;
    FORMAT.addBinding(ref, exp);

    // The secondary address fields (device id, manufacturer, version, medium) show only when
    // secondary addressing is on. The primary meter address shows only when it is off.
    ref = VF_DEVICE_ID + "#hidden";
    exp = "{" + VF_SECONDARY_ADDRESSING + "} == false";
    FORMAT.addBinding(ref, exp);

    ref = VF_MANUFACTURER + "#hidden";
    exp = "{" + VF_SECONDARY_ADDRESSING + "} == false";
    FORMAT.addBinding(ref, exp);

    ref = VF_VERSION + "#hidden";
    exp = "{" + VF_SECONDARY_ADDRESSING + "} == false";
    FORMAT.addBinding(ref, exp);

    ref = VF_MEDIUM + "#hidden";
    exp = "{" + VF_SECONDARY_ADDRESSING + "} == false";
    FORMAT.addBinding(ref, exp);

    ref = VF_METER_ADDRESS + "#hidden";
    exp = "{" + VF_SECONDARY_ADDRESSING + "} == true";
    FORMAT.addBinding(ref, exp);

  }

  /**
   * Builds one "<label=id>" entry per medium in enumeration order, skipping reserved constants.
   * For example, a medium labelled L with id 7 adds "<L=7>". If every constant were skipped, only
   * the null choice would remain.
   */
  private static String getMediumSelect() {

    StringBuilder sb = new StringBuilder();
    for (MBusMedium medium : MBusMedium.values()) {

      if (medium.name().startsWith(MEDIUM_RESERVED_PREFIX)) {

        continue;
      }

      sb.append("<").append(medium.getLabel()).append("=").append(medium.getId()).append(">");
    }

    return sb.toString();
  }

  private int type;
  private String tcpAddress;
  private int tcpPort;
  private String port;
  private int meterAddress;
  private int baudRate;
  private int dataBits;
  private int stopBits;
  private int parity;
  private boolean secondaryAddressing;
  private int deviceId;
  private String manufacturer;
  /**
   * Boxed types let version and medium be null, matching their nullable fields. The controller
   * then passes null through to the secondary read.
   */
  private Integer version;
  private Integer medium;
  private boolean processHistoricalData;

  public ConnectionProperties() {

    super(FORMAT);
  }

  public ConnectionProperties(DataRecord data) {

    super(FORMAT, data);
  }

  public int getType() {

    return type;
  }

  public String getTcpAddress() {

    return tcpAddress;
  }

  public void setTcpAddress(String tcpAddress) {

    this.tcpAddress = tcpAddress;
  }

  public int getTcpPort() {

    return tcpPort;
  }

  public void setTcpPort(int tcpPort) {

    this.tcpPort = tcpPort;
  }

  public void setType(int type) {

    this.type = type;
  }

  public String getPort() {

    return port;
  }

  public void setPort(String port) {

    this.port = port;
  }

  public int getMeterAddress() {

    return meterAddress;
  }

  public void setMeterAddress(int meterAddress) {

    this.meterAddress = meterAddress;
  }

  public int getBaudRate() {

    return baudRate;
  }

  public void setBaudRate(int baudRate) {

    this.baudRate = baudRate;
  }

  public int getDataBits() {

    return dataBits;
  }

  public void setDataBits(int dataBits) {

    this.dataBits = dataBits;
  }

  public int getStopBits() {

    return stopBits;
  }

  public void setStopBits(int stopBits) {

    this.stopBits = stopBits;
  }

  public int getParity() {

    return parity;
  }

  public void setParity(int parity) {

    this.parity = parity;
  }

  public boolean isSecondaryAddressing() {

    return secondaryAddressing;
  }

  public void setSecondaryAddressing(boolean secondaryAddressing) {

    this.secondaryAddressing = secondaryAddressing;
  }

  public int getDeviceId() {

    return deviceId;
  }

  public void setDeviceId(int deviceId) {

    this.deviceId = deviceId;
  }

  public String getManufacturer() {

    return manufacturer;
  }

  public void setManufacturer(String manufacturer) {

    this.manufacturer = manufacturer;
  }

  public Integer getVersion() {

    return version;
  }

  public void setVersion(Integer version) {

    this.version = version;
  }

  public Integer getMedium() {

    return medium;
  }

  public void setMedium(Integer medium) {

    this.medium = medium;
  }

  public boolean isProcessHistoricalData() {

    return processHistoricalData;
  }

  public void setProcessHistoricalData(boolean processHistoricalData) {

    this.processHistoricalData = processHistoricalData;
  }

}
