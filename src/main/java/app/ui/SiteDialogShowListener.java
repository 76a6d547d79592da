package app.ui;

import android.content.DialogInterface;

import app.server.UserSite;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.amnezia.awg.activity.SplitListActivity;

public final class SiteDialogShowListener implements DialogInterface.OnShowListener {
    public final TextInputEditText input;

    public final SplitListActivity activity;

    public final UserSite site;

    public final AlertDialog dialog;

    public final TextInputLayout inputLayout;

    public final String existing;

    public SiteDialogShowListener(TextInputEditText textInputEditText, TextInputLayout textInputLayout, AlertDialog alertDialog, String str, SplitListActivity splitListActivity, UserSite userSite) {
        this.dialog = alertDialog;
        this.input = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = splitListActivity;
        this.existing = str;
        this.site = userSite;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // -1 is the value of DialogInterface.BUTTON_POSITIVE. The listener is attached once the
        // dialog is showing. It gets the same input, layout, existing name and site, so the save
        // step sees what this dialog was opened with.
        this.dialog.getButton(-1).setOnClickListener(new SiteSaveClickListener(this.input, this.inputLayout, this.dialog, this.existing, this.activity, this.site));
    }
}
