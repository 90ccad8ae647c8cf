package SeldaLor;

/**
 * Describes the installed licence. This program carries no licence code, so none is ever
 * installed.
 */
public class LicenseInfo {
  public static String getLicenseDesc() {
    return "No license is installed on this machine (node id " + LicenseManager.LIC_GETNODEID() + ").";
  }
}
