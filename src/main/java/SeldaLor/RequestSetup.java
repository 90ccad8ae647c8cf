package SeldaLor;

/**
 * What a request to a source is set up with: the user, password, flags and query.
 */
public class RequestSetup {
	private String userName;
	private String password;
	/**
	 * Kept exactly as given; zero until setFlags is called.
	 */
	private int flags;
	/**
	 * Null until setQuery is called.
	 */
	private SqlQuery query;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setQuery(SqlQuery query) {
		this.query = query;
	}

	public SqlQuery getQuery() {
		return query;
	}
}
