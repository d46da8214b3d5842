package util;

/**
 * Little-endian conversions between numbers and the byte buffers sent on the wire.
 */
public class Bin {

	// 2 bytes, unsigned: ports go up to 65535
	public static byte[] intToWord(int value) {
		// Only the low 16 bits are kept, so a value above 65535 wraps: 70000 becomes 4464.
		return toBytes(value, 2);
	}

	public static int wordToInt(byte[] buf) {
		return (int) toUnsigned(buf, 2);
	}

	// 4 bytes, signed
	public static byte[] intToDWord(int value) {
		return toBytes(value, 4);
	}

	public static int dWordToInt(byte[] buf) {
		// The cast restores the sign, so the bytes FF FF FF FF are read as 4294967295 and returned
		// as -1.
		return (int) toUnsigned(buf, 4);
	}

	// 8 bytes
	public static byte[] longToQWord(long value) {
		return toBytes(value, 8);
	}

	public static long qWordToLong(byte[] buf) {
		return toUnsigned(buf, 8);
	}

	public static byte[] concatBuffers(byte[]... buffers) {
		int size = 0;
		for (byte[] buf : buffers)
			size += buf.length;
		byte[] retval = new byte[size];
		int pos = 0;
		for (byte[] buf : buffers) {
			System.arraycopy(buf, 0, retval, pos, buf.length);
			pos += buf.length;
		}
		return retval;
	}

	private static byte[] toBytes(long value, int size) {
		byte[] retval = new byte[size];
		for (int i = 0; i < size; i++)
			retval[i] = (byte) (value >>> (8 * i));
		return retval;
	}

	// the first byte is the least significant
	private static long toUnsigned(byte[] buf, int size) {
		long retval = 0;
		// Reads only buf[0] to buf[size-1], and a shorter buffer throws
		// ArrayIndexOutOfBoundsException. For example, {0x34, 0x12} gives 0x1234, which is 4660.
		for (int i = size - 1; i >= 0; i--)
			retval = (retval << 8) | (buf[i] & 0xFF);
		return retval;
	}
}
