package co.mellevel.lib.feedback;

import com.vpn.hub.R;

/**
 * Layouts the feedback list inflates.
 */
public class LayoutIds {
    public static final int item_header = R.layout.item_header;
    public static final int item_question = R.layout.item_question;
    public static final int item_footer = R.layout.item_footer;
}
