package SeldaLor;

/**
 * EDI Virtual File Header Record.
 */
class VirtualFileHeader  {
// The 'Virtual File Header' EDI Virtual File extension that accompanies the 'Header' message
	private String virtualFileName;
	/**
	 * Date and time are 6+6 chars for formats below 2, and 8+10 chars for formats 2 and up.
	 */
	private String virtualFileDate;
	private String virtualFileTime;
	private String reserved;
	private String destination;
	private String originator;
	private byte[] userData;
	private byte[] internalHeaders;
// The 'Virtual File Reason Text Sub-System' EDI Virtual File extension that accompanies the 'Reason' message
	private String creator;
	private String reasonText;
	private int reasonCode;
	private boolean complete;

	public VirtualFileHeader() {
		reset();
	}

	/**
	 * Empty strings and arrays rather than nulls, and complete starts true.
	 */
	private void reset() {
		virtualFileName = "";
		virtualFileDate = "";
		virtualFileTime = "";
		reserved = "";
		destination = "";
		originator = "";
		userData = new byte[] {};
		internalHeaders = new byte[] {};
		creator = "";
		reasonText = "";
		reasonCode = 0;
		complete = true;
	}

	// getters

	/**
	 * Returns the name of the virtual file this record pertains to.
	 */
	public String getVirtualFileName() {
		return (virtualFileName);
	}

	/**
	 * Returns the date and time as a date string
	 */
	public String convertToDateTime(String format) {
		return (FileHeader.formatDateTime(this.virtualFileDate, this.virtualFileTime, format));
	}

	/**
	 * Returns the destination of the virtual file.
	 */
	public String getDestination() {
		return (destination);
	}

	/**
	 * Returns the originator of the virtual file.
	 */
	public String getOriginator() {
		return (originator);
	}

	/**
	 * Returns the user data for use in user exits.
	 */
	public byte[] getUserData() {
		return (userData);
	}
	
	public String getUserDataString() {
		if (userData.length == 0) {
			return "";
		} else {
			// Empty arrays are returned as "" without a call to ByteUtil.
			return ByteUtil.toText(userData);
		}
	}

	/**
	 * Returns the internal headers for passing meta data between parsers.
	 */
	public byte[] getInternalHeaders() {
		return (internalHeaders);
	}
	
	public String getInternalHeadersString() {
		if (internalHeaders.length == 0) {
			return "";
		} else {
			return ByteUtil.toText(internalHeaders);
		}
	}

	/**
	 * Returns the system code of the software that created the Error Record.
	 */
	public String getCreator() {
		return (creator);
	}

	/**
	 * Returns the reason for failure.
	 */
	public String getReasonText() {
		return (reasonText);
	}

	/**
	 * Returns the reason code.
	 */
	public int getReasonCode() {
		return (reasonCode);
	}

	/**
	 * Returns whether a contained error record is complete or not.
	 */
	public boolean isComplete() {
		return (complete);
	}
	
	// setters

	/**
	 * Sets the name of the virtual file this record pertains to.
	 */
	public void setVirtualFileName(String virtualFileName) {
		this.virtualFileName = virtualFileName;
	}

	/**
	 * Sets the virtual file date and time from a date/time string
	 */
	public void setDateTime(String dateTime, int encoding) {
		// For encoding 2 or more, the first 8 chars become the date and the rest the time;
		// otherwise the split is at 6.
		String s = FileHeader.parseDateTime(dateTime, encoding);
		if (encoding >= 2) {
			this.virtualFileDate = s.substring(0,8);
			this.virtualFileTime = s.substring(8);
		} else {
			this.virtualFileDate = s.substring(0, 6);
			this.virtualFileTime = s.substring(6);
		}
	}
	
	/**
	 * Sets the destination of the virtual file.
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Sets the originator of the virtual file.
	 */
	public void setOriginator(String originator) {
		this.originator = originator;
	}

	/**
	 * Sets the user data for use in user exits.
	 */
	public void setUserData(String userData) {
		// The empty check has no effect on the result: fromText always runs afterwards, including
		// for null.
		if (userData == null || userData.length() == 0)
			this.userData = new byte[] {};
		this.userData = ByteUtil.fromText(userData);
	}

