/*
 * Extends RecordFilter to clear the groupStart mark on repeated group starts, using groupSeen to
 * track whether one has already passed since the last matches call.
 */
package SeldaLor;

class ResetOnceFilter extends RecordFilter
{
  private boolean groupSeen = false;
  public ResetOnceFilter(FilterDefinition definition, boolean firstFlag, boolean secondFlag) {
    super(definition, firstFlag, secondFlag);
  }

  @Override
  protected boolean matches(Node node)
    throws Exception
  {
    // Resetting here lets each matches call start a fresh group.
    this.groupSeen = false;
    return super.matches(node);
  }
  // only the first record after each match keeps its group start flag
  @Override
  protected Record filterRecord(Record record) throws Exception {
    if (record.groupStart) {
      // Later flagged records lose the mark before the base filter sees them.
      if (this.groupSeen) record.groupStart = false; else
        this.groupSeen = true;
    }
    return super.filterRecord(record);
  }
}
