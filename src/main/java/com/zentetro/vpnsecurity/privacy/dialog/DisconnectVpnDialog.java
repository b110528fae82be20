/*
 * Shows a caller-supplied view as the content of a cancelable AlertDialog. The view is detached
 * from any earlier parent first.
 */
package com.zentetro.vpnsecurity.privacy.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class DisconnectVpnDialog extends AlertDialog {
    private View rootView;

    public DisconnectVpnDialog(@NonNull Context context, View rootView) {
        super(context, true, null);
        this.rootView = rootView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (rootView == null)
            return;

        // A view may have only one parent, so setContentView would throw while the view is still
        // attached elsewhere.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeAllViews();
        }

        setContentView(rootView);
    }
}
