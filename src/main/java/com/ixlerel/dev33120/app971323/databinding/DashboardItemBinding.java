/*
 * Holds the views of the dashboard_item layout, each looked up once by id when the binding is
 * built, so an adapter can reach a tile's root and title without further searches. The constructor
 * is private, so inflate is the only way to get one.
 */
package com.ixlerel.dev33120.app971323.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlerel.dev33120.app971323.R;

/** Binding of layout dashboard_item: the tile's root and its title. */
public class DashboardItemBinding extends ViewDataBinding {

    public final ConstraintLayout itemRoot;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent false the inflated tile itself becomes the binding's root, and the
        // ids are looked up inside it.
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
