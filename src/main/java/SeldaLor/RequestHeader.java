package SeldaLor;

/**
 * An HTTP header sent with the requests of a SharePoint service.
 */
public class RequestHeader extends CollectionItem {
	/**
	 * Name and value go to CollectionItem unchanged.
	 */
	public RequestHeader(String name, String value) {
		super(name, value);
	}
}
