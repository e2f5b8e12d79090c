/*
 * Wraps a title-less confirmation dialog with a title, a message, an Uninstall button and a Cancel
 * button. The caller sets a listener and then calls showDialog with the texts. Tapping Uninstall
 * calls the listener and then closes the dialog, while Cancel only closes it.
 */
package cn.net.melrevik.portal.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.net.melrevik.portal.mobile.cczydx.R;

public class PluginUninstallDialog implements View.OnClickListener {
    private View view;
    private Context context;
    private TextView dialog_title;
    private TextView dialog_content;
    private LayoutInflater inflater;
    private Dialog dialog;
    private PluginUninstallListener pluginUninstallListener;

    public PluginUninstallDialog(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        createDialog();
    }

    private void createDialog() {
        dialog = new Dialog(context, R.style.manhu_system_dialog);
        view = inflater.inflate(R.layout.item_plugin_uninstall, null);

        dialog_title = (TextView) view.findViewById(R.id.dialog_title);
        dialog_content = (TextView) view.findViewById(R.id.dialog_content);

        view.findViewById(R.id.dialog_uninstall).setOnClickListener(this);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(this);

        // Taps outside the dialog do not close it, so the user must choose one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        // The no-title feature has to be requested before setContentView, which Android requires
        // for window features.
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
            case R.id.dialog_cancel: {
                dismissDialog();
            }
            break;
            case R.id.dialog_uninstall: {
                // A listener must be set before the user taps Uninstall. It runs before the dialog
                // is dismissed.
                pluginUninstallListener.onPluginUninstallEnsure();
                dismissDialog();
            }
            break;
        }
    }

    public void setOnPluginUninstallListener(PluginUninstallListener pluginUninstallListener) {
        this.pluginUninstallListener = pluginUninstallListener;
    }

    /**
     * Callback fired only when the user confirms; cancelling gives no callback.
     */
    public static interface PluginUninstallListener {
        public void onPluginUninstallEnsure();
    }
}
