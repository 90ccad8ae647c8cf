package SeldaLor;

/**
 * Receives parse events: records, their fields, segment boundaries, binary fields and bytes
 * outside fields.
 */
public interface RecordHandler extends ParserCallback
{
	/** handle the processed field */
	public void handleField(String id, int fieldNum, String data);

	/** handle the start of a new record */
	public void handleRecord(String id, String segName, boolean root, long recNum, String name);

	/** segments */
	public void onSegmentStart(int segNum);
	public void onRecordName(int segNum, String name);
	public void onNamedValue(int segNum, String name);
	public void onSegmentEnd(int segNum);

	/** handle binary fields */
	public void handleBinary(int fieldNum, long recNum, int segNum, byte[] data);

	/** handle bytes that are not part of a field */
	public void handleBytes(String id, byte[] abData);
}
