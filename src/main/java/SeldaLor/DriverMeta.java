package SeldaLor;

/**
 * What a target database driver needs the SQL writer to know: how names are quoted, how values
 * are written and the parameter marker. nameFormatter and defaults are those of the default
 * driver.
 */
public abstract class DriverMeta {
	public static NameFormatter nameFormatter = new NameFormatter();
	public static DriverMeta defaults = new DriverMeta() {
		@Override
		public String getDriverName() {
			return "";
		}

		@Override
		protected DriverMeta createDriver() {
			// The default driver is its own kind, so createDriver returns this same instance.
			return this;
		}
	};

	private FormatProvider formatProvider = new FormatProvider();

	public abstract String getDriverName();

	/** A driver of this kind. */
	protected abstract DriverMeta createDriver();

	public String getParameterMarker() {
		return "?";
	}

	public FormatProvider getFormatProvider() {
		return formatProvider;
	}

	public void setFormatProvider(FormatProvider formatProvider) {
		// A null argument installs a fresh FormatProvider, so getFormatProvider never returns
		// null.
		this.formatProvider = formatProvider == null ? new FormatProvider() : formatProvider;
	}
}
