/*
 * Callback for tile taps, given the tapped view and the tile's holder.
 */
package com.ixlerel.dev33120.app971323;

import android.view.View;

/** Receives taps on a dashboard tile. */
public interface ItemClickListener {

    void onItemClick(View view, ItemViewHolder holder);
}
