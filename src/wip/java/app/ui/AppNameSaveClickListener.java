package app.ui;

import android.text.Editable;
import android.view.View;

import androidx.lifecycle.l0_2;
import androidx.lifecycle.q0_2;

import app.rednomadvpn.client.R;
import app.server.UserSite;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.dispatch.h;

import java.util.ArrayList;

import org.amnezia.awg.activity.SplitListActivity;

import app.util.i_2;

import u5.a0_2;

public final class AppNameSaveClickListener implements View.OnClickListener {

    public final TextInputEditText input;

    public final TextInputLayout inputLayout;

    public final SplitListActivity activity;

    public final h dialog;

    public final String existing;

    public final UserSite site;

    public AppNameSaveClickListener(TextInputEditText textInputEditText, TextInputLayout textInputLayout, h alertDialog, String str, SplitListActivity splitListActivity, UserSite userSite) {
        this.input = textInputEditText;
        this.inputLayout = textInputLayout;
        this.activity = splitListActivity;
        this.dialog = alertDialog;
        this.existing = str;
        this.site = userSite;
    }

    @Override
    public final void onClick(View view) {
        ArrayList arrayList = SplitListActivity.ITEMS;
        Editable text = this.input.getText();
        // Missing text is treated as an empty string, so the check below never sees null.
        String obj = text == null ? null : text.toString();
        String str = obj == null ? "" : obj;
        TextInputLayout textInputLayout = this.inputLayout;
        // When i_2.M accepts the text, the split_err_empty error is shown on the layout and
        // nothing is launched.
        if (i_2.M(str)) {
            SplitListActivity splitListActivity = this.activity;
            textInputLayout.l(splitListActivity.getString(R.string.split_err_empty));
            return;
        }
        SplitListActivity splitListActivity2 = this.activity;
        h alertDialog = this.dialog;
        // The button is disabled before the save is launched, so further clicks cannot start a
        // second save for the same dialog.
        alertDialog.g(-1).setEnabled(false);
        a0_2.m(q0_2.b(splitListActivity2), null, new l0_2(splitListActivity2, alertDialog, textInputLayout, str, this.existing, this.site, null), 3);
    }
}
