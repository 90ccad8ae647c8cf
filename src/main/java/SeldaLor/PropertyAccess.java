package SeldaLor;

/** A get or a set of one named property: "Name" asks for its value, "Name=value" sets it. */
public class PropertyAccess {
    private final String name;
    private final String value;

    public PropertyAccess(String setting) {
        int eq = setting.indexOf('=');
        // Splits at the first '=', so the value may itself hold '='. Both parts are trimmed: " a =
        // b=c " gives name "a" and value "b=c".
        this.name = (eq < 0 ? setting : setting.substring(0, eq)).trim();
        this.value = eq < 0 ? null : setting.substring(eq + 1).trim();
    }

    public String getName() { return name; }

    public boolean isNamed(String n) { return name.equalsIgnoreCase(n); }

    public boolean isQuery() { return value == null; }

    public int getIntValue() {
        try {
            // A query has a null value, which also ends in the integer error.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ProtocolException(320, "The value of '" + name + "' must be an integer: '" + value + "'.");
        }
    }
}
