package com.uhf.api.cls;

/**
 * Stand-in for the reader SDK's types: a tag seen in an inventory and a command result.
 */
public class Reader {
	public static class TAGINFO {
		public byte[] EpcId;
	}

	public enum READER_ERR {
		MT_OK_ERR,
		MT_CMD_FAILED_ERR
	}
}
