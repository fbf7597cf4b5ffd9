/*
 * Builds one tile per class name from the activity, which must also implement ItemBindingProvider.
 * Each tile's binding is inflated from the provider's binding class and filled with its title and
 * the aspect ratio, and taps go to the shared click listener.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's tiles: one per entry of the provider's class names, titled from
 * activity_000_titles, inflated as the provider's item binding and shaped to the given ratio.
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private final DashboardActivity activity;
    private final ItemClickListener clickListener;
    private final String dimensionRatio;
    private final String[] titles;

    public DashboardAdapter(DashboardActivity activity, ItemClickListener clickListener, String dimensionRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.dimensionRatio = dimensionRatio;
        this.titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Ids equal positions (see getItemId), so a tile's id follows its place in the list.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast throws ClassCastException if the activity does not implement
        // ItemBindingProvider.
        ItemBindingProvider provider = (ItemBindingProvider) activity;
        ViewDataBinding binding = ItemBindingUtils.inflate(provider.getItemBindingClass(),
                LayoutInflater.from(parent.getContext()), parent);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A holder that is no longer bound reports NO_POSITION, and its tap is dropped
                // rather than passed on with a bad position.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    clickListener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ItemBindingProvider provider = (ItemBindingProvider) activity;
        // There may be fewer titles than class names; positions past the end of the titles get an
        // empty title instead of an index error.
        provider.getItemBindingUtils().bind(holder.binding, position < titles.length ? titles[position] : "", dimensionRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        Context context = activity;
        // The count follows the class names, not the titles.
        return activity.getClassNamesArray(context).length;
    }
}
