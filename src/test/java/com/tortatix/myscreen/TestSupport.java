package com.tortatix.myscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.tortatix.myscreen.recorder.MediaRecordFunc;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.MainActivity;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.window.RecorderHudHelper;
import com.tortatix.myscreen.window.RecorderWindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * What the tests share: a fresh start of the app's static state (Robolectric keeps a class's
 * statics from one test to the next), the system's capture grant, and waiting on the app's
 * background work.
 */
public final class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void resetApp() {
        for (String field : new String[] {"saveInfo", "saveEditor", "mContext"}) {
            ReflectionHelpers.setStaticField(SharedPreferencesUtil.class, field, null);
        }
        for (String field : new String[] {"recorderHudView", "mWindowManager", "arcHudWindowParams", "recorderHudDetailView",
                "hudDetailWindowParams", "recorderHudSleepView", "arcHudSleepWindowParams"}) {
            ReflectionHelpers.setStaticField(RecorderWindowManager.class, field, null);
        }
        ReflectionHelpers.setStaticField(RecorderHudHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MediaRecordFunc.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "isClose", 0);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /**
     * The result the system's capture dialog gives on a grant: a projection binder in the extras.
     */
    public static Intent grant() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "isValid": case "canProjectVideo": return true;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        binder.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /**
     * The last service the app asked to start with this class, or null.
     */
    public static Intent lastStartedService(Class<?> service) {
        List<Intent> started = shadowOf(app()).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(service.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, as the app's threads and tasks finish.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * My videos, listed.
     */
    public static FileExploreActivity myVideos() {
        FileExploreActivity videos = Robolectric.buildActivity(FileExploreActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return videos;
    }

    /**
     * A row of my videos' list, laid out anew.
     */
    public static View row(FileExploreActivity videos, int position) {
        ListView list = videos.findViewById(R.id.file_explore_list);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /**
     * Opens a row's option panel and taps one of its options.
     */
    public static void rowOption(FileExploreActivity videos, int position, int option) {
        row(videos, position).findViewById(R.id.tv_file_share).performClick();
        row(videos, position).findViewById(option).performClick();
    }

    private TestSupport() {
    }
}
