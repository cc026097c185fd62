package com.tortatix.myscreen.common;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of open screens: BaseActivity adds each one when created and removes it when
 * destroyed.
 */
public class AppManager {
    private static final AppManager INSTANCE = new AppManager();

    private final Stack<Activity> activityStack = new Stack<Activity>();

    public static AppManager getAppManager() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
