package SeldaLor;

/**
 * Events of the EDI parser, in document order.
 * <ul>
 * <li>startGroup/endGroup: an interchange (ISA, UNB), functional group (GS, UNG), transaction
 * (ST, UNH) or loop, named by its first segment; text is the header or trailer segment.</li>
 * <li>startRecord/endRecord: one segment; index is its number in the document, text its raw text.</li>
 * <li>addValue: a simple element. startSection: a composite element at a position, followed by
 * one addField per component (value unescaped, text raw). addDetail: each occurrence of a
 * repeated element.</li>
 * <li>setPair: a property of the interchange (delimiters, sender, receiver, control number).</li>
 * <li>setCode and setMessage: a validation problem, when the parser is not strict.</li>
 * <li>addSegment: the summary of a segment after its elements: level (a ParserOptions PART_
 * value), message type as code, version as value, and the segment's flags.</li>
 * </ul>
 */
public interface ParserCallback {
	/**
	 * index counts segments from 1 across the whole document, a UNA included.
	 */
	void startRecord(String name, String path, int index, String text);

	void addValue(String name, String path, String value);

	void endRecord();

	void startSection(String name, String path, int index, String text);

	/**
	 * code is the error number (303 for a segment the grammar has no place for, 304 for other
	 * grammar problems); text is the message.
	 */
	void setCode(int code, String text);

	void setPair(String name, String value);

	/**
	 * path ends in the component name; value has release characters removed, text is as read.
	 */
	void addField(String name, String path, String value, String text);

	void startGroup(String name, String path, String text);

	void endGroup(String name, String path, String text);

	void setMessage(String message);

	void addDetail(String name, String path, String value, String text);

	/**
	 * flags combine the ParserCore FLAG_ bits (envelope, loop start, unknown, invalid).
	 */
	void addSegment(int index, String name, int level, String path, String code, String value, String text, int flags);
}
