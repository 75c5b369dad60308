/*
 * Feeds a Playlist to a list view: the count and items come from the playlist, and each item id is
 * its position. The current index and playback state are read again each time a row is drawn, and
 * setPlaylist calls notifyDataSetChanged so the list redraws with the new playlist.
 */
package com.mivorio.dev265723.app277530;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each from the screen's row layout: the title (or the uri
 * when there is none), the description, and on the current track an icon of the playback state.
 */
final class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutResId;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist gives 0 rows, so getView is not asked for any row then.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows its old text and icon, so every view below is set on each
		// call, not only on new rows.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutResId, parent, false);
		AudioItem item = playlist.getItem(position);
		String title = item.getTitle();
		((TextView) row.findViewById(android.R.id.text1)).setText(title == null || title.length() == 0 ? item.getUri() : title);
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
		PlaybackState state = playlist.getPlaybackState();
		// With current index 2 and state Paused, row 2 shows the pause icon; Stopped hides the
		// icon on every row. INVISIBLE keeps the icon's space, so the row text stays in place.
		if (playlist.isCurrentIndex(position) && state != PlaybackState.Stopped) {
			icon.setImageResource(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.INVISIBLE);
		}
		// isCurrentIndex is false for an index out of range such as -1, so then no row is
		// selected.
		row.setSelected(playlist.isCurrentIndex(position));
		return row;
	}
}
