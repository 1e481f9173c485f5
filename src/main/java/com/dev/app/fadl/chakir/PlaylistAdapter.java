/*
 * Binds a Playlist to a RecyclerView and forwards row events to the screen through two callbacks.
 * A row's position is the track's index in the playlist. It also serves as the menu item id, so a
 * menu handler reads the track from getItemId while the group id picks the action. setPlaylist
 * swaps the playlist and redraws every row.
 */
package com.dev.app.fadl.chakir;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track (title and description) in the screen's row layout, the
 * current track marked. A tap plays the track; a long press opens the track's menu, which the
 * screen fills, and to which the adapter adds the entries that every screen handles: play, the
 * player's entries on the current track, and the download entries of a remote track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Context menu groups the screens handle (15 is the same branch as 14). */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_PLAY_FROM_START = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows, and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged redraws all rows, since nothing is known about which tracks
        // changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Requires that the playlist has not shrunk since the last notify, or the item here is
        // null.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Activated marks the current track; it shows only if the row layout styles that state.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout must hold views with the ids android.R.id.text1 and text2, or the
            // setText calls fail.
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns -1 (NO_POSITION) while rows are being laid out again, and
            // that value goes to the listener as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries come first and the adapter's follow; the adapter's are skipped
            // when the position has no track.
            menuCreator.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
            if (position == playlist.getCurrentIndex()) {
                menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                menu.add(GROUP_PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
            }
            // Remote tracks that can be cached and are not live get all four download entries,
            // whatever their download state.
            if (item.isCacheable() && !item.source.isLive()) {
                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
