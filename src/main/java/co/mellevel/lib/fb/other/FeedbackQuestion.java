package co.mellevel.lib.fb.other;

/**
 * A feedback category with an optional hint for the detail the user may type. The state is 9
 * while the category is selected and 1 while it is not.
 */
public class FeedbackQuestion {
    private String category;
    private String detailHint;
    private String detail;
    private int state = 1;

    public FeedbackQuestion(String category, String detailHint) {
        this.category = category;
        this.detailHint = detailHint;
    }

    public String getCategory() {
        return category;
    }

    public String getDetailHint() {
        return detailHint;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
