/*
 * Logout confirmation dialog that reuses the update-prompt layout, relabelling its confirm button
 * "注销". Confirm calls the registered LogoutListener and then dismisses; cancel only dismisses.
 * onClick calls the listener directly, so setOnLogoutListener must be called before the user can
 * press confirm.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;

public class LogoutDialog implements View.OnClickListener {

	private View view;
	private Context context;
	private LayoutInflater inflater;

	private Dialog dialog;
	private TextView dialog_title;
	private TextView dialog_content;
	private Button btn_logout;

	public LogoutDialog(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		createDialog();
	}

	/**
	 * The dialog_update id now acts as the logout button, so its text is replaced before the click
	 * listener is attached.
	 */
	private void createDialog() {
		dialog = new Dialog(context, R.style.manhu_system_dialog);
		view = inflater.inflate(R.layout.item_notice_check_update, null);
		dialog_title = (TextView) view.findViewById(R.id.dialog_title);
		dialog_content = (TextView) view.findViewById(R.id.dialog_content);
		btn_logout = (Button) view.findViewById(R.id.dialog_update);
		btn_logout.setText("注销");
		btn_logout.setOnClickListener(this);
		view.findViewById(R.id.dialog_cancel).setOnClickListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
	}

	

	public void showDialog(String title, String content) {
		if (dialog != null) {
			dialog_title.setText(title);
			dialog_content.setText(content);
			dialog.show();
		}
	}

	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_update:
			// The listener runs before the dialog is dismissed.
			logoutListener.onLogoutEnsure();
			dismissDialog();
			break;
		case R.id.dialog_cancel:
			dismissDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Implemented by the caller to carry out the logout when the user confirms.
	 */
	public interface LogoutListener {
		public void onLogoutEnsure();
	}

	private LogoutListener logoutListener;

	public void setOnLogoutListener(LogoutListener logoutListener) {
		this.logoutListener = logoutListener;
	}
}
