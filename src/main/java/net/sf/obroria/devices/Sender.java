/*
 * Defines one call that sends a frame, given a retry count and timeout, and returns a Frame.
 */
package net.sf.obroria.devices;

import java.io.IOException;

import net.sf.mbus4j.dataframes.Frame;

public interface Sender {
	public static final int DEFAULT_SEND_TRIES = 2;

	Frame send(Frame frame, boolean waitReplay, int tries, long timeout)
			throws IOException, InterruptedException;
}
