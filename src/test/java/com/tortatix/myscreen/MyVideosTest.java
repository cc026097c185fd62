/*
 * Robolectric tests of the My Videos list. They cover which files in the recording folder are
 * listed and in what order, each row's date, item count and thumbnail, and delete mode with its
 * selection. They also cover renaming with its checks and the file helpers beneath the screen.
 * Each test fills the folder from FileUtil.getFilePath with files of chosen modified times before
 * opening the screen. AsyncTask work runs inline, so only the main looper needs idling. Native
 * graphics mode makes the PNG written for the screenshot a real encoded image.
 */
package com.tortatix.myscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.util.FileExploreHelper;
import com.tortatix.myscreen.util.FileInfo;
import com.tortatix.myscreen.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyVideosTest {
    private File folder;
    private FileExploreActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        folder = new File(FileUtil.getFilePath());
    }

    /**
     * Creates an empty file with any missing parent folders and sets its modified time; times are
     * milliseconds since the epoch, and only their order matters here.
     */
    private File file(String name, long modified) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(modified);
        return file;
    }

    private void open() {
        screen = TestSupport.myVideos();
        list = screen.findViewById(R.id.file_explore_list);
    }

    private View row(int position) {
        return TestSupport.row(screen, position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Names as the list shows them, without extensions.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileInfo) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void theRecordingsAreListedNewestFirstWithDateAndFrame() throws IOException {
        // Expected order is newest first by modified time. voice.amr is the newest file but is
        // left out, and the clips folder sorts by its own time.
        file("old.mp4", 1000000000000L);
        File newest = file("new.mp4", 1700000000000L);
        File shot = file("shot.png", 1500000000000L);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shot.setLastModified(1500000000000L);
        file("voice.amr", 1800000000000L);
        file("clips/a.mp4", 1600000000000L);
        file("clips/b.mp4", 1600000000000L);
        // Creating files inside clips changes the folder's modified time, so the folder's time is
        // set after them.
        new File(folder, "clips").setLastModified(1600000000000L);
        ShadowMediaMetadataRetriever.addFrame(newest.getPath(), 0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        open();

        assertEquals(List.of("new", "clips", "shot", "old"), names());
        View first = row(0);
        // Idles after fetching the row so the thumbnail loaded for it arrives before the checks.
        ShadowLooper.idleMainLooper();
        // A file row shows its date as year-month-day, two spaces, then hour:minute.
        assertTrue(text(first, R.id.file_size).matches("\\d{4}-\\d{2}-\\d{2}  \\d{2}:\\d{2}"));
        assertTrue(first.findViewById(R.id.file_icon).getBackground() instanceof BitmapDrawable);
        // A folder row shows the count of its listed files instead of a date.
        assertEquals("2项", text(row(1), R.id.file_size));

        // Tapping a video's icon opens it with ACTION_VIEW, the video/mp4 type and the file's
        // path.
        first.findViewById(R.id.file_icon).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(newest.getPath(), view.getData().getPath());
    }

    @Test
    public void deleteModeRemovesTheCheckedFiles() throws IOException {
        File a = file("a.mp4", 3000);
        File b = file("b.mp4", 2000);
        File c = file("c.mp4", 1000);
        open();

        // The right button turns on delete mode, showing the option bar and a checkbox on each
        // row.
        screen.findViewById(R.id.right_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ly_opt).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ck_file_delete).getVisibility());
        row(0).findViewById(R.id.ck_file_delete).performClick();
        row(2).findViewById(R.id.ck_file_delete).performClick();
        // a scroll hands the first row's view on to the unchecked file
        list.getAdapter().getView(1, row(0), list);
        // Checks follow the files, not the row views: after the view is reused the count is still
        // two.
        assertEquals("删除(2)", text(screen.getWindow().getDecorView(), R.id.tv_delete));
        screen.findViewById(R.id.tv_delete).performClick();
        // Confirming the dialog deletes a and c; b was never checked and is all that remains.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(a.exists());
        assertTrue(b.exists());
        assertFalse(c.exists());
        assertEquals(List.of("b"), names());
    }

    @Test
    public void selectAllTogglesEveryRow() throws IOException {
        file("a.mp4", 2000);
        file("b.mp4", 1000);
        open();
        screen.findViewById(R.id.right_btn).performClick();
        // The first press checks all rows, and the second clears them, so the button loses its
        // count.
        screen.findViewById(R.id.tv_select_all).performClick();
        assertEquals("删除(2)", text(screen.getWindow().getDecorView(), R.id.tv_delete));
        screen.findViewById(R.id.tv_select_all).performClick();
        assertEquals("删除", text(screen.getWindow().getDecorView(), R.id.tv_delete));
    }

    /**
     * Opens a row's option strip through its share button, then taps rename and returns the dialog
     * that appears.
     */
    private Dialog renameDialog(int position) {
        row(position).findViewById(R.id.tv_file_share).performClick();
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.ly_file_opt).getVisibility());
        row(position).findViewById(R.id.tv_change_name).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void submit(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edit_change)).setText(name);
        dialog.findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void aGoodNameRenamesTheFile() throws IOException {
        File clip = file("clip.mp4", 1000);
        open();
        Dialog dialog = renameDialog(0);
        // The dialog starts filled with the current name, without its extension.
        assertEquals("clip", ((EditText) dialog.findViewById(R.id.edit_change)).getText().toString());

        submit(dialog, "trip");
        assertFalse(clip.exists());
        assertTrue(new File(folder, "trip.mp4").exists());
        assertEquals(List.of("trip"), names());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNameThatAlsoNamesTheFolderRenamesOnlyTheFile() throws IOException {
        // The file's base name equals the folder's name, yet only the file may be renamed, with
        // the folder path left as it was.
        File clip = file(folder.getName() + ".mp4", 1000);
        open();
        submit(renameDialog(0), "trip");
        assertFalse(clip.exists());
        assertTrue(new File(folder, "trip.mp4").exists());
        assertEquals("重命名成功:)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badNamesAreRefused() throws IOException {
        File clip = file("clip.mp4", 2000);
        file("taken.mp4", 1000);
        open();
        Dialog dialog = renameDialog(0);

        // Each refused name leaves the dialog open, so the next name is tried in the same dialog.
        submit(dialog, "");
        assertEquals("命名不能为空:(", ShadowToast.getTextOfLatestToast());
        // A dot and both kinds of slash are refused.
        for (String name : new String[] {"a.b", "a/b", "a\\b"}) {
            submit(dialog, name);
            assertEquals("命名含有非法字符(. / or \\)", ShadowToast.getTextOfLatestToast());
        }
        // A name already used by a listed video is refused before any rename is tried.
        submit(dialog, "taken");
        assertEquals("已经有相同名字的视频了:(", ShadowToast.getTextOfLatestToast());
        // A folder named busy.mp4 takes the target path but is not a listed video, so the expected
        // toast is the failure one, not the duplicate one.
        new File(folder, "busy.mp4").mkdir();
        submit(dialog, "busy");
        assertEquals("重命名失败:(", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("clip", "taken"), names());
        assertTrue(clip.exists());
        // After all refusals, both listed files and the open dialog are as they were.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void fileRules() throws IOException {
        // A missing folder gives null, not an empty list.
        assertNull(FileExploreHelper.getFiles(new File(folder, "missing").getPath()));
        File upper = file("Loud.MP4", 1000);
        file("notes.txt", 1000);
        file("sub/x.png", 1000);
        file("sub/deeper/y.mp4", 1000);
        FileInfo loud = new FileInfo(upper);
        // The type is the extension in lower case, and the name has no extension.
        assertEquals("mp4", loud.getType());
        assertEquals("Loud", loud.getName());
        assertEquals("", new FileInfo(new File(folder, "sub")).getType());
        // A plain file reports -1 as its file count.
        assertEquals(-1, loud.getFileCount());
        // getFileName strips only the last extension.
        assertEquals("a.b", FileUtil.getFileName(new File("a.b.mp4")));
        // Only x.png counts; the mp4 inside deeper is not counted.
        assertEquals(1, FileUtil.calcFileContent(new File(folder, "sub"), FileExploreHelper.VALID_TYPES));
        assertArrayEquals(new String[] {"mp4", "png"}, FileExploreHelper.VALID_TYPES);

        // deleteFile removes a folder together with its contents and leaves sibling files in
        // place.
        assertTrue(FileUtil.deleteFile(new File(folder, "sub").getPath()));
        assertFalse(FileUtil.isFileExist(new File(folder, "sub").getPath()));
        assertTrue(FileUtil.isFileExist(upper.getPath()));
    }
}
