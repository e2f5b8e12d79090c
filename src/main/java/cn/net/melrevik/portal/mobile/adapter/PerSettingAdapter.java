/*
 * Builds the personal settings list: a theme header, one row of three theme thumbnails, a
 * custom-skin header, a row for each stored skin, and a final add-skin tile. getItemViewType maps
 * positions to three layouts, and getView inflates or reuses each layout with its own holder.
 * Theme taps go through MyClick, which uses judgeStatus to save the new home style. It then shows
 * a loading dialog and, after two seconds, starts the matching master activity and posts a message
 * whose handler dismisses the dialog and clears tracked activities. The selected theme and skin
 * are read from SharedPreferencesUtil on each bind.
 */
package cn.net.melrevik.portal.mobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.activity.BaseActivity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_H_Activity;
import cn.net.melrevik.portal.mobile.activity.MasterStyle_V_Activity;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.Skin;
import cn.net.melrevik.portal.mobile.util.MHActivityManager;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;
import cn.net.melrevik.portal.mobile.view.CustomLoadingDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

/**
 * 个人设置
 * 
 */
public class PerSettingAdapter extends BaseAdapter {

	private Context context;
	private List<Skin> skins;
	private LayoutInflater inflater;
	/**
	 * Written by the delayed theme-change runnables just before they start the new activity.
	 */
	private Intent intent;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	/**
	 * At most one dialog is tracked; the show methods dismiss the previous one before replacing
	 * it.
	 */
	private CustomLoadingDialog customLoadingDialog;

	/**
	 * View type codes returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
	 * 1 for the list's view recycling to work.
	 */
	private final int TYPE_TEXT = 0;
	private final int TYPE_THEME = 1;
	private final int TYPE_SKIN = 2;

	public PerSettingAdapter(Context context, List<Skin> skins) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.skins = skins;
		
