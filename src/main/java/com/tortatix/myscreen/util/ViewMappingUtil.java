package com.tortatix.myscreen.util;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills the @ViewMapping fields of a screen with the views that carry those ids.
 */
public class ViewMappingUtil {

    /**
     * When the target's class names a layout and the source is an Activity, that layout becomes
     * its content first. Each @ViewMapping field of the target is then set to the view with its id,
     * looked up in the source, an Activity or a View.
     */
    public static void mapView(Object target, Object source) {
        ViewMapping layout = target.getClass().getAnnotation(ViewMapping.class);
        if (layout != null && source instanceof Activity) {
            ((Activity) source).setContentView(layout.id());
        }
        for (Field field : target.getClass().getDeclaredFields()) {
            ViewMapping mapping = field.getAnnotation(ViewMapping.class);
            if (mapping == null) {
                continue;
            }
            View view = source instanceof Activity
                    ? ((Activity) source).findViewById(mapping.id())
                    : ((View) source).findViewById(mapping.id());
            try {
                field.setAccessible(true);
                field.set(target, view);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
