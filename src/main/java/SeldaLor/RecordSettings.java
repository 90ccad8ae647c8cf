package SeldaLor;

/** Settings held as a record whose values a caller takes as its inputs. */
public class RecordSettings extends UserAuth {
    public RecordSettings() {
    }

    /**
     * getData later returns this data through getParams.
     */
    public RecordSettings(ParamSet data) {
        super(data);
    }

    /** The values of the record. */
    public ParamSet getData() {
        // getData is getParams under the name that callers of the record use.
        return getParams();
    }
}
