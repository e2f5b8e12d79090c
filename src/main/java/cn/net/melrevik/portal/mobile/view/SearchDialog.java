/*
 * Builds a full-width search dialog pinned to the top of the screen. It holds a search field, a
 * notice text, a result list and a cancel control. The constructor builds all of it, and callers
 * then show it, dismiss it or attach a dismiss listener.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;
import cn.net.melrevik.portal.mobile.entity.Plugin;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog implements View.OnClickListener{
    private EditText et_search;
    private TextView tv_notice;
    private ListView lv_search_result;
    private View view;
    private TextView tv_search_cancel;
    private Context context;
    private LayoutInflater inflater;
    private Dialog dialog;
    //listView
    private List<Plugin> plugins;
    /**
     * Adapter field kept alongside the plugin list for the results view; the shown code never
     * assigns it.
     */
    private BaseAdapter baseAdapter;

    public SearchDialog(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        createDialog();
    }

    /**
     * findViews must run first, since it creates the dialog and the views that the other methods
     * use.
     */
    private void createDialog() {
        findViews();
        initDataSet();
    }

    private void findViews() {
        // The plugin list starts empty, so it is never null.
        plugins = new ArrayList<Plugin>();
        dialog = new Dialog(context, R.style.translucent_style);
        view = inflater.inflate(R.layout.activity_search, null);
        et_search = (EditText) view.findViewById(R.id.et_search);
        tv_notice = (TextView) view.findViewById(R.id.tv_notice);
        tv_search_cancel = (TextView) view.findViewById(R.id.tv_search_cancel);
        lv_search_result = (ListView) view.findViewById(R.id.lv_search_result);
        tv_search_cancel.setOnClickListener(this);

        // The window attributes are changed after the content is set: full screen width, height
        // wrapping the content and top gravity make the dialog a strip along the top edge.
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        window.setAttributes(params);
    }

    private void initDataSet() {

    }

    public void showDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The dialog is created in the constructor, so this can be called any time after construction
     * and before showDialog.
     */
    public void setDialogDismissListener(DialogInterface.OnDismissListener dialogDismissListener) {
        dialog.setOnDismissListener(dialogDismissListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the cancel control is wired to this listener; tapping it closes the dialog.
            case R.id.tv_search_cancel: {
                dismissDialog();
            }
            break;

        }
    }
}
