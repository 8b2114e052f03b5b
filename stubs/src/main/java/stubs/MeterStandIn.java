/*
 * Stand-in for an M-Bus meter: one slave on a TCP port of this machine (as an M-Bus TCP gateway) or
 * on a serial device, such as one end of a socat pty pair. Its readout is a UserDataResponse in
 * the library's JSON form (stubs/meter.json is a sample).
 *
 * Usage: MeterStandIn <meter.json> <tcp-port | serial-device>
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.sf.json.JSONObject;
import net.sf.mbus4j.MBusUtils;
import net.sf.mbus4j.dataframes.Frame;
import net.sf.mbus4j.dataframes.SelectionOfSlaves;
import net.sf.mbus4j.dataframes.SendUserData;
import net.sf.mbus4j.dataframes.SingleCharFrame;
import net.sf.mbus4j.dataframes.UserDataResponse;
import net.sf.mbus4j.dataframes.datablocks.DataBlock;
import net.sf.mbus4j.dataframes.datablocks.vif.ObjectAction;
import net.sf.mbus4j.decoder.Decoder;
import net.sf.mbus4j.encoder.Encoder;

public class MeterStandIn {

	private final UserDataResponse readout;
	private final Encoder encoder = new Encoder();
	private final List<Frame> decoded = new ArrayList<>();
	private final Decoder decoder = new Decoder(decoded::add);
	private boolean selected;

	public MeterStandIn(UserDataResponse readout) {
		this.readout = readout;
	}

	public static UserDataResponse load(String file) throws IOException {
		// The library reads dates in the default locale's form; the sample's are in US English.
		Locale.setDefault(Locale.US);
		UserDataResponse readout = new UserDataResponse();
		readout.fromJSON(JSONObject.fromObject(Files.readString(Path.of(file))));
		return readout;
	}

	public static void main(String[] args) throws IOException {
		MeterStandIn meter = new MeterStandIn(load(args[0]));
		if (args[1].matches("\\d+")) {
			meter.serve(new ServerSocket(Integer.parseInt(args[1]), 1, InetAddress.getLoopbackAddress()));
		} else {
			// Buffered, as FileInputStream.readNBytes seeks, which a serial device refuses.
			meter.serve(new BufferedInputStream(new FileInputStream(args[1])), new FileOutputStream(args[1]));
		}
	}

	/**
	 * Serves one connection after another until the server socket is closed.
	 */
	public void serve(ServerSocket server) throws IOException {
		System.out.println("Meter listening on " + server.getLocalSocketAddress());
		while (true) {
			try (Socket client = server.accept()) {
				serve(client.getInputStream(), client.getOutputStream());
			}
		}
	}

	/**
	 * Answers the frames read until the end of the input.
	 */
	public void serve(InputStream in, OutputStream out) throws IOException {
		int start;
		while ((start = in.read()) != -1) {
			Frame answer;
			String request;
			if (start == 0x10) {
				// The library's decoder does not finish short frames: 10 C A CS 16.
				byte[] frame = in.readNBytes(4);
				if (frame.length < 4 || frame[2] != (byte) (frame[0] + frame[1]) || frame[3] != 0x16) {
					continue;
				}
				request = String.format("short frame C=0x%02X A=0x%02X", frame[0], frame[1]);
				answer = answerShortFrame(frame[0] & 0xFF, frame[1]);
			} else if (start == 0x68) {
				byte[] head = in.readNBytes(3);
				decoded.clear();
				decoder.reset();
				decoder.addByte((byte) start);
				for (byte b : head) {
					decoder.addByte(b);
				}
				for (byte b : in.readNBytes((head[0] & 0xFF) + 2)) {
					decoder.addByte(b);
				}
				if (decoded.isEmpty()) {
					continue;
				}
				request = decoded.get(0).toString();
				answer = answerLongFrame(decoded.get(0));
			} else {
				continue;
			}
			if (answer != null) {
				System.out.println("Answered " + request.trim() + "\n  with " + answer.getControlCode());
				out.write(encoder.encode(answer));
				out.flush();
			}
		}
	}

	private boolean isAddressed(byte address) {
		return address == readout.getAddress() || address == MBusUtils.BROADCAST_WITH_ANSWER_PRIMARY_ADDRESS
				|| (address == MBusUtils.SLAVE_SELECT_PRIMARY_ADDRESS && selected);
	}

	private Frame answerShortFrame(int control, byte address) {
		if (!isAddressed(address)) {
			return null;
		}
		if (control == 0x40) {
			return SingleCharFrame.SINGLE_CHAR_FRAME;
		}
		// REQ_UD2 with any FCB and FCV bits.
		return (control & 0xCF) == 0x4B ? readout : null;
	}

	private Frame answerLongFrame(Frame frame) {
		if (frame instanceof SelectionOfSlaves selection) {
			selected = selection.matchId(readout.getIdentNumber())
					&& ((selection.getMaskedMan() & 0xFFFF) == 0xFFFF || selection.getMaskedMan() == MBusUtils.man2Short(readout.getManufacturer()))
					&& ((selection.getMaskedVersion() & 0xFF) == 0xFF || (byte) selection.getMaskedVersion() == readout.getVersion())
					&& ((selection.getMaskedMedium() & 0xFF) == 0xFF || (selection.getMaskedMedium() & 0xFF) == readout.getMedium().getId());
			return selected ? SingleCharFrame.SINGLE_CHAR_FRAME : null;
		}
		if (frame.getClass() != SendUserData.class || !isAddressed(((SendUserData) frame).getAddress())) {
			return null;
		}
		for (DataBlock action : (SendUserData) frame) {
			if (action.getAction() == ObjectAction.DELETE_ENTRY || action.getAction() == ObjectAction.DELETE_FROM_READOUT_LIST) {
				for (Iterator<DataBlock> blocks = readout.iterator(); blocks.hasNext();) {
					DataBlock block = blocks.next();
					if (Objects.equals(block.getVif(), action.getVif()) && block.getStorageNumber() == action.getStorageNumber()
							&& block.getTariff() == action.getTariff() && block.getSubUnit() == action.getSubUnit()) {
						blocks.remove();
					}
				}
			}
		}
		return SingleCharFrame.SINGLE_CHAR_FRAME;
	}
}
