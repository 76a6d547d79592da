/*
 * List adapter that shows installed apps in the split-list activity. Each row is inflated from
 * split_list_item once and then reused. It is filled with the app's icon and label, with the
 * subtitle and more controls hidden.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.rednomadvpn.client.R;

import java.util.ArrayList;

import org.amnezia.awg.activity.SplitListActivity;

public final class SplitAppAdapter extends BaseAdapter {

    public final SplitListActivity activity;

    /**
     * Raw list; getView casts each element to InstalledApp, so any other element type fails there.
     */
    public final ArrayList items;

    public SplitAppAdapter(SplitListActivity splitListActivity, ArrayList arrayList) {
        this.activity = splitListActivity;
        this.items = arrayList;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list changes
        // order.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.split_list_item, viewGroup, false);
        }
        InstalledApp installedApp = (InstalledApp) this.items.get(position);
        ImageView imageView = view.findViewById(R.id.split_item_icon);
        // Visibility and alpha are set on every bind so a reused row never keeps values left from
        // an earlier use.
        imageView.setVisibility(View.VISIBLE);
        imageView.setAlpha(1.0f);
        Drawable drawable = installedApp.icon;
        if (drawable == null) {
            // Apps without their own icon get the activity's shared default icon.
            drawable = this.activity.defaultIcon.getValue();
        }
        imageView.setImageDrawable(drawable);
        TextView textView = view.findViewById(R.id.split_item_title);
        textView.setText(installedApp.label);
        textView.setAlpha(1.0f);
        view.findViewById(R.id.split_item_subtitle).setVisibility(View.GONE);
        view.findViewById(R.id.split_item_more).setVisibility(View.GONE);
        return view;
    }
}
