/*
 * Keeps a stack of activities so they can all be finished at once. getInstance lazily builds one
 * shared instance with new, separate from any instance the framework creates for this Application
 * subclass. addActivity skips an activity already present and removeActivity drops one.
 * clearActivities and exit both finish every non-null entry without removing it, so entries stay
 * until removeActivity is called.
 */
package cn.net.melrevik.portal.mobile.util;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.Stack;

public class MHActivityManager extends Application {
    private static final String TAG = "MHActivityManager";
    private static MHActivityManager instance;
    private Stack<Activity> mList = new Stack<Activity>();

    public static MHActivityManager getInstance() {
        if (instance == null) {
            instance = new MHActivityManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (mList.contains(activity)) {
            Log.d("MHActivityManager addActivity############ 已经存在: ", "Activity");
        } else {
            mList.add(activity);
            Log.d("MHActivityManager addActivity ########### 总个数为: ", "" + mList.size());
        }
    }

    public void removeActivity(Activity activity) {
        mList.remove(activity);
        Log.d("MHActivityManager removeActivity ########### 总个数为: ", "" + mList.size());
    }

    public void clearActivities() {
        int i;
        try {
            i = mList.size() - 1;
        } catch (Exception ex) {
            Log.e(TAG, "clearActivities e : " + ex.getMessage());
            ex.printStackTrace();
            return;
        }
        // Walks from the top of the stack down, finishing the most recently added activity first;
        // an empty stack gives -1 and no iterations.
        for (; i >= 0; i--) {
            Activity activity = mList.get(i);
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public void exit() {
        int i;
        try {
            i = mList.size() - 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        for (; i >= 0; i--) {
            Activity activity = mList.get(i);
            if (activity != null) {
                activity.finish();
            }
        }
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
