/*
 * Contract for building a plugin header view, refreshing its data, and starting or stopping a
 * periodic background refresh.
 */
package cn.net.melrevik.portal.mobile.view;

import android.view.View;

public abstract class NativePluginsViewCreator {
    public NativePluginsViewCreator() {
    }

    public abstract View    createHeaderView(int layoutRes);

    public abstract void    notifyViewDataSet();

    public abstract void    createRefreshThread();

    public abstract void    stopRefreshThread();

}
