/*
 * Shows a Playlist in a RecyclerView. The adapter reads the playlist passed to the constructor or
 * to setPlaylist and inflates each row from the supplied layout. It binds each row's title, plus a
 * play or pause marker taken from the playlist's current index and player state. Taps and context
 * menus are passed back to the two listeners by adapter position, so callers look the track up
 * with getItem. A null playlist shows an empty list.
 */
package com.fensaza.threedeesound;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A playlist screen's list: a row a track, with its title, and the playing (or paused) track
 * marked. A tap goes to the ItemClickListener; a long press builds the row's context menu through
 * the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onTrackClick(int index);
    }

    public interface ContextMenuListener {
        /** Adds the menu's items for the track at index, each with the index as its id. */
        void onPlaylistItemContextMenu(ContextMenu menu, int index);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource for each row; it must contain the row_title and row_state views that
     * RowHolder looks up.
     */
    private final int rowLayout;
    /**
     * Not final, because setPlaylist swaps it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuListener menuListener,
                           final Playlist playlist, final int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches rows itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the position at click time rather than capturing the bound one, so a
                // reused or moved row reports its current track; during removal this can be
                // RecyclerView.NO_POSITION (-1).
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
                // Uses the same position lookup as a tap, made when the menu opens.
                menuListener.onPlaylistItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // Only called for positions below getItemCount, which is 0 while playlist is null, so
        // playlist is non-null here.
        final AudioItem item = playlist.getItem(position);
        // A track with a null or empty title shows its uri instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // A row is marked only while it is the current track and the player is not stopped; e.g.
        // current index 2 while Paused marks row 2, while Stopped marks no row.
        final boolean current = position == playlist.getCurrentIndex() && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.itemView.setActivated(current);
        // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned on every row.
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Pause icon while paused, play icon for any other state; it is set on every row but shown
        // only on the marked one.
        holder.state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
            ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