		// Missing or failed skin images show plain white. Images are decoded as RGB_565, scaled
		// exactly to the view, and cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.color.rgb_255_255_255)
		.showImageOnFail(R.color.rgb_255_255_255).cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
	}

	@Override
	public int getCount() {
		// Three fixed rows, plus one per skin, plus the add tile. Example: 2 skins give 6 rows,
		// with the skins at positions 3 and 4 and the add tile at 5.
		return 4 + skins.size();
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
	public boolean isEnabled(int position) {
		// Both headers and the theme row are not selectable; skin rows and the add tile fall back
		// to BaseAdapter, which enables them.
		boolean isEnable = false;
		switch (position) {
		case 0:
		case 1:
		case 2:
			isEnable = false;
			break;
		default:
			isEnable = super.isEnabled(position);
			break;
		}
		return isEnable;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Positions 0 and 2 are headers and 1 is the theme row. Every later position, including
		// the add tile, uses the skin layout.
		int type = TYPE_THEME;
		switch (position) {
		case 0:
		case 2:
			type = TYPE_TEXT;
			break;
		case 1:
			type = TYPE_THEME;
			break;
		default:
			type = TYPE_SKIN;
			break;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SkinHolder skinHolder = null;
		ThemeHolder themeHolder = null;
		TextHolder textHolder = null;

		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT:
				textHolder = new TextHolder();
				convertView = inflater.inflate(R.layout.item_per_setting_text,
						null);
				// The text layout's root is the TextView itself, so no findViewById lookup is
				// needed.
				textHolder.text_text = (TextView) convertView;
				convertView.setTag(textHolder);
				break;
			case TYPE_THEME:
				themeHolder = new ThemeHolder();
				convertView = inflater.inflate(R.layout.item_per_setting_theme,
						null);
				themeHolder.theme_image_one = (ImageView) convertView
						.findViewById(R.id.iv_theme_one);
				themeHolder.theme_image_two = (ImageView) convertView
						.findViewById(R.id.iv_theme_two);
				themeHolder.theme_image_three = (ImageView) convertView
						.findViewById(R.id.iv_theme_three);
				themeHolder.theme_check_one = (ImageView) convertView
						.findViewById(R.id.iv_check_one);
				themeHolder.theme_check_two = (ImageView) convertView
						.findViewById(R.id.iv_check_two);
				themeHolder.theme_check_three = (ImageView) convertView
						.findViewById(R.id.iv_check_three);
				// Each thumbnail gets its own listener holding this holder, so a click can update
				// the check marks of the same row.
				themeHolder.theme_image_one.setOnClickListener(new MyClick(
						themeHolder));
				themeHolder.theme_image_two.setOnClickListener(new MyClick(
						themeHolder));
				themeHolder.theme_image_three.setOnClickListener(new MyClick(
						themeHolder));

				// Check marks start hidden; the bind step below reveals the one for the stored
				// style.
				themeHolder.theme_check_one.setVisibility(View.GONE);
				themeHolder.theme_check_two.setVisibility(View.GONE);
				themeHolder.theme_check_three.setVisibility(View.GONE);

				convertView.setTag(themeHolder);
				break;
			case TYPE_SKIN:
				skinHolder = new SkinHolder();
				convertView = inflater.inflate(R.layout.item_per_setting_skin,
						null);
				skinHolder.skin_image = (ImageView) convertView
						.findViewById(R.id.iv_shin);
				skinHolder.iv_check_one = (ImageView) convertView
						.findViewById(R.id.iv_check_one);
				convertView.setTag(skinHolder);
				break;
			}
		} else {
			switch (type) {
			case TYPE_TEXT:
				textHolder = (TextHolder) convertView.getTag();
				break;
			case TYPE_THEME:
				themeHolder = (ThemeHolder) convertView.getTag();
				break;

			case TYPE_SKIN:
				skinHolder = (SkinHolder) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case TYPE_TEXT:
			if (position == 0) {
				textHolder.text_text.setText(context.getResources().getString(
						R.string.theme_setting));
			} else {
				textHolder.text_text.setText(context.getResources().getString(
						R.string.custom_skin));
			}

			break;
		case TYPE_THEME:
			int themeValue = SharedPreferencesUtil.getHomeStyle(context);
			// Styles 0, 1 and 2 map to the first, second and third check marks; any other stored
			// value shows none.
			switch (themeValue) {
			case 0:
				themeHolder.theme_check_one.setVisibility(View.VISIBLE);
				break;
			case 1:
				themeHolder.theme_check_two.setVisibility(View.VISIBLE);
				break;
			case 2:
				themeHolder.theme_check_three.setVisibility(View.VISIBLE);
				break;
			}
			break;

		case TYPE_SKIN:
			// The last position is the add-skin tile: its check is hidden and its image is cleared
			// to transparent so the background drawable shows.
			if (position == getCount() - 1) {
				skinHolder.iv_check_one.setVisibility(View.INVISIBLE);
				skinHolder.skin_image.setImageResource(R.color.rgb_transparent);
				skinHolder.skin_image.setBackgroundResource(R.drawable.skin_add);
			} else {
				// Skin rows start at position 3, so position 3 reads skins.get(0).
				Skin skin = skins.get(position - 3);
				// 复用的视图可能带着添加皮肤的背景
				skinHolder.skin_image.setBackgroundResource(0);
				// The skin's stored path is turned into a file URI for the loader; if building it
				// throws, the image falls back to a white background.
				try {
					imageLoader.displayImage(
							Uri.fromFile(new File(skin.getDirection()))
									.toString(), skinHolder.skin_image, options);
				} catch (Exception e) {
					e.printStackTrace();
					skinHolder.skin_image.setBackgroundColor(Color.WHITE);
				}
				// Only the skin whose id equals the saved app skin shows its check mark. INVISIBLE
				// keeps the mark's space so the row layout does not shift.
				if (skin.getId() == SharedPreferencesUtil.getAppSkin(context)) {
					skinHolder.iv_check_one.setVisibility(View.VISIBLE);
				} else {
					skinHolder.iv_check_one.setVisibility(View.INVISIBLE);
				}
			}
			break;
		}

		return convertView;
	}

	/**
	 * Runs on the main thread after the delayed runnable posts message 0. Because the message is
	 * queued, the dialog is dismissed and activities are cleared only after startActivity has
	 * already been called.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismissWaiting();
			MHActivityManager.getInstance().clearActivities();
		}
	};

	private class MyClick implements View.OnClickListener {
		private ThemeHolder themeHolder;

		public MyClick(ThemeHolder themeHolder) {
			this.themeHolder = themeHolder;
		}

		@Override
		public void onClick(View v) {
			// Themes one and two open MasterStyle_H_Activity and theme three opens
			// MasterStyle_V_Activity, each after a 2000 ms delay that leaves the loading dialog on
			// screen.
			switch (v.getId()) {
			case R.id.iv_theme_one:
				if (judgeStatus(0)) {
					themeHolder.theme_check_one.setVisibility(View.VISIBLE);
					showWaiting(context.getResources().getString(
							R.string.theme_changing));
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(0);
							intent = new Intent(context,
									MasterStyle_H_Activity.class);
							context.startActivity(intent);
						}
					}, 2000);
				}
				break;
			case R.id.iv_theme_two:
				if (judgeStatus(1)) {
					themeHolder.theme_check_two.setVisibility(View.VISIBLE);
					showWaiting(context.getResources().getString(
							R.string.theme_changing));
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(0);
							intent = new Intent(context,
									MasterStyle_H_Activity.class);
							context.startActivity(intent);
						}
					}, 2000);
				}
				break;
			case R.id.iv_theme_three:
				if (judgeStatus(2)) {
					themeHolder.theme_check_three.setVisibility(View.VISIBLE);
					showWaiting(context.getResources().getString(
							R.string.theme_changing));
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(0);
							intent = new Intent(context,
									MasterStyle_V_Activity.class);
							context.startActivity(intent);
						}
					}, 2000);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * 更换主题
		 * 
		 * @param themeId
		 */
		private boolean judgeStatus(int themeId) {

			// Returns false and shows a toast when the tapped theme is already the saved one.
			// Otherwise it hides all three checks and saves the new style before the caller shows
			// the chosen check.
			boolean flag = true;
			int curThemeValue = SharedPreferencesUtil.getHomeStyle(context);
			if (curThemeValue == themeId) {
				flag = false;
				((BaseActivity) context).showToastMsg(
						context.getResources().getString(
								R.string.theme_current_used),
						context.getResources().getColor(
								R.color.color_toast_text));
			} else {
				themeHolder.theme_check_one.setVisibility(View.GONE);
				themeHolder.theme_check_two.setVisibility(View.GONE);
				themeHolder.theme_check_three.setVisibility(View.GONE);
				SharedPreferencesUtil.setHomeStyle(context, themeId);
			}
			return flag;
		}
	}

	private class TextHolder {
		TextView text_text;
	}

	private class ThemeHolder {
		// 主题皮肤，，初始样式
		ImageView theme_image_one, theme_image_two, theme_image_three;
		ImageView theme_check_one, theme_check_two, theme_check_three;

	}

	private class SkinHolder {
		ImageView skin_image;// 皮肤
		ImageView iv_check_one;// 选中标识
	}

	// 显示圆形ProgressDialog
	public void showWaiting(String text) {
		// Any dialog already showing is dismissed first, so repeated calls leave only one on
		// screen.
		dismissWaiting();
		// A null or empty text falls back to the default loading string.
		customLoadingDialog = new CustomLoadingDialog(context,
				TextUtils.isEmpty(text) ? context.getResources().getString(
						R.string.loading_text_default) : text);
		// The user can cancel this dialog with the back key, unlike the one from
		// showWaitingUnCancelable.
		customLoadingDialog.setCancelable(true);
		customLoadingDialog.show();
	}

	// 显示不可取消的圆形ProgressDialog
	public void showWaitingUnCancelable(String text) {
		dismissWaiting();
		customLoadingDialog = new CustomLoadingDialog(context,
				TextUtils.isEmpty(text) ? context.getResources().getString(
						R.string.loading_text_default) : text);
		customLoadingDialog.setCancelable(false);
		customLoadingDialog.show();
	}

	public void dismissWaiting() {
		// Setting the field to null after dismissal makes repeated calls harmless.
		if (customLoadingDialog != null) {
			customLoadingDialog.dismiss();
			customLoadingDialog = null;
		}
	}
}
