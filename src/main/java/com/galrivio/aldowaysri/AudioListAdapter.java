/*
 * Fills a RecyclerView's rows from the playlist it holds, which setPlaylist can replace.
 * onCreateViewHolder inflates a row and wires its tap and long-press menu to the two listeners,
 * passing the row's position at that moment. onBindViewHolder then writes the track's text, the
 * play or pause mark for the playlist's current index, and the download status from the optional
 * cache provider. A null playlist shows as an empty list.
 */
package com.galrivio.aldowaysri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the mark of the track that plays or is paused,
 * and the track's download status. A tap and a long press reach the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.AudioViewHolder> {

    public interface AudioItemClickListener {
        void onAudioItemClick(int position);
    }

    public interface AudioContextMenuListener {
        void onCreateAudioContextMenu(ContextMenu menu, int position);
    }

    /** A screen whose rows show the playback state that its playlist holds. */
    public interface PlaybackStateCallback {
    }

    /** A screen that shows playback errors itself, rather than in the rows. */
    public interface PlaybackErrorListener {
    }

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;
        final ImageView playingMark;

        AudioViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            description = row.findViewById(R.id.description_text);
            status = row.findViewById(R.id.status_text);
            playingMark = row.findViewById(R.id.playing_mark);
        }
    }

    private final Context context;
    private final AudioItemClickListener clickListener;
    private final AudioContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheController cacheProvider;

    /**
     * Leaves the cache provider null, so no row shows a download status until setCacheProvider is
     * called.
     */
    public AudioListAdapter(Context context, AudioItemClickListener clickListener,
            AudioContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public AudioListAdapter(Context context, AudioItemClickListener clickListener,
            AudioContextMenuListener menuListener, Playlist playlist, AudioCacheController cacheProvider) {
        this(context, clickListener, menuListener, playlist, R.layout.audio_list_row_audio152728);
        this.cacheProvider = cacheProvider;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list can differ in any row.
        notifyDataSetChanged();
    }

    public void setCacheProvider(AudioCacheController cacheProvider) {
        this.cacheProvider = cacheProvider;
        // Every row is rebound because each row's status text is read from the provider.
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
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final AudioViewHolder holder = new AudioViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens rather than kept from creation, so a
                // reused or moved holder reports the row it holds now.
                clickListener.onAudioItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateAudioContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        // Binding happens only while getItemCount is above zero, which requires a non-null
        // playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty description hides its view with GONE so the row closes up; a null description
        // would throw here.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);

        // Only the playlist's current row shows the player's state, and every other row counts as
        // Stopped. For example, with index 2 current and the player Paused, row 2 shows the pause
        // mark and the other rows show none.
        AudioService.PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlayerState.Stopped;
        // INVISIBLE rather than GONE keeps the mark's space in the row layout.
        holder.playingMark.setVisibility(state == AudioService.PlayerState.Stopped ? View.INVISIBLE : View.VISIBLE);
        holder.playingMark.setImageResource(state == AudioService.PlayerState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);

        // The status is empty when there is no provider or the track is not downloadable, and the
        // NONE state also describes as empty; in each case the status view is then hidden.
        String status = cacheProvider != null && item.isDownloadable()
                ? cacheProvider.getStatus(item.uri).describe(context) : "";
        holder.status.setText(status);
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
