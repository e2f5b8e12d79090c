/*
 * Shows a contact list where each row has the person's name and an avatar fetched from the portal
 * server through Universal Image Loader. Row views are cached in a holder stored in the view tag,
 * and every bind rebuilds the avatar URL from the person's id.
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
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.People;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 联系人
 * 
 */
public class PeopleListAdapter extends BaseAdapter {

	private List<People> peoples;
	private LayoutInflater inflater;
	/**
	 * This is the shared singleton loader; it must have been initialized with a configuration
	 * before displayImage is called.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;
	private DisplayImageOptions options;

	public PeopleListAdapter(Context context, List<People> peoples) {
		inflater = LayoutInflater.from(context);
		this.peoples = peoples;

		// Empty URLs and failed downloads both fall back to the default user icon. Loaded avatars
		// are cached in memory and on disk, so scrolling back does not fetch them again.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.iconfont_ff_user_1)
				.showImageOnFail(R.drawable.iconfont_ff_user_1).cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		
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

		peopleHolder holder = null;
		if (convertView == null) {
			holder = new peopleHolder();
			convertView = inflater.inflate(R.layout.item_people, null);
			holder.people_avatar = (ImageView) convertView
					.findViewById(R.id.people_avatar);
			holder.people_name = (TextView) convertView
					.findViewById(R.id.people_name);
			convertView.setTag(holder);
		} else {
			holder = (peopleHolder) convertView.getTag();
		}

		People p = peoples.get(position);

		holder.people_name.setText(p.getName());

		// 头像
		String urlImage = Constants.getPortalWeb() + "u/userhead?userid="
				+ p.getId() + "&type=0";
		imageLoader.displayImage(urlImage, holder.people_avatar, options);

		return convertView;
	}

	private class peopleHolder {
		ImageView people_avatar;// 头像
		TextView people_name;// 标题
	}

}
