package SeldaLor;

/**
 * A column type as written in DDL: a name with an optional size and scale.
 */
public class TypeSpec {
	private final String name;
	private final Integer size;
	private final Integer scale;

	public TypeSpec(String name, Integer size, Integer scale) {
		this.name = name;
		this.size = size;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public Integer getSize() {
		return size;
	}

	public Integer getScale() {
		return scale;
	}

	/** Reads NAME [ (size [, scale]) ]; a name of several words (DOUBLE PRECISION) is joined. */
	static TypeSpec parse(TokenReader reader) throws Exception {
		// The first token is taken as the name, whatever its kind.
		StringBuilder name = new StringBuilder(reader.consume().text);
		// Only PRECISION and VARYING join, e.g. "character varying" gives "CHARACTER VARYING".
		while (reader.current().isName() && (reader.current().isKeyword("PRECISION") || reader.current().isKeyword("VARYING"))) {
			name.append(' ').append(reader.consume().text);
		}
		Integer size = null;
		Integer scale = null;
		if (reader.accept("(")) {
			// A size that is not an integer throws NumberFormatException.
			size = Integer.valueOf(reader.consume().text);
			if (reader.accept(",")) {
				scale = Integer.valueOf(reader.consume().text);
			}
			reader.expect(")");
		}
		// "decimal(10,2)" gives DECIMAL, 10, 2. Size and scale stay null when not given.
		return new TypeSpec(name.toString().toUpperCase(), size, scale);
	}
}
