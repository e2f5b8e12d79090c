/*
 * Binds a list of People to message rows, reusing each row's views through a holder stored in its
 * tag. getCount follows the list size, and each bind writes the person's name into the title and
 * the phone number into the subtitle.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.People;

import java.util.List;

/**
 * 消息
 * 
 */
public class MessageAdapter extends BaseAdapter {

	private List<People> peoples;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * The list is kept by reference, so changes to it appear once the owning list view redraws.
	 */
	public MessageAdapter(Context context, List<People> peoples) {
		inflater = LayoutInflater.from(context);
		this.peoples = peoples;
	}

	@Override
	public int getCount() {
		return peoples.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Views are looked up once when a row is first inflated and cached in the holder; recycled
		// rows take them back from the tag instead of searching again.
		MessageHolder messageHolder = null;
		if (convertView == null) {
			messageHolder = new MessageHolder();
			convertView = inflater.inflate(R.layout.item_message, null);
			messageHolder.message_avatar = (ImageView) convertView
					.findViewById(R.id.message_avatar);
			messageHolder.message_title = (TextView) convertView
					.findViewById(R.id.message_title);
			messageHolder.message_subtitle = (TextView) convertView
					.findViewById(R.id.message_subtitle);
			messageHolder.message_time = (TextView) convertView
					.findViewById(R.id.message_time);
			messageHolder.message_notice = (TextView) convertView
					.findViewById(R.id.message_notice);
			convertView.setTag(messageHolder);
		} else {
			messageHolder = (MessageHolder) convertView.getTag();
		}

		People p = peoples.get(position);

		// Only the title and subtitle are written on each bind; the avatar, time and notice views
		// keep their layout content.
		messageHolder.message_title.setText(p.getName());
		messageHolder.message_subtitle.setText(p.getTel());

		return convertView;
	}

	private class MessageHolder {
		ImageView message_avatar;// 头像
		TextView message_title;// 标题
		TextView message_subtitle;
		TextView message_time;// 时间
		TextView message_notice;// 消息提醒：个数
	}
}
