/*
 * Lists the stored skins below three fixed header rows, followed by a last row that adds a skin.
 * Tapping a skin applies it: the id is saved through SharedPreferencesUtil and a "change_app_skin"
 * broadcast is sent carrying "skin_id". Long-pressing a skin opens a confirm dialog. Confirming
 * removes the database row and the image file, and falls back to skin 0 if the deleted skin was
 * the applied one. Tapping the last row picks an image, and onActivityResult copies it under
 * APP_ROOT_PATH "skin/" and inserts its path. The skins list is the same object the adapter holds,
 * so it is always refilled in place.
 */
package cn.net.melrevik.portal.mobile.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.net.melrevik.portal.mobile.adapter.PerSettingAdapter;
import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;
import cn.net.melrevik.portal.mobile.entity.Skin;
import cn.net.melrevik.portal.mobile.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 个人设置：主题与自定义皮肤
 */
public class PerSettingActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Matched in onActivityResult to recognise the image-pick result.
	 */
	private final int REQUEST_PICK_IMAGE = 0;
	// 列表前三行为标题、主题、标题
	private final int SKIN_START = 3;

	private ListView lv_per_setting;
	private PerSettingAdapter perSettingAdapter;
	/**
	 * The same list instance is given to PerSettingAdapter. Replacing it instead of mutating it
	 * would leave the adapter showing stale rows.
	 */
	private List<Skin> skins;

	private Dialog deleteDialog;
	/**
	 * Set by a long-press and read only when the dialog's confirm button is pressed.
	 */
	private Skin deleteSkin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_per_setting);

		findViews();
		initDataSet();
	}

	private void findViews() {
		findViewById(R.id.tv_title).setOnClickListener(this);
		lv_per_setting = (ListView) findViewById(R.id.lv_per_setting);
		lv_per_setting.setOverScrollMode(View.OVER_SCROLL_NEVER);
		lv_per_setting.setOnItemClickListener(this);
		lv_per_setting.setOnItemLongClickListener(this);
	}

	private void initDataSet() {
		// Needs findViews to have run first, because lv_per_setting is used here.
		skins = sqliteHelper.getSkins();
		perSettingAdapter = new PerSettingAdapter(this, skins);
		lv_per_setting.setAdapter(perSettingAdapter);

		// 删除皮肤确认框
		deleteDialog = new Dialog(this, R.style.manhu_system_dialog);
		View view = getLayoutInflater().inflate(R.layout.item_delete_skin, null);
		// The dialog buttons route to this activity's onClick, alongside the title view.
		view.findViewById(R.id.dialog_ensure).setOnClickListener(this);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(this);
		deleteDialog.setCanceledOnTouchOutside(false);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleteDialog.setContentView(view);
	}

	private void refreshSkins() {
		// clear plus addAll keeps the adapter's list reference valid before notifying it.
		skins.clear();
		skins.addAll(sqliteHelper.getSkins());
		perSettingAdapter.notifyDataSetChanged();
	}

	/**
	 * 更换应用背景，并通知所有界面
	 */
	private void changeAppSkin(int skinId) {
		// The id is saved first, then sent to receivers in the "skin_id" extra. After that the
		// list is redrawn.
		SharedPreferencesUtil.setAppSkin(this, skinId);
		Intent intent = new Intent("change_app_skin");
		intent.putExtra("skin_id", skinId);
		sendBroadcast(intent);
		perSettingAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last row is the add entry. It is tested first because its position is also >=
		// SKIN_START.
		if (position == perSettingAdapter.getCount() - 1) {
			// 添加皮肤：打开系统图片选择
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			if (intent.resolveActivity(getPackageManager()) == null) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			}
			startActivityForResult(intent, REQUEST_PICK_IMAGE);
		} else if (position >= SKIN_START) {
			// Rows map to skins by offset. For example, position 3 gives skins.get(0) and position
			// 4 gives skins.get(1). Header rows 0 to 2 are ignored.
			changeAppSkin(skins.get(position - SKIN_START).getId());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false for header rows and the add row leaves the long-press unconsumed.
		if (position < SKIN_START || position == perSettingAdapter.getCount() - 1) {
			return false;
		}
		deleteSkin = skins.get(position - SKIN_START);
		deleteDialog.show();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			finish();
			break;
		case R.id.dialog_ensure:
			deleteDialog.dismiss();
			sqliteHelper.deleteSkin(String.valueOf(deleteSkin.getId()));
			new File(deleteSkin.getDirection()).delete();
			// If the deleted skin was the applied one, the saved skin is reset to id 0 and that
			// change is broadcast.
			if (deleteSkin.getId() == SharedPreferencesUtil.getAppSkin(this)) {
				changeAppSkin(0);
			}
			refreshSkins();
			break;
		case R.id.dialog_cancel:
			deleteDialog.dismiss();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, cancelled picks and results without a URI all return with no
		// change.
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		// 将选中的图片复制到应用目录下
		Uri uri = data.getData();
		File dir = new File(Constants.APP_ROOT_PATH + "skin/");
		dir.mkdirs();
		// The current time in the file name keeps each added skin distinct. The ".jpg" name is
		// used whatever the source type is.
		File file = new File(dir, "skin_" + System.currentTimeMillis() + ".jpg");
		try (InputStream in = getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			// Copies the image in 8 KB chunks until read returns -1. Both streams close
			// automatically.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure removes the partial file and skips the database insert.
			file.delete();
			return;
		}
		// Inserted only after the copy finishes.
		sqliteHelper.insertSkin(file.getAbsolutePath());
		refreshSkins();
	}
}
