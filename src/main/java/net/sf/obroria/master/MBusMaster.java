package net.sf.obroria.master;

import java.io.IOException;

import net.sf.mbus4j.dataframes.Frame;
import net.sf.mbus4j.dataframes.UserDataResponse;
import net.sf.obroria.devices.Sender;

/**
 * The library's master in the form the driver calls it: the project's {@link Sender} and the meter
 * address as an int.
 */
public class MBusMaster extends net.sf.mbus4j.master.MBusMaster implements Sender {

	/**
	 * The reply is always awaited within the timeout, as every caller expects it back.
	 */
	@Override
	public Frame send(Frame frame, boolean waitReplay, int tries, long timeout)
			throws IOException, InterruptedException {
		return send(frame, tries, timeout);
	}

	public UserDataResponse readResponse(int address) throws IOException, InterruptedException {
		return readResponse((byte) address);
	}
}
