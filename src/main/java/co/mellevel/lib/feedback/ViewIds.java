package co.mellevel.lib.feedback;

import com.vpn.hub.R;

/**
 * Views the feedback list binds.
 */
public class ViewIds {
    public static final int cb_question = R.id.cb_question;
    public static final int tv_category = R.id.tv_category;
    public static final int layout_expand = R.id.layout_expand;
    public static final int et_question_detail = R.id.et_question_detail;
    public static final int et_email = R.id.et_email;
    public static final int tv_contact_us = R.id.tv_contact_us;
}
