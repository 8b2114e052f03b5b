package net.sf.obroria;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

import net.sf.mbus4j.Connection;

/**
 * A library {@link Connection} over a serial port, set with the ints that the connection
 * properties store: stop bits 1, 2, or 3 for 1.5; parity 0 none, 1 odd, 2 even, 3 mark, 4 space.
 */
public class SerialPortConnection extends Connection {

	public static final int DEFAULT_RESPONSE_TIMEOUT_OFFSET = 50;

	private final String portName;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = SerialPort.EVEN_PARITY;
	private transient SerialPort port;

	public SerialPortConnection(String portName) {
		super(DEFAULT_BAUDRATE, DEFAULT_RESPONSE_TIMEOUT_OFFSET);
		this.portName = portName;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	@Override
	public void open() throws IOException {
		setConnState(State.OPENING);
		port = SerialPort.getCommPort(portName);
		int serialStopBits = stopBits == 3 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
		port.setComPortParameters(getBitPerSecond(), dataBits, serialStopBits, parity);
		// Reads wait a little and then give -1, so that the master's reader sees the port close.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		if (!port.openPort()) {
			setConnState(State.CLOSED);
			throw new IOException("Could not open serial port " + portName);
		}
		is = port.getInputStreamWithSuppressedTimeoutExceptions();
		os = port.getOutputStream();
		setConnState(State.OPEN);
	}

	@Override
	public void close() throws IOException {
		setConnState(State.CLOSING);
		if (port != null) {
			port.closePort();
		}
		setConnState(State.CLOSED);
	}

	@Override
	public String getJsonFieldName() {
		return "serialPortConnection";
	}
}
