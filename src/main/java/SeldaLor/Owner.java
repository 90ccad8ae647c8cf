package SeldaLor;

/** The one an operation request is made for: a name (a user, a session or a job). */
class Owner {
    /**
     * Kept as given; a null name is not replaced.
     */
    private final String name;

    /**
     * The name is never checked here, so null or empty passes through.
     */
    Owner(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
