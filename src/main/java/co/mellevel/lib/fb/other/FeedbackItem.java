package co.mellevel.lib.fb.other;

/**
 * One row of the feedback list: its type (0 header, 1 question, any other value the footer), the
 * data it shows and whether the user ticked it.
 */
public class FeedbackItem<T> {
    private int itemType;
    private T data;
    private boolean checked;

    public FeedbackItem(int itemType, T data) {
        this.itemType = itemType;
        this.data = data;
    }

    public int getItemType() {
        return itemType;
    }

    public T getData() {
        return data;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
