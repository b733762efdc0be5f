/*
 * Shows a Playlist in a RecyclerView. The adapter keeps one Playlist, which setPlaylist can
 * replace, and reads the row count, each row's track and the current-track mark from it. Each
 * ViewHolder is wired at creation to the two listeners given to the constructor. It passes them
 * the row's position when the row is tapped or its context menu is built.
 */
package com.cyvinia.lelepons;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lists a playlist's tracks in rows of the given layout: title, description, and a mark on the
 * playlist's current track. A tap calls the ItemClickListener; a long-press builds the row's
 * context menu through the ContextMenuListener. Both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Called from ViewHolder.onClick with the row's adapter position at the moment of the tap.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called while Android builds a row's context menu, so the listener can add items for that
     * row's position.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must hold views with the ids audio_row_title,
     * audio_row_description and audio_row_current.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diff is computed between the old and new playlist, so every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        // An out-of-range position yields null here instead of reaching playlist.getItem.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.getTrackCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem track = getItem(position);
        holder.title.setText((track != null) ? track.title : "");
        String description = (track != null) ? track.description : null;
        holder.description.setText(description);
        // A null or empty description hides the view with GONE, so the row collapses to the title
        // alone.
        holder.description.setVisibility((description != null && description.length() > 0) ?
                View.VISIBLE : View.GONE);
        // INVISIBLE instead of GONE keeps the mark's space, so titles line up whether or not a row
        // is current.
        holder.currentMark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View currentMark;

        /**
         * The views are looked up once per holder; reused holders keep these lookups and listeners
         * across rebinds.
         */
        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.audio_row_title);
            description = row.findViewById(R.id.audio_row_description);
            currentMark = row.findViewById(R.id.audio_row_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a holder reused for another track reports its
            // new position.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
