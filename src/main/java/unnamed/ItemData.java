/*
 * Plain mutable holder; the object and array fields start null and multipleChoice starts false.
 */
package unnamed;

public final class ItemData {
    public boolean multipleChoice;
    public String[] values;
    public String note;
    public String text;
    public String answer;
}
