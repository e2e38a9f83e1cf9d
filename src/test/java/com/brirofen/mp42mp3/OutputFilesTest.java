/*
 * Tests the output file screen on a fixed folder, Download/Audio under external storage, which is
 * filled before each test. The files' names, contents and times set up every case: hidden, empty,
 * non-MP3 and temporary files that must not be listed, a subfolder, and three MP3s with distinct
 * modification times. Action tests tap a row, mostly row 0 (the newest file), then pick the action
 * by its index in the dialog the tap opens: 0 open, 1 delete, 2 rename, 3 share, 4 copy.
 */
package com.brirofen.mp42mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.externalstorage.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OutputFilesTest {

    private File folder;
    private OutputFileActivity screen;

    /**
     * Creates parent folders as needed, writes the text, and sets the modification time in
     * milliseconds.
     */
    private File file(String name, String text, long time) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(time);
        return file;
    }

    /** Output files, then the output screen opened from MainActivity's menu. */
    @Before
    public void openOutputScreen() throws Exception {
        // Registered so that a document URI from Clips.document can serve as the copy target.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        // FileProvider keeps the roots it found in a static cache, which outlives this test's
        // external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // This is the folder that the default "/Download/Audio/" setting names under the storage
        // root.
        folder = new File(Environment.getExternalStorageDirectory(), "Download/Audio");
        file("old.mp3", "old", 1000000);
        file("sub/inner.mp3", "inner", 1500000);
        // Set after inner.mp3 is written, since creating a file inside a folder updates the
        // folder's own time.
        new File(folder, "sub").setLastModified(1500000);
        file("new.mp3", "new", 2000000);
        // These four files all carry the newest time, so any of them that got listed would come
        // first.
        file(".hidden.mp3", "hidden", 3000000);
        file("empty.mp3", "", 3000000);
        file("notes.txt", "notes", 3000000);
        file("tempfile_1.mp3", "temp", 3000000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screen is opened through the menu, so it gets the same intent the app sends.
        shadowOf(main).clickMenuItem(R.id.menu_output_files);
        screen = Robolectric.buildActivity(OutputFileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private List<String> rows() {
        ListView list = screen.findViewById(R.id.lvOutputFiles);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Row text comes from each item's toString, so folders carry a trailing "/".
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Taps the row, then the action of that index in the action dialog. */
    private void action(int row, int action) {
        shadowOf((ListView) screen.findViewById(R.id.lvOutputFiles)).performItemClick(row);
        // A row tap shows an AppCompat dialog listing the actions, and the latest dialog is that
        // one.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Fires the list's item click listener with the action's index as both position and id.
        dialog.getListView().performItemClick(null, action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsNewestFirstLeavingOutHiddenEmptyAndTemporaryAndOpensFolders() {
        // sub/ sits between the files by its time: 1500000, against 2000000 and 1000000.
        assertEquals(List.of("new.mp3", "sub/", "old.mp3"), rows());

        shadowOf((ListView) screen.findViewById(R.id.lvOutputFiles)).performItemClick(1);
        // Tapping a folder row lists that folder's contents in place.
        assertEquals(List.of("inner.mp3"), rows());

        // Up from the menu finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openStartsAnAudioViewerOnTheFileProviderUri() throws Exception {
        action(0, 0);

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals("com.brirofen.mp42mp3.fileprovider", view.getData().getAuthority());
        // Reading through the content resolver shows that the URI serves this file's bytes.
        try (InputStream in = screen.getContentResolver().openInputStream(view.getData())) {
            assertEquals("new", new String(in.readAllBytes()));
        }
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheFile() {
        action(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder, "new.mp3").exists());

        action(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "new.mp3").exists());
        assertEquals(List.of("sub/", "old.mp3"), rows());
        assertEquals("File is deleted.", ShadowToast.getTextOfLatestToast());
    }

    private MaterialDialog rename(int row, String name) {
        action(row, 2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void renameAddsMp3UnlessAKnownExtensionIsTypedAndKeepsAnotherFileOfTheName() throws Exception {
        // Renaming new.mp3 to "old" means old.mp3, which already exists, so the rename fails and
        // both files keep their contents.
        rename(0, "old");
        assertEquals("old", Files.readString(new File(folder, "old.mp3").toPath()));
        assertTrue(new File(folder, "new.mp3").exists());
        assertEquals(screen.getString(R.string.message_failed_to_rename), ShadowToast.getTextOfLatestToast());

        // A failed rename leaves the list as it was, so row 0 is still new.mp3; the space is kept
        // in the new name.
        rename(0, "new name");
        assertTrue(new File(folder, "new name.mp3").exists());
        assertEquals(screen.getString(R.string.message_file_is_renamed), ShadowToast.getTextOfLatestToast());

        // Row 2 is now old.mp3, behind "new name.mp3" and sub/. A ".wav" name is taken as typed,
        // with no ".mp3" added.
        rename(2, "clip.wav");
        assertTrue(new File(folder, "clip.wav").exists());
        assertFalse(new File(folder, "old.mp3").exists());
    }

    @Test
    public void renameTakesNoBlankName() {
        action(0, 2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("");
        // A blank name leaves the OK button disabled, so the dialog cannot rename.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        assertTrue(new File(folder, "new.mp3").exists());
    }

    @Test
    public void shareSendsTheFileUriThroughAChooser() {
        action(0, 3);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString()
                .matches("content://com\\.brirofen\\.mp42mp3\\.fileprovider/.*/new\\.mp3"));
    }

    @Test
    public void copyWritesTheBytesToTheCreatedDocumentAndFailsWhenTheSourceIsGone() throws Exception {
        action(0, 4);
        Intent create = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The created document is offered the file's own name.
        assertEquals("new.mp3", create.getStringExtra(Intent.EXTRA_TITLE));

        File copy = new File(screen.getCacheDir(), "copy.mp3");
        Uri document = Clips.document(copy);
        // Answers the create request with a document in the cache folder, served by the test
        // provider.
        shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));

        assertArrayEquals("new".getBytes(), Files.readAllBytes(copy.toPath()));
        assertEquals(screen.getString(R.string.message_file_is_copied), ShadowToast.getTextOfLatestToast());

        // Deleting new.mp3 outside the screen leaves the next copy with no source to read.
        new File(folder, "new.mp3").delete();
        action(0, 4);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(document));
        assertEquals(screen.getString(R.string.message_failed_to_copy_file), ShadowToast.getTextOfLatestToast());
    }
}
