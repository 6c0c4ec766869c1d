/*
 * Shows one row per playlist track with its title and description, and marks the row of the
 * playlist's current index as activated. Taps and long presses are forwarded to the two listeners
 * with the row's adapter position. setPlaylist swaps in a new playlist and redraws every row.
 */
package com.lanlazo.snoopdogg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/*
	One row a track of the playlist: its title and description, the current
	track marked. A tap selects the track, a long press opens its context menu.
*/
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	Playlist playlist;
	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * All rows are rebound, so the current mark only moves when this or another notify call runs;
	 * binding is the only place currentIndex is read.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder never runs against a null playlist.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// With currentIndex at -1, no position matches and no row is marked.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the row is tapped, not stored at bind, so it follows rows
			// that have moved; during removal it is RecyclerView.NO_POSITION (-1).
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