	/**
	 * Sets the internal headers for passing meta data between parsers.
	 */
	public void setInternalHeaders(String internalHeaders) {
		if (internalHeaders == null || internalHeaders.length() == 0)
			this.internalHeaders = new byte[] {};
		this.internalHeaders = ByteUtil.fromText(internalHeaders);
	}

	/**
	 * Sets the system code of the software that created the Error Record.
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Sets the reason for failure if it is not set already
	 */
	public void setReasonTextIfEmpty(String reasonText) {
		// Null or empty text counts as unset.
		if (this.reasonText == null || this.reasonText.length() == 0) {
			this.reasonText = reasonText;
		}
	}
	
	/**
	 * Sets the reason for failure.
	 */
	public void setReasonText(String reasonText) {
		this.reasonText = reasonText;
	}

	/**
	 * Sets the reason code if it is not set already
	 */
	public void setReasonCodeIfUnset(int reasonCode) {
		// Zero counts as unset, so a real code of 0 can be replaced.
		if (this.reasonCode == 0) {
			this.reasonCode = reasonCode;
		}
	}

	/**
	 * Sets the reason code.
	 */
	public void setReasonCode(int reasonCode) {
		this.reasonCode = reasonCode;
	}
	
	/**
	 * Sets whether a contained error record is complete or not.
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 *  Read from raw data.
	 */
	public void parseRecord(byte[] data, int startAt, int format) {
		reset();

		// Offset 0 holds the record type char, so the name starts at offset 1 and is 26 chars
		// long.
		this.virtualFileName = ByteUtil.readString(data, startAt + 1, 26).trim();
		if (format < 2) {
			this.virtualFileDate = ByteUtil.readString(data, startAt + 36, 6);
			this.virtualFileTime = ByteUtil.readString(data, startAt + 42, 6);
		} else {
			this.virtualFileDate = ByteUtil.readString(data, startAt + 30, 8);
			this.virtualFileTime = ByteUtil.readString(data, startAt + 38, 10);
		}
		this.reserved = ByteUtil.readString(data, startAt + 48, 8).trim();
		this.destination = ByteUtil.readString(data, startAt + 56, 25).trim();
		this.originator = ByteUtil.readString(data, startAt + 81, 25).trim();

		// if user/internal headers follow, read them
		if (format == 3) {
			checkRange(data, startAt + 106, 2);
			int len = RecordOutputStream.decodeLength(data[startAt + 106], data[startAt + 107]);
			checkRange(data, startAt + 108, len);
			this.userData = ByteUtil.copy(data, startAt + 108, len);
			// The internal-header length follows directly after the user data, e.g. with len 10 it
			// sits at startAt + 118.
			int idx = 108 + len + startAt;
			checkRange(data, idx, 2);
			len = RecordOutputStream.decodeLength(data[idx], data[idx + 1]);
			checkRange(data, idx + 2, len);
			this.internalHeaders = ByteUtil.copy(data, idx + 2, len);
		}
	}
	
	/**
	 *  Read error record from raw data.
	 */
	public void parseReasonRecord(byte[] data, int startAt, int format) {
		reset();

		this.virtualFileName = ByteUtil.readString(data, startAt + 1, 26).trim();
		this.virtualFileDate = ByteUtil.readString(data, startAt + (format < 2 ? 36 : 33), format < 2 ? 6 : 8);
		this.virtualFileTime = ByteUtil.readString(data, startAt + (format < 2 ? 42 : 41), format < 2 ? 6 : 10);
		// Format 1 has 9 reserved bytes and a 6-char date and time, so its later fields sit 3 bytes earlier.
		if (format < 2) startAt -= 3;

		this.destination = ByteUtil.readString(data, startAt + 51, 25).trim();
		this.originator = ByteUtil.readString(data, startAt + 76, 25).trim();
		this.creator = ByteUtil.readString(data, startAt + 101, 25).trim();
		// Throws NumberFormatException when the 2-char code or the 3-char text length is not
		// numeric.
		this.reasonCode = Integer.parseInt(ByteUtil.readString(data, startAt + 126, 2));
		int remarksLength = Integer.parseInt(ByteUtil.readString(data, startAt + 128, 3));
		checkRange(data, startAt + 131, remarksLength);
		this.reasonText = ByteUtil.readString(data, startAt + 131, remarksLength);
		if (format == 3) {
			checkRange(data, startAt + 131 + remarksLength, 2);
		}
		// Both length-prefixed sections are read for format 3, even when the user data is empty.
		if (format == 3) {
			int idx = startAt + 131 + remarksLength;
			int len = RecordOutputStream.decodeLength(data[idx], data[idx + 1]);
			checkRange(data, idx + 2, len);
			this.userData = ByteUtil.copy(data, idx + 2, len);
			idx += 2 + len;
			checkRange(data, idx, 2);
			len = RecordOutputStream.decodeLength(data[idx], data[idx + 1]);
			checkRange(data, idx + 2, len);
			this.internalHeaders = ByteUtil.copy(data, idx + 2, len);
		}
	}

