/*
 * Binds the tracks of a Playlist to rows inflated from a caller-chosen layout. Each row passes
 * taps and long-press menu creation to the two listener interfaces, using the row's position at
 * the moment of the event. Binding puts the current track in bold and adds a prefix when it is
 * playing or paused. setPlaylist swaps the data and redraws every row, and a null playlist shows
 * no rows.
 */
package com.garvaro;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist; the current track is bold and prefixed with its playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener listener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener listener,
                           OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every position may now point to a different track, so all rows are redrawn rather than
     * individual items.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @return The AudioItem at the position, or null
     */
    public Object getItem(int position) {
        // Null-safe, unlike onBindViewHolder, because callers may ask before a playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not captured at bind time, so it
                // stays right after items move. It can be RecyclerView.NO_POSITION while the row
                // is being removed, and it is passed on unchanged.
                listener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // a long press opens the track's context menu
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same live-position rule as the click handler, so the menu belongs to
                // the track the row shows now.
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // There is no null check here because RecyclerView only binds positions below
        // getItemCount, which is 0 when playlist is null.
        AudioItem item = playlist.getItem(position);
        String title = item.title;
        boolean current = playlist.isCurrent(position);
        // Only the current track gets a prefix. States other than Playing and Paused leave its
        // title plain, but it is still bold.
        if (current) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                title = "\u25B6 " + title;
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                title = "\u275A\u275A " + title;
            }
        }
        holder.title.setText(title);
        // Both branches set the typeface because holders are recycled, so a bold style left from a
        // current track would otherwise stay on another track's row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }
}
