/*
 * Drives a BaseLoadingLayoutActivity subclass through Robolectric and checks that its content,
 * loading and retry views swap visibility as each show method is called. The test finds the
 * loading and retry views by their position in the content view's parent, so it relies on the base
 * class placing them as the second and third children of that frame. One test method walks the
 * states in order: content, loading, retry with a text tip and a click listener, retry with a
 * string resource, then content again.
 */
package com.tortatix.myscreen.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortatix.myscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingLayoutTest {

    public static class Screen extends BaseLoadingLayoutActivity {
        @Override
        public int getMainLayoutId() {
            return R.layout.file_upload_success_layout;
        }
    }

    @Test
    public void showsContentLoadingOrRetryWithItsTipAndClick() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        View content = screen.getMainLayout();
        ViewGroup frame = (ViewGroup) content.getParent();
        View loading = frame.getChildAt(1);
        TextView retry = (TextView) frame.getChildAt(2);
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());

        screen.showLoadingView();
        assertEquals(View.GONE, content.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());

        // A one-element array lets the lambda set the flag, because a local captured by a lambda
        // must be effectively final.
        boolean[] retried = {false};
        screen.setRetryClickListener(v -> retried[0] = true);
        screen.showRetryView("网络错误");
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("网络错误", retry.getText().toString());
        retry.performClick();
        assertTrue(retried[0]);

        screen.showRetryView(R.string.upload);
        assertEquals("上传", retry.getText().toString());
        screen.showContentView();
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.GONE, retry.getVisibility());
    }
}
