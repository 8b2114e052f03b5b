/*
 * Exception that keeps the Frame which went unacknowledged.
 */
package com.renretec.linkserver.plugin.device.meterbus;

import com.renretec.aggregate.common.AggreGateException;

import net.sf.mbus4j.dataframes.Frame;

public class NoAcknowledgmentException extends AggreGateException {

	private final Frame sentFrame;

	public NoAcknowledgmentException(String message, Frame sentFrame) {
		// The frame's string form follows the message on a new line.
		super(message + ", sent frame:\n" + sentFrame);
		this.sentFrame = sentFrame;
	}

	public Frame getSentFrame() {
		return sentFrame;
	}

}
