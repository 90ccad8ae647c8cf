package SeldaLor;

import java.util.List;
import java.util.Vector;

/** One item of a feed: the attributes of a ParamSet, as the value providers and feed formatters see it, and as a record of a system table's rows. */
public class FeedItem extends UserAuth {
    private final ParamSet params;

    public FeedItem(ParamSet params) {
        this(params, false);
    }

    /** With detach set, the item keeps its own copy, so later changes to the set do not show. */
    public FeedItem(ParamSet params, boolean detach) {
        // A null set gives an empty item; with detach, select("*", false) supplies the item's own
        // copy.
        super(params == null ? new ParamSet() : detach ? params.select("*", false) : params);
        // Reads back what the superclass holds, so both refer to the same set.
        this.params = super.getParams();
    }

    public ParamSet getParams() {
        return params;
    }

    public String getValue(String attr) {
        return params.getString(attr, false);
    }

    public Vector getValues(String attr) {
        return params.getValues(attr, false);
    }

    public List<String> getNames() {
        return params.names();
    }
}
