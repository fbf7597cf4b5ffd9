/*
 * Adapts a Playlist and an optional CacheSnapshot to a RecyclerView. onCreateViewHolder inflates
 * the row layout passed in, and onBindViewHolder reads the item at each position through getItem
 * and its status through the snapshot. setPlaylist and setCache swap either source and redraw
 * every row. Each RowHolder passes taps and context-menu creation to the two listener interfaces
 * with its adapter position, so the owning screen reads positions against the same playlist.
 */
package com.ixlerel.dev33120.app971323;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The episodes of a playlist screen: one row per episode (the row layout the screen names), with
 * the episode's title and its cache status. A tap goes to the click listener, a long press builds
 * the row's context menu through the context-menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row; positions that no longer map to a row are
     * filtered out before the call.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    /**
     * Called while the system builds a row's context menu, so entries added to menu appear for
     * that row.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Replaced through setPlaylist; while null, getItemCount reports 0 and the list is empty.
     */
    private Playlist playlist;
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           CacheSnapshot cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache whose status the rows show; null shows none. */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null for a missing playlist or for an index the playlist rejects, so onBindViewHolder
        // and other callers must handle null.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so the row takes its layout params from the
        // RecyclerView, which attaches the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Empty strings overwrite text left over in a recycled row.
        holder.title.setText(item != null ? item.title : "");
        CacheItem.CacheStatus status = item != null && cache != null ? cache.getStatus(item.uri) : null;
        holder.status.setText(status != null ? status.getLabel(context) : "");
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            status = (TextView) row.findViewById(R.id.status_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION comes back when the row was removed, or the data changed and no layout
            // has run since.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onEpisodeClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
