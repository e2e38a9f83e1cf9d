package com.brirofen.mp42mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.externalstorage.FolderDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReorderAndSettingTest {

    private MainActivity activity;
    private FragmentConvert fragment;
    private File sources;

    @Before
    public void startApp() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (FragmentConvert) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        sources = new File(activity.getCacheDir(), "sources");
    }

    private void add(File file) {
        activity.findViewById(R.id.button1).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Clips.document(file)));
    }

    @Test
    public void dragMovesTheLastSourceToTheTop() {
        add(Clips.make(sources, "a.wav", 1));
        add(Clips.make(sources, "b.wav", 1));
        add(Clips.make(sources, "c.wav", 1));
        activity.findViewById(R.id.button2).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        ItemDragActivity reorder = Robolectric.buildActivity(ItemDragActivity.class, request).setup().get();
        RecyclerView list = reorder.recyclerView;
        assertEquals("c.wav", ((TextView) list.findViewHolderForAdapterPosition(2).itemView).getText());

        // The steps a drag of the last item to the top takes.
        reorder.dragCallback.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        reorder.dragCallback.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        reorder.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(activity).receiveResult(request, shadowOf(reorder).getResultCode(), shadowOf(reorder).getResultIntent());

        assertEquals(List.of(Clips.document(new File(sources, "c.wav")).toString(),
                Clips.document(new File(sources, "a.wav")).toString(),
                Clips.document(new File(sources, "b.wav")).toString()), fragment.imagesUri);
        assertEquals("Source Files: 3 video/audio files", ((TextView) activity.findViewById(R.id.textView1)).getText());
    }

    /** Sets the output folder as a user does: the menu, the preference, its dialog, OK. */
    private void setOutputFolder(String folder) {
        shadowOf(activity).clickMenuItem(R.id.menu_output_folder);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(settings.getListView()).performItemClick(0);
        ((EditTextPreference) settings.findPreference("settings_text")).getEditText().setText(folder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OutputFileActivity openOutputFiles() {
        shadowOf(activity).clickMenuItem(R.id.menu_output_files);
        return Robolectric.buildActivity(OutputFileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void outputFolderSettingSetsWhereConversionsGoAndWhatIsListed() throws Exception {
        setOutputFolder("/Download/Music/");
        add(Clips.make(sources, "b.wav", 1));
        activity.findViewById(R.id.button3).performClick();
        Clips.awaitToast("Check output files at folder /Download/Music/.");

        File[] outputs = new File(Environment.getExternalStorageDirectory(), "Download/Music").listFiles();
        assertEquals(1, outputs.length);
        ListView listed = openOutputFiles().findViewById(R.id.lvOutputFiles);
        assertEquals(outputs[0].getName(), listed.getAdapter().getItem(0).toString());
    }

    @Test
    public void outputFolderOutsideDownloadIsReset() {
        setOutputFolder("/Documents/Music/");
        openOutputFiles();

        assertEquals("Output folder must be /Download/<enter your sub folder name>/.", ShadowToast.getTextOfLatestToast());
        assertEquals("/Download/Audio/", PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_text", ""));
    }
}
