/*
 * Binds a Playlist to a RecyclerView. Each row shows an item's title and an optional description.
 * The row at the playlist's current index is activated and carries a pause or play icon taken from
 * the playlist's player state. Rows pass their adapter position to the click and context-menu
 * listeners given at construction. Rows reflect playlist changes only after setPlaylist, which
 * rebinds all of them.
 */
package com.ixlerel.dev28802.app853565;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item in the screen's row layout. The current row is activated and shows
 * the player state.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the current index and player state shown can change along with
        // the item list.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no item at that position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The playlist is not null here, since RecyclerView binds only positions below
        // getItemCount, which is zero for a null playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE for a null or empty description, so the row collapses to the title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets state-list drawables in the row layout highlight the current
        // item.
        holder.itemView.setActivated(current);
        // Paused shows the pause icon and any other state except Stopped shows the play icon; a
        // stopped or non-current row hides the icon.
        if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // Registers the row for a context menu; a long press opens it.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time; it is RecyclerView.NO_POSITION (-1) while the
            // row's position is pending after a data change.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
