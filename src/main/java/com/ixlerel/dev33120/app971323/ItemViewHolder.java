/*
 * Keeps the tile's binding next to its root view, so an adapter can fill the tile again without
 * looking up its views.
 */
package com.ixlerel.dev33120.app971323;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/** A dashboard tile's holder, which keeps the tile's binding. */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