	private static void checkRange(byte[] data, int offset, int length) {
		// Written as data.length - length so the check cannot overflow, e.g. offset 5 with length
		// 10 on 12 bytes fails.
		if (offset < 0 || length < 0 || offset > data.length - length) {
			throw new IllegalArgumentException("Record data is shorter than the declared length.");
		}
	}

	/**
	 * Copy the header information.
	 */
	public void copyFrom(FileHeader header) {
		this.virtualFileName = header.getVirtualFileName();
		this.virtualFileDate = header.getDate();
		this.virtualFileTime = header.getTime();
		this.reserved = header.getReserved();
		this.destination = header.getDestination();
		this.originator = header.getOriginator();
		this.userData = header.getUserData();
	}

	/**
	 *  Write the raw data.
	 */
	public void writeRecord(RecordOutputStream ostream, int encVersion, UserExit builtExit, Object ref, boolean writable) {
		ostream.writeText("E");
		ostream.writeField(virtualFileName, 26, "Virtual File Name");
		if (encVersion >= 2) {
			// Format 2 and up uses 3 reserved chars plus 8+10 for date and time, which keeps the
			// same width as 9+6+6.
			ostream.writeField("", 3, "Reserved");
			ostream.writeField(virtualFileDate, 8, "Virtual File Date");
			ostream.writeField(virtualFileTime, 10, "Virtual File Time");
		} else {
			ostream.writeField("", 9, "Reserved");
			ostream.writeField(virtualFileDate, 6, "Virtual File Date");
			ostream.writeField(virtualFileTime, 6, "Virtual File Time");
		}

		// The reserved 8-char slot is always written blank; the stored reserved value is not used.
		ostream.writeField("", 8, "User Data");
		ostream.writeField(destination, 25, "Destination");
		ostream.writeField(originator, 25, "Originator");

		if (encVersion == 3) {
			if (writable) {
				byte b[] = userData;
				byte c[] = internalHeaders;
				// Lengths are written big-endian in two bytes, so data over 65535 bytes loses its
				// high bits.
				ostream.writeByte(b.length >> 8 & 0xff);
				ostream.writeByte(b.length & 0xff);
				ostream.write(b);
				ostream.writeByte(c.length >> 8 & 0xff);
				ostream.writeByte(c.length & 0xff);
				ostream.write(c);
			} else if (builtExit != null) {
				// Without writable data, the user exit rebuilds the internal headers from this
				// record's toBytes form, and the result replaces the stored headers.
				byte mappedData[] = userData;
				HeaderMapper cur = new HeaderMapper(null, ref);
				cur.setStrict(false);
				cur.addSetting("IncludeHeaders=false");
				cur.addSetting("IncludeInternalHeaders=false");
				cur.setExit(builtExit);
				cur.setInput(toBytes(encVersion));
				cur.setAppend(false);
				cur.process();
				byte newInternalHeaders[] = cur.getOutput();
				ostream.writeByte(mappedData.length >> 8 & 0xff);
				ostream.writeByte(mappedData.length & 0xff);
				ostream.write(mappedData);
				ostream.writeByte(newInternalHeaders.length >> 8 & 0xff);
				ostream.writeByte(newInternalHeaders.length & 0xff);
				ostream.write(newInternalHeaders);
				internalHeaders = newInternalHeaders;
			} else {
				// Four zero bytes are two empty length prefixes.
				ostream.write(new byte[] {0, 0, 0, 0});
				userData = new byte[] {};
				internalHeaders = new byte[] {};
			}
		} else {
			userData = new byte[] {};
			internalHeaders = new byte[] {};
		}
	}

