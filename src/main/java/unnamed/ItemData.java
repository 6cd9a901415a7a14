package unnamed;

/**
 * Plain holder with public mutable fields. Unset fields keep Java defaults: false and null.
 */
public final class ItemData {
    public boolean enabled;
    public String[] values;
    public String note;
    public String label;
    public String output;
}
