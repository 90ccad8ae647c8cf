package SeldaLor;

/**
 * A subsite of a SharePoint site: its title and URL.
 */
public class Subsite {
	private final String title;
	private final String url;

	/**
	 * Both values are kept as given, null included.
	 */
	public Subsite(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
