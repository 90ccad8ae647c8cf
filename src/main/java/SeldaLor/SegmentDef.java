package SeldaLor;

import java.util.Vector;

/**
 * A segment's place in a message structure: its tag, how often it may occur and, when it opens a
 * loop, the segments nested under it.
 */
class SegmentDef
{
    private String tag;
    private int minOccurs = 0;
    private int maxOccurs = 1;
    private final Vector<SegmentDef> segments = new Vector<SegmentDef>();

    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    public int getMinOccurs() { return minOccurs; }
    public void setMinOccurs(int minOccurs) { this.minOccurs = minOccurs; }

    public int getMaxOccurs() { return maxOccurs; }
    public void setMaxOccurs(int maxOccurs) { this.maxOccurs = maxOccurs; }

    public void addSegment(SegmentDef segment) { segments.add(segment); }
    public Vector<SegmentDef> getSegments() { return segments; }

    /** A segment with nested segments opens a loop. */
    public boolean hasLevels() { return !segments.isEmpty(); }
}
