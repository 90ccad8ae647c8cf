package SeldaLor;

public class PresetOptions extends PresetBase {

  public PresetOptions() {
    super();
    // The option bits must be set before applyOptions runs.
    this.optionBits = 0xE0;
    this.presetFlags = 0x90; 
    this.applyOptions();
  }

  /**
   * Clone the current instance.
   * @return The cloned object.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Starts from a fresh preset and then copies this instance's state over it.
    PresetOptions sr = new PresetOptions();
    this.copyTo(sr);
    return sr;
  }


}
