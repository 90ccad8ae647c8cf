package SeldaLor;

/** The coreInstallLicense operation (the SYS_*LICENSE procedures): refused, as --license refuses it. */
public class InstallLicenseOperation implements Cursor {
	public void execute(Context context) throws ConnectorException {
		// This always throws, whatever the context holds, so nothing is installed.
		throw new InfoException("SharePointException", LicenseInfo.getInstallRefusal());
	}

	public String getDescription() {
		return "coreInstallLicense";
	}
}
