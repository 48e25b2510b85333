package cn.pda.serialport;

/**
 * Stand-in for the reader SDK's helpers: byte/hex conversion.
 */
public class Tools {
	/**
	 * The first size bytes of b as upper-case hex, two digits a byte.
	 */
	public static String Bytes2HexString(byte[] b, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}
}
