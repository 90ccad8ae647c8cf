package SeldaLor;

import java.util.Hashtable;

/**
 * A message grammar: the segment structure, the record definitions it uses, and what its file name
 * tells: name format 0 (X12, e.g. 850004010.py: transaction 850, version 00401) or 1 (EDIFACT,
 * e.g. ORDERSD96AUN.py: message ORDERS, version D96A).
 */
class RecordStructure
{
    /**
     * Stays -1 until a file name has been read, which is neither format 0 nor 1.
     */
    private int nameFormat = -1;
    private String filePrefix = "";
    private String fileCode = "";
    /**
     * Keys are segment tags. getRecordDef casts each value, so only RecordDef values may be
     * stored.
     */
    private Hashtable recordDefs = new Hashtable();
    private SegmentDef segment;

    public int getNameFormat() { return nameFormat; }
    public void setNameFormat(int nameFormat) { this.nameFormat = nameFormat; }

    /** The transaction set or message type. */
    public String getFilePrefix() { return filePrefix; }
    public void setFilePrefix(String filePrefix) { this.filePrefix = filePrefix; }

    /** The version code. */
    public String getFileCode() { return fileCode; }
    public void setFileCode(String fileCode) { this.fileCode = fileCode; }

    public Hashtable getRecordDefs() { return recordDefs; }
    public void setRecordDefs(Hashtable recordDefs) { this.recordDefs = recordDefs; }

    /**
     * Null when the grammar defines no record for the tag. A null tag throws, as Hashtable allows
     * no null keys.
     */
    public RecordDef getRecordDef(String tag) { return (RecordDef) recordDefs.get(tag); }

    /** The root segment (ST or UNH), with the rest of the message nested under it. */
    public SegmentDef getSegment() { return segment; }
    public void setSegment(SegmentDef segment) { this.segment = segment; }
}
