package SeldaLor;

/**
 * A set of option flags made from a preset: optionBits are the options asked for, presetFlags the
 * flags the preset always sets; applyOptions combines them into the effective flags.
 */
public class PresetBase implements Cloneable {
  protected int optionBits = 0;
  protected int presetFlags = 0;
  protected int flags = 0;

  public void applyOptions() {
    // Overwrites flags, so setFlag changes made before this call are lost.
    flags = optionBits | presetFlags;
  }

  public int getFlags() {
    return flags;
  }

  public void setFlag(int flag, boolean on) {
    // flag may hold several bits; all of them are set or cleared together.
    flags = on ? flags | flag : flags & ~flag;
  }

  public void copyTo(PresetBase target) {
    target.optionBits = optionBits;
    target.presetFlags = presetFlags;
    target.flags = flags;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone gets its own copies of the three int fields.
    return super.clone();
  }
}
