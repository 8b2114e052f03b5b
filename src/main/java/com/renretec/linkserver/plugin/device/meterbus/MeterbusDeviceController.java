/*
 * Drives one Meter-Bus link through an MBusMaster. connect opens a serial or TCP connection from
 * the given properties and checks that the slave acknowledges an initialization frame. After that,
 * readValue and the two delete methods talk to the meter by primary or secondary address. The
 * properties given to connect are kept and read by every later call, so connect must run first.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import com.renretec.aggregate.common.device.DeviceException;

import java.io.IOException;

import net.sf.mbus4j.Connection;
import net.sf.mbus4j.MBusUtils;
import net.sf.obroria.SerialPortConnection;
import net.sf.mbus4j.TcpIpConnection;
import net.sf.mbus4j.dataframes.Frame;
import net.sf.mbus4j.dataframes.MBusMedium;
import net.sf.mbus4j.dataframes.SendInitSlave;
import net.sf.mbus4j.dataframes.SendUserData;
import net.sf.mbus4j.dataframes.UserDataResponse;
import net.sf.mbus4j.dataframes.datablocks.DataBlock;
import net.sf.mbus4j.dataframes.datablocks.vif.ObjectAction;
import net.sf.obroria.devices.Sender;
import net.sf.obroria.master.MBusMaster;

public class MeterbusDeviceController {

  private final MBusMaster master = new MBusMaster();
  private ConnectionProperties connProps;

  public void connect(ConnectionProperties connProperties) throws Exception {

    connProps = connProperties;
    Connection conn = createConnection(connProperties);
    master.setConnection(conn);
    master.open();

    // The initialization frame goes to the broadcast-with-answer address. Any reply other than
    // CON_ACK, including no reply at all, makes connect throw DeviceException.
    Frame sendNke = new SendInitSlave(MBusUtils.BROADCAST_WITH_ANSWER_PRIMARY_ADDRESS);
    Frame rspNke = master.send(sendNke, false, Sender.DEFAULT_SEND_TRIES, master.getResponseTimeout());
    if (rspNke == null || !rspNke.getControlCode().equals(Frame.ControlCode.CON_ACK)) {

      throw new DeviceException("Unable to initialize communication with slave");
    }

  }

  /**
   * Creates {@link Connection} instance corresponding to the specified connection properties.
   * 
   * @param connProperties
   *          connection properties; their type is one of {@link ConnectionProperties#METERBUS_SERIAL} or
   *          {@link ConnectionProperties#METERBUS_TCP}.
   * @return created {@link Connection} instance
   */
  public Connection createConnection(ConnectionProperties connProperties) {

    Connection conn;
    // Any type value other than METERBUS_TCP, not just METERBUS_SERIAL, produces a serial
    // connection.
    switch (connProperties.getType()) {
      case ConnectionProperties.METERBUS_TCP:
        conn = new TcpIpConnection(connProperties.getTcpAddress(), connProperties.getTcpPort());
        break;
      case ConnectionProperties.METERBUS_SERIAL:
      default:
        SerialPortConnection serialConn = new SerialPortConnection(connProperties.getPort());
        serialConn.setDataBits(connProperties.getDataBits());
        serialConn.setStopBits(connProperties.getStopBits());
        serialConn.setParity(connProperties.getParity());
        conn = serialConn;
    }

    // The baud rate and the response timeout offset are applied to both kinds of connection. The
    // offset constant comes from SerialPortConnection even for TCP.
    conn.setBitPerSecond(connProperties.getBaudRate());
    conn.setResponseTimeOutOffset(SerialPortConnection.DEFAULT_RESPONSE_TIMEOUT_OFFSET);
    return conn;
  }

  public UserDataResponse readValue(int address) throws IOException, InterruptedException {

    if (connProps.isSecondaryAddressing()) {

      // Secondary mode ignores the address argument. Version and medium are narrowed with
      // byteValue, so a version of 200 becomes the byte -56 with the same eight bits, and null
      // stays null.
      int id = MBusUtils.int2Bcd(connProps.getDeviceId());
      Integer mediumInt = connProps.getMedium();
      Byte mediumByte = (mediumInt == null) ? null : mediumInt.byteValue();
      MBusMedium medium = (mediumByte == null) ? null : MBusMedium.valueOf(mediumByte);
      Integer versionInt = connProps.getVersion();
      Byte version = (versionInt == null) ? null : versionInt.byteValue();

      return master.readResponseBySecondary(id, connProps.getManufacturer(), version, medium, Sender.DEFAULT_SEND_TRIES);
    }

    return master.readResponse(address);
  }

  public void deleteFromReadoutList(DataBlock dataBlock) throws Exception {

    sendWithAction(dataBlock, ObjectAction.DELETE_FROM_READOUT_LIST, "No acknowledment after deleting data from readout list");
  }

  public void deleteHistoricalData(DataBlock historicalData) throws Exception {

    sendWithAction(historicalData, ObjectAction.DELETE_ENTRY, "No acknowledgment after deleting historical data record received");
  }

  private void sendWithAction(DataBlock data, ObjectAction action, String ackMissingMessage) throws Exception {

    SendUserData frame = new SendUserData(false);
    // In secondary mode the frame goes to the slave-select address. Otherwise the primary meter
    // address is cast to byte, which keeps its low eight bits.
    frame.setAddress(connProps.isSecondaryAddressing() ? MBusUtils.SLAVE_SELECT_PRIMARY_ADDRESS : (byte) connProps.getMeterAddress());
    // The action is set on the caller's data block itself, so the block still carries it after
    // this call.
    data.setAction(action);
    frame.addDataBlock(data);

    Frame ack = master.send(frame, false, Sender.DEFAULT_SEND_TRIES, master.getResponseTimeout());

    // A null reply or any control code other than CON_ACK raises NoAcknowledgmentException,
    // carrying the caller's message and the frame that was sent.
    if (ack == null || !ack.getControlCode().equals(Frame.ControlCode.CON_ACK)) {

      throw new NoAcknowledgmentException(ackMissingMessage, frame);
    }
  }

  public void disconnect() throws Exception {

    if (master != null) {

      master.close();
    }

  }

}
