package SeldaLor;

/**
 * A folder of a SharePoint list or library: its name and server-relative URL.
 */
public class Folder {
	private final String name;
	private final String url;

	public Folder(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	/**
	 * The URL is kept as given, with no check or normalizing.
	 */
	public String getUrl() {
		return url;
	}
}
