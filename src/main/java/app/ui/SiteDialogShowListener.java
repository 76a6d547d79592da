package app.ui;

import android.content.DialogInterface;

import app.server.UserSite;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;

import org.amnezia.awg.activity.SplitListActivity;

public final class SiteDialogShowListener implements DialogInterface.OnShowListener {
    public final TextInputEditText input;

    public final SplitListActivity activity;

    public final UserSite site;

    public final AlertDialog dialog;

    public final TextInputLayout inputLayout;

    public final String siteId;

    public SiteDialogShowListener(TextInputEditText textInputEditText, TextInputLayout textInputLayout, AlertDialog alertDialog, String siteId, SplitListActivity splitListActivity, UserSite userSite) {
        this.dialog = alertDialog;
        this.input = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = splitListActivity;
        this.siteId = siteId;
        this.site = userSite;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The listener is attached once the dialog is showing. It gets the same input, layout,
        // existing id and site, so the save step sees what this dialog was opened with.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SiteSaveClickListener(this.input, this.inputLayout, this.dialog, this.siteId, this.activity, this.site));
    }
}
