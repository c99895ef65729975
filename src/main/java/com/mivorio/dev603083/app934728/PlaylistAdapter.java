package com.mivorio.dev603083.app934728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track activated and the cache
 * state of the row's track. A tap plays a row; a long press opens its context menu, which the
 * screen fills and this adapter extends with the cache actions (groups 11 to 19) for remote files.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /** The cache marks, one per CacheItem.CacheState in its order; empty for NONE. */
    private final String[] cacheStateLabels;
    private Playlist playlist;

    /**
     * @param playlist May be null; the list is then empty until setPlaylist.
     */
    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Read once here; a cache state's ordinal indexes this array, so R.array.cache_states must
        // keep the order and count of CacheItem.CacheState.
        this.cacheStateLabels = context.getResources().getStringArray(R.array.cache_states);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        holder.descriptionText.setText(item.description);
        // The playlist is not null here: with no playlist getItemCount is 0, so no row is ever
        // bound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // With no cache map loaded, every row counts as NONE and its mark is hidden.
        CacheItem.CacheState state = cache != null ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
        // Reordering the enum or the string array shows the wrong mark without any error.
        holder.cacheText.setText(cacheStateLabels[state.ordinal()]);
        holder.cacheText.setVisibility(state == CacheItem.CacheState.NONE ? View.GONE : View.VISIBLE);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;
        final TextView cacheText;

        RowHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            cacheText = (TextView) itemView.findViewById(R.id.cache_state_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The menu item ids carry the row position, as for the screen's own groups; the titles of
         * groups 11 to 19 come from R.array.audio_context_menu_cache in that order.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The row is being removed or is not laid out yet, so no menu is built for it.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen adds its own items first, so the cache actions follow them in the menu.
            menuListener.onItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item != null && item.isCacheable()) {
                String[] labels = context.getResources().getStringArray(R.array.audio_context_menu_cache);
                // Groups 11 to 19 take labels[0] to labels[8], so the array needs at least nine
                // entries.
                for (int group = 11; group <= 19; group++) {
                    // The item id is the row position, so the menu handler can find the row again.
                    menu.add(group, position, 0, labels[group - 11]);
                }
            }
        }
    }
}
