/*
 * Shows a two-button update prompt. When the user confirms, it hands the APK for the current
 * version to the system DownloadManager, which saves it in a public external folder. It also
 * registers a receiver for download-complete broadcasts. When the broadcast for that download
 * arrives, the receiver unregisters itself and opens the package installer, but only if the
 * downloaded archive is signed like the running app. Call showDialogVersion before the update
 * button is pressed; otherwise the URL uses version "1.0" and the file is saved as "Menhu.apk".
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.dao.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * APP更新对话框
 */
public class AppUpdateDialog implements View.OnClickListener {
	// 更新APK存放的文件夹名称
	public static final String DOWNLOAD_FOLDER_NAME = "schoolUpdate";
	// APK存放服务器地址前缀
	public static final String APK_URL = Constants.getPortalWeb() + "/apk/";
	// 更新文件下载完成后保存的文件名称
	public static String DOWNLOAD_FILE_NAME = "Menhu.apk";

	private View view;
	private Context context;
	private LayoutInflater inflater;

	private Dialog dialog;
	private TextView dialog_title;
	private TextView dialog_content;
	private DownloadManager downloadManager;
	/**
	 * Id returned by enqueue, kept so the receiver can pick its own download out of every
	 * completion broadcast; it stays 0 until the first enqueue.
	 */
	private long downloadId = 0;

	/**
	 * Forms the download URL as APK_URL + version + ".apk"; for example "2.3" requests
	 * ".../apk/2.3.apk".
	 */
	private String version = "1.0";

	public AppUpdateDialog(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		createDialog();
	}

	/**
	 * requestWindowFeature has to come before setContentView. Both buttons report to this object's
	 * onClick, and touches outside the dialog do not close it.
	 */
	private void createDialog() {
		dialog = new Dialog(context, R.style.manhu_system_dialog);
		view = inflater.inflate(R.layout.item_notice_check_update, null);
		dialog_title = (TextView) view.findViewById(R.id.dialog_title);
		dialog_content = (TextView) view.findViewById(R.id.dialog_content);
		view.findViewById(R.id.dialog_update).setOnClickListener(this);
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

	/**
	 * DOWNLOAD_FILE_NAME is static, so this changes it for every instance; version "2.3" gives
	 * "2.3.apk" both as the download target and as the path the receiver later installs from.
	 */
	public void showDialogVersion(String title, String content, String version) {
		if (dialog != null) {
			dialog_title.setText(title);
			dialog_content.setText(content);
			this.version = version;
			DOWNLOAD_FILE_NAME = version + ".apk";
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
			dismissDialog();
			// Gets the folder inside the public external storage directory where the request below
			// saves the APK.
			File file = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
			if (file.exists() && file.isDirectory()) {
				file.delete();
				file.mkdirs();
			} else {
				file.mkdirs();
			}
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The request URL comes from the version set last; the saved file name comes from the
			// static name.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_URL + version + ".apk"));
			request.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME, DOWNLOAD_FILE_NAME);
			request.setMimeType("application/cn.trinea.download.file");
			// The id is stored before the receiver exists, so the first matching broadcast can be
			// recognised.
			downloadId = downloadManager.enqueue(request);
			Toast.makeText(context, "正在下载，下载完成后将自动安装！", Toast.LENGTH_LONG).show();
			// A new receiver is registered on each confirm click; each one unregisters itself only
			// when the stored id completes.
			CompleteReceiver completeReceiver = new CompleteReceiver();
			context.registerReceiver(completeReceiver,
					new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			break;
		case R.id.dialog_cancel:
			dismissDialog();
			break;
		default:
			break;
		}
	}

	class CompleteReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			// A broadcast without the id extra yields -1, which matches no enqueued download.
			long completeDownLoadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (completeDownLoadId ==downloadId) {
				// 下载完成，注销本接收者
				AppUpdateDialog.this.context.unregisterReceiver(this);
				// The path is rebuilt when the broadcast arrives from the static folder and file
				// names, so it reflects the latest showDialogVersion call.
				String apkFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DOWNLOAD_FOLDER_NAME + File.separator + DOWNLOAD_FILE_NAME;
				Toast.makeText(context,"下载完成！",Toast.LENGTH_LONG).show();
				install(context, apkFilePath);
			}
		}

	}
	public static boolean install(Context context, String filePath) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(filePath);
		if ((file == null) || (!file.exists()) || (file.length() <= 0) || (!file.isFile())) {
			return false;
		}
		if (!hasSameSignatures(context, filePath)) {
			return false;
		}
		i.setDataAndType(Uri.parse("file://" + filePath),
				"application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		return true;
	}

	/**
	 * Reads the signing certificates of the archive and of the installed package. Any missing or
	 * empty list, or a failed lookup of the app's own package, gives false.
	 */
	private static boolean hasSameSignatures(Context context, String filePath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Comparing as sets ignores the order of certificates; an archive with certificates
			// A,B matches an installed A,B in any order.
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Callback for confirming an update; setOnAppUpdateListener stores a single instance.
	 */
	public interface AppUpdateListener {
		public void onUpdateEnsure();
	}

	private AppUpdateListener appUpdateListener;

	public void setOnAppUpdateListener(AppUpdateListener appUpdateListener) {
		this.appUpdateListener = appUpdateListener;
	}
}
