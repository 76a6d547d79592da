package app.ui;

import android.text.Editable;
import android.view.View;

import app.rednomadvpn.client.R;
import app.server.UserSite;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.amnezia.awg.activity.SplitListActivity;

public final class SiteSaveClickListener implements View.OnClickListener {

    public final TextInputEditText input;

    public final TextInputLayout inputLayout;

    public final SplitListActivity activity;

    public final AlertDialog dialog;

    public final String existing;

    public final UserSite site;

    public SiteSaveClickListener(TextInputEditText textInputEditText, TextInputLayout textInputLayout, AlertDialog alertDialog, String str, SplitListActivity splitListActivity, UserSite userSite) {
        this.input = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = splitListActivity;
        this.dialog = alertDialog;
        this.existing = str;
        this.site = userSite;
    }

    @Override
    public final void onClick(View view) {
        Editable text = this.input.getText();
        // Missing text is treated as an empty string, so the check below never sees null.
        String obj = text == null ? null : text.toString();
        String str = obj == null ? "" : obj;
        TextInputLayout textInputLayout = this.inputLayout;
        // When the text is blank, the split_err_empty error is shown on the layout and
        // nothing is launched.
        if (str.trim().isEmpty()) {
            SplitListActivity splitListActivity = this.activity;
            textInputLayout.setError(splitListActivity.getString(R.string.split_err_empty));
            return;
        }
        SplitListActivity splitListActivity2 = this.activity;
        AlertDialog alertDialog = this.dialog;
        // The button is disabled before the save is launched, so further clicks cannot start a
        // second save for the same dialog.
        alertDialog.getButton(-1).setEnabled(false);
        splitListActivity2.saveSite(alertDialog, textInputLayout, str, this.existing, this.site);
    }
}
