/*
 * Looks up the icon, title, subtitle and more views of one split-list item once, when the holder
 * is built, so binding needs no further searches.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.rednomadvpn.client.R

class SplitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = view.findViewById(R.id.split_item_icon)
    val title: TextView = view.findViewById(R.id.split_item_title)
    val subtitle: TextView = view.findViewById(R.id.split_item_subtitle)
    val more: ImageView = view.findViewById(R.id.split_item_more)
}
