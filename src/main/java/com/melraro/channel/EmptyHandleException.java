package com.melraro.channel;

/**
 * Thrown by a channel call made while the channel has no native handle.
 */
public class EmptyHandleException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmptyHandleException() {
		super("handle is empty!");
	}
}
