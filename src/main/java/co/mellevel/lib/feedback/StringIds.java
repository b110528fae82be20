package co.mellevel.lib.feedback;

import com.vpn.hub.R;

/**
 * Strings the feedback list shows.
 */
public class StringIds {
    public static final int fb_text_required = R.string.fb_text_required;
    public static final int fb_contact_us = R.string.fb_contact_us;
    public static final int fb_contact_us_item = R.string.fb_contact_us_item;
    public static final int ac_fb_format_email_content = R.string.ac_fb_format_email_content;
}
