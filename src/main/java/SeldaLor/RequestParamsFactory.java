package SeldaLor;

/** Makes the empty input records that jobs fill and hand to the jobs they run. */
public class RequestParamsFactory {
    public static RequestParams create() {
        // Each call gives a new, separate UserAuth record.
        return new UserAuth();
    }
}
