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
}
