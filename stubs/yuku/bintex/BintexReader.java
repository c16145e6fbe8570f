// Stand-in for the bintex reader library (not served, see README). The byte format is this
// replacement's own, all big-endian: uint16 = 2 bytes; float = 4 bytes IEEE 754; a value starts
// with a tag byte: 0 = null, 1 = string (uint16 byte count, then UTF-8), 2 = int array (uint16
// count, then 4 bytes each).
package yuku.bintex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BintexReader {
	private final DataInputStream in;

	public BintexReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public int readUint16() throws IOException {
		return in.readUnsignedShort();
	}

	public float readFloat() throws IOException {
		return in.readFloat();
	}

	public String readValueString() throws IOException {
		if (readTag(1)) {
			return null;
		}
		byte[] bytes = new byte[readUint16()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public int[] readValueIntArray() throws IOException {
		if (readTag(2)) {
			return null;
		}
		int[] values = new int[readUint16()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/** Reads a value's tag: true for null, false for the expected type; any other tag is an error. */
	private boolean readTag(int expected) throws IOException {
		int tag = in.readUnsignedByte();
		if (tag != 0 && tag != expected) {
			throw new IOException("Expected value type " + expected + ", found " + tag);
		}
		return tag == 0;
	}
}
