package SeldaLor;

/**
 * Describes the installed licence. This program carries no licence code, so none is ever
 * installed.
 */
public class LicenseInfo {
  public static String getLicenseDesc() {
    // The node id is read on every call, so this throws IllegalStateException whenever that id
    // can't be read.
    return "No license is installed on this machine (node id " + LicenseManager.LIC_GETNODEID() + ").";
  }

  /** What --license and the licence procedures answer. */
  public static String getInstallRefusal() {
    return "No license can be installed: this program has no license installer. " + getLicenseDesc();
  }
}
