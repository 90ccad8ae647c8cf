package SeldaLor;

import java.util.Properties;

/**
 * Where a SharePoint service works: the site URL, the user and the connection properties.
 */
public class ServiceContext {
	private final String siteUrl;
	private final String userName;
	private final Properties properties;

	public ServiceContext(String siteUrl, String userName, Properties properties) {
		this.siteUrl = siteUrl;
		this.userName = userName;
		// Null properties become an empty set, so getProperty then gives null for every name.
		this.properties = properties == null ? new Properties() : properties;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public String getUserName() {
		return userName;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	/**
	 * Writes a message of a category to the log file of the "logfile" property, when its level is
	 * at most the "verbosity" property (1 by default); without a log file nothing is written. A
	 * log that cannot be written does not stop the work that logs.
	 */
	public void write(int level, String category, String message) {
		String file = getProperty("logfile");
		if (PlatformUtil.isEmpty(file)) {
			return;
		}
		LogManager log = LogManager.getLog(file);
		// Verbosity is read on every write, so a changed property applies from the next message
		// on.
		log.setVerbosity(PlatformUtil.toInt(getProperty("verbosity"), 1));
		try {
			// Category and message are separated by a tab.
			log.write(level, category + "\t" + message);
		} catch (java.io.IOException e) {
			// Only an IOException is caught and reported to standard error; the caller goes on.
			System.err.println(category + " " + message + " (log not written: " + e.getMessage() + ")");
		}
	}
}
