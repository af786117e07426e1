/*
 * Expandable list adapter that shows RadioList's genres as groups and each genre's channels as
 * children. It queries the RadioList singleton on every call instead of holding a copy. Child rows
 * are built by an inner ChannelsListAdapter, which also keeps the playing mark, so setPlaying goes
 * through this adapter to redraw the expandable list.
 */
package com.garrorel.pcradiq.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garrorel.pcradiq.R;
import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;

import java.util.List;

/**
 * Filtered channels grouped by genre, featured first: the groups are RadioList.getGenres() and a
 * group's children are getByGenre(genre.id).
 */
public class ChannelsGroupAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	// draws the channel rows and keeps the playing mark
	private final ChannelsListAdapter channels;

	public ChannelsGroupAdapter(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		channels = new ChannelsListAdapter(context);
	}

	/**
	 * Marks the channel that plays; false clears the mark.
	 */
	public void setPlaying(boolean isPlaying, int channelId) {
		channels.setPlaying(isPlaying, channelId);
		// The inner adapter only refreshes itself, so this list must be told separately that its
		// rows changed.
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		// Counts are read live, so after RadioList refilters, notifyDataSetChanged is needed to
		// avoid stale positions.
		return RadioList.getInstance().getGenres().size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getChildren(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return RadioList.getInstance().getGenres().get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions serve as ids, and hasStableIds is false, because filtering can move any genre
		// or channel to another position.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Recycled group views are reused, and only the genre name is set on them.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.group_item, parent, false);
		((TextView)view.findViewById(R.id.tvGenre)).setText(RadioList.getInstance().getGenres().get(groupPosition).name);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The channel row is drawn by the same code as in the flat grid, so both lists show the
		// same mark and star.
		return channels.getChannelView(getChildren(groupPosition).get(childPosition), convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Each call looks the genre up by position and then fetches its channels by genre id, so
	 * children always follow the current filter.
	 */
	private List<RadioChannel> getChildren(int groupPosition) {
		RadioList radioList = RadioList.getInstance();
		return radioList.getByGenre(radioList.getGenres().get(groupPosition).id);
	}
}
