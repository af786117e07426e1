/*
 * Flat adapter over RadioList.getList() that also builds the channel row used by
 * ChannelsGroupAdapter. Each row shows the channel image through the shared ImageLoader, the
 * title, a playing mark tied to playingId, a favourite star toggled in place on the RadioChannel,
 * and an info button that opens InfoPopup.
 */
package com.garrorel.pcradiq.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.pcradiq.R;
import com.garrorel.pcradiq.data.RadioChannel;
import com.garrorel.pcradiq.data.RadioList;
import com.garrorel.pcradiq.popup.InfoPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Grid of the filtered channels, in RadioList.getList() order.
 */
public class ChannelsListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private boolean isPlaying = false;
	/**
	 * Only meaningful while isPlaying is true; 0 is just the initial value.
	 */
	private int playingId = 0;

	public ChannelsListAdapter(Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Marks the channel that plays; false clears the mark.
	 */
	public void setPlaying(boolean isPlaying, int channelId) {
		this.isPlaying = isPlaying;
		playingId = channelId;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return RadioList.getInstance().getList().size();
	}

	@Override
	public Object getItem(int position) {
		return RadioList.getInstance().getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getChannelView(RadioList.getInstance().getList().get(position), convertView, parent);
	}

	/**
	 * A channel row, shared with ChannelsGroupAdapter: image, title, the playing mark, the
	 * favourite star and the info control.
	 */
	View getChannelView(final RadioChannel channel, View convertView, ViewGroup parent) {
		// A recycled view may have shown another channel, so every field and listener below is set
		// again on each bind.
		final View view = convertView != null ? convertView : inflater.inflate(R.layout.channel_item, parent, false);

		ImageLoader.getInstance().displayImage(channel.imageUrl, (ImageView)view.findViewById(R.id.ivImage));
		((TextView)view.findViewById(R.id.tvTitle)).setText(channel.title);
		// The mark needs both conditions, so a stopped player shows no mark even on the last
		// channel that played.
		view.findViewById(R.id.ivPlaying).setVisibility(isPlaying && playingId == channel.id ? View.VISIBLE : View.GONE);

		final ImageView ivFav = (ImageView)view.findViewById(R.id.ivFav);
		ivFav.setImageResource(channel.favorite ? R.drawable.btn_fav_press : R.drawable.btn_fav);
		// The listener is replaced on each bind so that it captures this row's current channel.
		ivFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing a favourite is always allowed, but adding one only while canAddMoreFavs
				// holds. The star is redrawn either way, so a refused add leaves it off.
				if (channel.favorite || RadioList.getInstance().canAddMoreFavs())
					channel.favorite = !channel.favorite;
				ivFav.setImageResource(channel.favorite ? R.drawable.btn_fav_press : R.drawable.btn_fav);
			}
		});

		view.findViewById(R.id.btnInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is anchored at the tapped info button.
				new InfoPopup(v, channel).show();
			}
		});
		return view;
	}
}
