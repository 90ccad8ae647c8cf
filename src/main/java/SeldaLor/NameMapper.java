package SeldaLor;

import java.util.Locale;

/**
 * Maps names to the case a source expects: mode 0 upper case, 1 lower case, any other mode (e.g. -1)
 * leaves them as they are. A name that does not change is returned as the same object.
 */
public class NameMapper {
	public static final int UPPER = 0;
	public static final int LOWER = 1;

	public static QualifiedName map(QualifiedName name, int mode) {
		// A null name, or any mode other than UPPER or LOWER, returns the argument itself.
		if (name == null || (mode != UPPER && mode != LOWER)) {
			return name;
		}
		String mapped = fold(name.getName(), mode);
		// An unchanged name is not cloned, so == tells whether mapping changed it.
		if (mapped == null || mapped.equals(name.getName())) {
			return name;
		}
		// The argument is left as it was; only the clone's name is folded.
		QualifiedName result = (QualifiedName) name.clone();
		result.setName(mapped);
		return result;
	}

	/** A name given as a QualifiedName or as its text (a column's name), mapped as a QualifiedName. */
	public static QualifiedName map(Object name, int mode) {
		if (name == null || name instanceof QualifiedName) {
			return map((QualifiedName) name, mode);
		}
		return map(new QualifiedName(name.toString()), mode);
	}

	private static String fold(String s, int mode) {
		if (s == null) {
			return null;
		}
		// Locale.ROOT makes the folding the same under every default locale, so there is no
		// dotless i under a Turkish locale.
		return mode == UPPER ? s.toUpperCase(Locale.ROOT) : s.toLowerCase(Locale.ROOT);
	}
}
