package SeldaLor;

/**
 * YesNo under the name grantees use; its constants are the YesNo values.
 */
public interface Permission {
	/**
	 * These are the same YesNo objects, so a Permission constant is the matching YesNo value
	 * itself.
	 */
	YesNo YES = YesNo.YES;
	YesNo NO = YesNo.NO;

	String name();
}
