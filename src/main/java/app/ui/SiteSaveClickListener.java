/*
 * Click handler for a dialog's positive button. It reads the site text and rejects blank input
 * with an error on the layout. Otherwise it disables the button and hands the raw text, the
 * dialog, the layout, the existing id and the site to SplitListActivity.saveSite.
 */
package app.ui;

import android.text.Editable;
import android.view.View;

import app.rednomadvpn.client.R;
import app.server.UserSite;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;

import org.amnezia.awg.activity.SplitListActivity;

public final class SiteSaveClickListener implements View.OnClickListener {

    public final TextInputEditText input;

    public final TextInputLayout inputLayout;

    public final SplitListActivity activity;

    public final AlertDialog dialog;

    public final String siteId;

    public final UserSite site;

    public SiteSaveClickListener(TextInputEditText textInputEditText, TextInputLayout textInputLayout, AlertDialog alertDialog, String siteId, SplitListActivity splitListActivity, UserSite userSite) {
        this.input = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = splitListActivity;
        this.dialog = alertDialog;
        this.siteId = siteId;
        this.site = userSite;
    }

    @Override
    public final void onClick(View view) {
        Editable text = this.input.getText();
        // A null Editable becomes the empty string, so it takes the blank-input branch below
        // instead of failing.
        String entry = text == null ? "" : text.toString();
        // When the text is blank, the split_err_empty error is shown on the layout and
        // nothing is launched.
        if (entry.trim().isEmpty()) {
            this.inputLayout.setError(this.activity.getString(R.string.split_err_empty));
            return;
        }
        // The button is disabled before saveSite starts, so further taps on the same dialog cannot
        // start a second save; nothing here enables it again.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // entry is passed untrimmed; only the blank check above uses the trimmed form.
        this.activity.saveSite(this.dialog, this.inputLayout, entry, this.siteId, this.site);
    }
}