	/**
	 *  Write error raw data.
	 */
	public void writeReasonRecord(RecordOutputStream ostream, int encVersion, UserExit builtExit, Object ref, boolean writable) {
		// An empty creator defaults to the originator.
		if (creator.length() == 0)
			creator = originator;
		if (reasonText == null)
			reasonText = "";
		byte[] reasonTextBytes = ByteUtil.getBytes(reasonText);

		ostream.writeText("N");
		ostream.writeField(virtualFileName, 26, "Virtual File Name");
		if (encVersion >= 2) {
			ostream.writeField("", 6, "Reserved");
			ostream.writeField(virtualFileDate, 8, "Virtual File Date");
			ostream.writeField(virtualFileTime, 10, "Virtual File Time");
		} else {
			ostream.writeField("", 9, "Reserved");
			ostream.writeField(virtualFileDate, 6, "Virtual File Date");
			ostream.writeField(virtualFileTime, 6, "Virtual File Time");
		}
		ostream.writeField(destination, 25, "Destination");
		ostream.writeField(originator, 25, "Originator");
		ostream.writeField(creator, 25, "Creator");
		ostream.writeNumber(reasonCode, 2, "Reason code");
		// The length counts bytes, not chars, in a 3-digit field.
		ostream.writeNumber(reasonTextBytes.length, 3, "Reason text length");
		ostream.write(reasonTextBytes);

		if (encVersion == 3) {
			if (writable) {
				byte b[] = userData;
				byte c[] = internalHeaders;
				ostream.writeByte(b.length >> 8 & 0xff);
				ostream.writeByte(b.length & 0xff);
				ostream.write(b);
				ostream.writeByte(c.length >> 8 & 0xff);
				ostream.writeByte(c.length & 0xff);
				ostream.write(c);
			} else if (builtExit != null) {
				byte mappedData[] = userData;
				HeaderMapper cur = new HeaderMapper(null, ref);
				cur.setStrict(false);
				cur.addSetting("IncludeHeaders=false");
				cur.addSetting("IncludeInternalHeaders=false");
				cur.setExit(builtExit);
				cur.setInput(toBytes(encVersion));
				cur.setAppend(false);
				cur.process();
				byte newInternalHeaders[] = cur.getOutput();
				ostream.writeByte(mappedData.length >> 8 & 0xff);
				ostream.writeByte(mappedData.length & 0xff);
				ostream.write(mappedData);
				ostream.writeByte(newInternalHeaders.length >> 8 & 0xff);
				ostream.writeByte(newInternalHeaders.length & 0xff);
				ostream.write(newInternalHeaders);
				internalHeaders = newInternalHeaders;
			} else {
				ostream.write(new byte[] {0, 0, 0, 0});
				userData = new byte[] {};
				internalHeaders = new byte[] {};
			}
		} else {
			userData = new byte[] {};
			internalHeaders = new byte[] {};
		}
	}

	public byte[] toBytes(int encVersion) {
		RecordOutputStream os = new RecordOutputStream(false);
		os.writeField(virtualFileName, 26, "Virtual File Name");
		if (encVersion >= 2) {
			os.writeField(virtualFileDate, 8, "Virtual File Date");
			os.writeField(virtualFileTime, 10, "Virtual File Time");
		} else {
			os.writeField(virtualFileDate, 6, "Virtual File Date");
			os.writeField(virtualFileTime, 6, "Virtual File Time");
		}
		os.writeField(destination, 25, "Destination");
		os.writeField(originator, 25, "Originator");

		// The creator is only part of the bytes when a reason code is set and the record is
		// complete.
		if (reasonCode != 0 && complete)
			os.writeField(creator, 25, "Creator");

		os.write(userData);

		return os.toByteArray();
	}
}
