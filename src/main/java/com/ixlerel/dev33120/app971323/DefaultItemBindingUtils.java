/*
 * Fills one dashboard tile made from DashboardItemBinding by setting its title text and setting
 * the ConstraintLayout dimension ratio on the title view, which gives the tile its shape.
 */
package com.ixlerel.dev33120.app971323;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;

import com.ixlerel.dev33120.app971323.databinding.DashboardItemBinding;

/** Puts the title into the tile and gives the tile the dashboard's width:height ratio. */
public class DefaultItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(ViewDataBinding binding, String title, String dimensionRatio) {
        if (!(binding instanceof DashboardItemBinding))
            return;
        DashboardItemBinding item = (DashboardItemBinding) binding;
        // itemTitle may be null, and then neither the title nor the ratio is set; other binding
        // types were already skipped above.
        if (item.itemTitle != null) {
            item.itemTitle.setText(title);
            ((ConstraintLayout.LayoutParams) item.itemTitle.getLayoutParams()).dimensionRatio = dimensionRatio;
        }
    }
}
