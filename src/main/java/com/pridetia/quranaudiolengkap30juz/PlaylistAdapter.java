package com.pridetia.quranaudiolengkap30juz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list. Each row is inflated from the layout the screen passes
 * (its audio_list_row_audioNNNNN), which holds these views:
 * <ul>
 * <li>{@code R.id.title_text} (TextView): the track title;</li>
 * <li>{@code R.id.description_text} (TextView, optional): the description, hidden when empty;</li>
 * <li>{@code R.id.playback_state} (ImageView, optional): on the current track, a play or pause
 * mark while AudioService plays or pauses this playlist; hidden on the other rows;</li>
 * <li>{@code R.id.cache_state} (TextView, optional): the track's state in the download cache
 * (queued, downloading, saved, failed), hidden when the cache has nothing to say.</li>
 * </ul>
 * The current track's row is also set activated. A tap on a row goes to the ItemClickListener, a
 * long press builds the row's context menu through the ContextMenuListener; the screen's
 * onContextItemSelected then handles the chosen item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        /** position is the row's index in the playlist, or -1 when the row is gone. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The download cache file every screen loads into AudioCacheService. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        if (holder.title != null) {
            holder.title.setText(item.title);
        }
        if (holder.description != null) {
            holder.description.setText(item.description);
            holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        }

        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setActivated(current);
        if (holder.playbackState != null) {
            AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                holder.playbackState.setImageResource(android.R.drawable.ic_media_play);
                holder.playbackState.setVisibility(View.VISIBLE);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                holder.playbackState.setImageResource(android.R.drawable.ic_media_pause);
                holder.playbackState.setVisibility(View.VISIBLE);
            }
            else {
                holder.playbackState.setVisibility(View.GONE);
            }
        }

        if (holder.cacheState != null) {
            int label = getCacheLabel(item.uri);
            if (label != 0) {
                holder.cacheState.setText(label);
                holder.cacheState.setVisibility(View.VISIBLE);
            }
            else {
                holder.cacheState.setVisibility(View.GONE);
            }
        }
    }

    /** The label of the track's cache state, or 0 when the cache does not hold it. */
    private static int getCacheLabel(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
        if (cache == null || uri == null || !cache.contains(uri)) {
            return 0;
        }
        CacheItem cacheItem = cache.getItem(uri);
        if (cacheItem.downloaded) {
            return R.string.playlist_row_cache_saved;
        }
        switch (cacheItem.state) {
        case QUEUED:
            return R.string.playlist_row_cache_queued;
        case DOWNLOADING:
            return R.string.playlist_row_cache_downloading;
        case ERROR:
            return R.string.playlist_row_cache_failed;
        default:
            return 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playbackState;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            playbackState = (ImageView) row.findViewById(R.id.playback_state);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
