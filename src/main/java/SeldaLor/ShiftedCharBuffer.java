package SeldaLor;

/**
 *  A char buffer whose indices are shifted by baseOffset.
 */
class ShiftedCharBuffer {
	private char[] data;
	private int adjustment;
	/**
	 * Every index passed to this class is an absolute position; subtracting baseOffset gives the
	 * array slot, so index baseOffset maps to data[0].
	 */
	public static int baseOffset = 5439552;
	/**
	 *  Initialize the buffer using a fixed size.
	 *  
	 *  @param size The size of the buffer to allocate
	 */
	public ShiftedCharBuffer(int size) {
		// Twelve spare chars sit on each side of the requested size; the read cursor starts at the
		// size and the write cursor twelve chars past it.
		data = new char[size + 12 + 12];
		adjustment = size;
	}
	
	/**
	 *  Create and return a pointer for reading over the buffer
	 *  
	 *  @return A pointer into the buffer
	 */
	public RecordPointer readCursor() {
		// The read cursor starts at array slot size, i.e. just after the first size chars.
		return new RecordPointer(this, baseOffset + adjustment);
	}
	
	/**
	 *  Create and return a pointer for writing over the buffer
	 *  
	 *  @return A pointer into the buffer
	 */
	public WritePointer writeCursor() {
		return new WritePointer(this, baseOffset + adjustment + 12);
	}
	
	/**
	 *  Get a set of chars out of the buffer
	 *  
	 *  @param index The shifted index
	 *  @param length The number of chars to be read
	 *  @return A new array with the chars copied in
	 */
	public char[] readChars(int index, int length) {
		char[] ret = new char[length];
		for (int i = 0; i < length; ++i) {
			// Indices below baseOffset or past the end of data throw
			// ArrayIndexOutOfBoundsException; nothing is clamped.
			ret[i] = data[index + i - baseOffset];
		}
		return ret;
	}
	
	/**
	 *  Write a set of chars into the buffer
	 *
	 *  @param index The shifted index
	 *  @param bytes The chars to write into the buffer
	 */
	public void writeChars(int index, char[] bytes) {
		for (int i = 0; i < bytes.length; ++i) {
			data[index + i - baseOffset] = bytes[i];
		}
	}
	
	/**
	 *  Get a single char out of the buffer
	 *
	 *  @param index The shifted location of the char
	 *  @return The char that was read
	 */
	public char readChar(int index) {
		return data[index - baseOffset];
	}
	
	/**
	 *  Write a single char into the buffer
	 *
	 *  @param index The shifted location of the char
	 *  @param b The char to write into the buffer
	 */
	public void writeChar(int index, char b) {
		data[index - baseOffset] = b;
	}
	
	/**
	 *  Get a 4-byte little-endian value out of the buffer
	 *
	 *  @param index The shifted location of the value
	 *  @return The value that was read
	 */
	public long readLong(int index) {
		char b1 = readChar(index);
		char b2 = readChar(index + 1);
		char b3 = readChar(index + 2);
		char b4 = readChar(index + 3);
		
 		return 0xffffffffL & ((b4 << 24) + (b3 << 16) + (b2 << 8) + b1);
	}
	
	/**
	 *  Write a 4-byte little-endian value into the buffer
	 *
	 *  @param index The shifted location to write the value to
	 *  @param l The value to write into the buffer
	 */
	public void writeLong(int index, long l) {
		// Only the low 32 bits of l are stored, least significant byte first at index, so readLong
		// returns the value masked to 32 bits.
		char b1 = (char)((l >>> 24) & 0xff);
		char b2 = (char)((l >>> 16) & 0xff);
		char b3 = (char)((l >>> 8) & 0xff);
		char b4 = (char)((l) & 0xff);
		
		writeChar(index, b4);
		writeChar(index + 1, b3);
		writeChar(index + 2, b2);
		writeChar(index + 3, b1);
	}
	
	/**
	 *  Read a little-endian short out of the buffer
	 *  
	 *  @param index The shifted location of the short to be read
	 *  @return The short as an integer that was read
	 */
	public int readShort(int index) {
		char b1 = readChar(index);
		char b2 = readChar(index + 1);
		
		// Chars 0x34,0x12 read back as 0x1234.
		return 0xffff & ((b2 << 8) + (b1));
	}
	
	/**
	 *  Write a little-endian short into the buffer
	 *  
	 *  @param index The shifted location to write the short
	 *  @param s The short to write
	 */
	public void writeShort(int index, int s) {
		// Bits above 16 in s are dropped.
		char b1 = (char)((s >>> 8) & 0xff);
		char b2 = (char)((s) & 0xff);
		
		writeChar(index, b2);
		writeChar(index + 1, b1);
	}
}
