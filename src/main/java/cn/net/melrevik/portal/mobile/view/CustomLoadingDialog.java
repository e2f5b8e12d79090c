/*
 * Progress dialog whose content is replaced by an inflated layout with one text view for the
 * message.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;

public class CustomLoadingDialog extends ProgressDialog {
	private Context mContext;
	private String msg;
	private TextView content;

	public CustomLoadingDialog(Context context, String msg) {
		super(context, R.style.Theme_dialog);
		this.mContext = context;
		this.msg = msg;
	}

	/**
	 * The constructor's message is applied only here, so the text view exists only once the dialog
	 * has been created.
	 */
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.item_loading_dialog, null);
		content = (TextView)v.findViewById(R.id.content);
		content.setText(msg);
		setCanceledOnTouchOutside(false);
        setContentView(v);
	}
	 
	/**
	 * Writes into the custom text view rather than the default progress message; before onCreate
	 * runs, content is still null.
	 */
	public void setMessage(CharSequence c){
		content.setText(c);
	}
}
