/*
 * Binds a Playlist to a RecyclerView: the item count and each row's content are read from the
 * playlist at bind time, so setPlaylist rebinds every row. Rows are inflated from the layout id
 * given to the constructor and must contain the row_title, row_description and row_status views.
 * The holder forwards taps and context-menu creation to the two listeners with
 * getAdapterPosition(), so each listener gets the position as it stands when the event fires. The
 * activated state of a row marks the playlist's current index, and only that row can show the
 * player state text.
 */
package com.mivorio.dev473014.app741298;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the given layout: title, description and, on the current
 * row, the playlist's player state. Positions are playlist indices. A tap selects the track; a
 * long press opens the track's context menu, filled by the listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told the position of a tapped row. */
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface OnContextMenuCreateListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener trackClickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * The only mutable field; when it is null the adapter is empty, with a count of 0 and getItem
     * returning null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener trackClickListener, OnContextMenuCreateListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new playlist may differ in size and in current index; no
        // finer-grained change events are worked out.
        notifyDataSetChanged();
    }

    /**
     * The track at position; null for a bad position or no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row layout's layout params apply.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description is GONE rather than INVISIBLE, so the row shrinks to the
        // title's height.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // The state is shown by its enum constant's name(), unchanged, and only on the current row
        // while the state is known and not Stopped.
        if (current && playlist.playerState != null && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.status.setText(playlist.playerState.name());
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so the status must be cleared here, or a row that was once
            // current would keep its text for another track.
            holder.status.setText(null);
            holder.status.setVisibility(View.GONE);
        }
    }

    /**
     * One row; passes taps and context-menu requests on with the row's position.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (trackClickListener != null) {
                // getAdapterPosition() is RecyclerView.NO_POSITION (-1) while a row is being
                // removed or the data changed before the next layout; the value is passed on as
                // is.
                trackClickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
