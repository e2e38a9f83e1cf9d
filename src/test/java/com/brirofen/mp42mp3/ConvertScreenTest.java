/*
 * Drives MainActivity's conversion screen as a user would: buttons are clicked, the pickers they
 * start are answered with document URIs from Clips, spinners are set, and each conversion is
 * waited for through its closing toast. Outputs are then listed from the emulated external storage
 * and read with Clips.probe. startApp gives each test a fresh activity and its FragmentConvert, so
 * sourceUris starts empty in every test.
 */
package com.brirofen.mp42mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class ConvertScreenTest {

    private MainActivity activity;
    private FragmentConvert fragment;
    private File sources;

    @Before
    public void startApp() {
        // Registered before the activity starts, so the URIs from Clips.document resolve when the
        // fragment reads them.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment transaction committed in onCreate runs on the main looper; idling the
        // looper lets findFragmentById find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (FragmentConvert) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Clips writes the sources here, inside the app's cache and apart from the output folder.
        sources = new File(activity.getCacheDir(), "sources");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void choose(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // The selection reaches the screen's listener through the main looper, so idling lets the
        // screen react before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button, and answers the picker that it starts with the data. */
    private Intent pick(int button, Intent data) {
        activity.findViewById(button).performClick();
        // Takes the picker intent that the click started, then hands it back with the data as its
        // result, as the system picker would.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        return request;
    }

    private void add(File... files) {
        for (File file : files) {
            // Each file is picked on its own with a single data URI, unlike the ClipData form used
            // for several files.
            pick(R.id.button1, new Intent().setData(Clips.document(file)));
        }
    }

    /** Idles the main looper until a toast starting with the text shows, as a background task ends. */
    private static void awaitToast(String text) throws InterruptedException {
        // 1200 rounds of 50 ms cap the wait at about a minute; each round first runs whatever the
        // background task posted to the main looper.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String shown = ShadowToast.getTextOfLatestToast();
            if (shown != null && shown.startsWith(text)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast());
    }

    private File[] convert(String folder) throws InterruptedException {
        activity.findViewById(R.id.button3).performClick();
        awaitToast("Check output files at folder ");
        // The folder is taken under the external storage root, which is what the
        // "/Download/Audio/" in the toast is relative to.
        File[] outputs = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
        // listFiles has no set order, so sorting by path puts a before b; a missing folder gives
        // null and fails here.
        Arrays.sort(Objects.requireNonNull(outputs));
        return outputs;
    }

    @Test
    public void opensWithFirstFormatAndTypeAndNoFile() {
        // A fresh screen shows the first target format and conversion type, empty bitrate fields,
        // and Reorder and Clear disabled.
        assertEquals("MP3", text(R.id.editText1));
        assertEquals("Convert format", text(R.id.editText13));
        assertEquals("", text(R.id.editText2));
        assertEquals("", text(R.id.editText3));
        assertEquals("Source Files: No file chosen.", text(R.id.textView1));
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void addFilesTakesClipDataAndSkipsFilesAlreadyListed() {
        File video = Clips.make(sources, "a.mp4", 1);
        File audio = Clips.make(sources, "b.wav", 1);
        ClipData clips = ClipData.newRawUri("", Clips.document(video));
        clips.addItem(new ClipData.Item(Clips.document(audio)));

        Intent picked = new Intent();
        picked.setClipData(clips);
        Intent request = pick(R.id.button1, picked);
        // The video is picked again on its own, and the list stays at two entries, in the order
        // first picked.
        add(video);

        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals(Arrays.asList(Clips.document(video).toString(), Clips.document(audio).toString()), fragment.sourceUris);
        assertEquals("Source Files: 2 video/audio files", text(R.id.textView1));
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
        assertTrue(activity.findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void addFolderTakesOnlyMediaFiles() throws Exception {
        Clips.make(sources, "a.mp4", 1);
        Clips.make(sources, "b.wav", 1);
        // A non-media file in the folder, which the folder pick must leave out.
        assertTrue(new File(sources, "notes.txt").createNewFile());

        // A tree URI for the whole sources folder, as the folder picker returns.
        pick(R.id.button4, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, sources.getAbsolutePath())));

        assertEquals(2, fragment.sourceUris.size());
        // The folder's listing order is not fixed, so either clip may come first.
        assertTrue(fragment.getFileNameFromUri(fragment.sourceUris.get(0)).matches("a.mp4|b.wav"));
        assertEquals("Source Files: 2 video/audio files", text(R.id.textView1));
    }

    @Test
    public void clearEmptiesTheList() {
        add(Clips.make(sources, "b.wav", 1));

        activity.findViewById(R.id.button5).performClick();

        assertTrue(fragment.sourceUris.isEmpty());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void otherConversionTypeLocksTheOptions() {
        choose(R.id.spinner13, 1);
        assertEquals("Extract audio from video", text(R.id.editText13));
        // Every format option is disabled for conversion type 1 and enabled again for type 0.
        for (int id : new int[] {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText11, R.id.editText12, R.id.spinner1}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        choose(R.id.spinner13, 0);
        assertTrue(activity.findViewById(R.id.editText1).isEnabled());
        assertTrue(activity.findViewById(R.id.editText12).isEnabled());
    }

    @Test
    public void convertRefusesNoFileAndNonNumericBitrate() {
        activity.findViewById(R.id.button3).performClick();
        assertEquals("Please select a source video or audio file.", ShadowToast.getTextOfLatestToast());

        add(Clips.make(sources, "b.wav", 1));
        ((EditText) activity.findViewById(R.id.editText2)).setText("12.5");
        // 12.5 is refused, so only whole numbers pass the bitrate check.
        activity.findViewById(R.id.button3).performClick();
        assertEquals("Audio bitrate value can only be number.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void convertsEachSourceToMp3WithTheOptions() throws Exception {
        add(Clips.make(sources, "a.mp4", 3), Clips.make(sources, "b.wav", 3));
        // With these settings and 3-second sources, each output must come out as a 44100 Hz, 128
        // kb/s MP3 lasting 1.5 s, as checked below.
        choose(R.id.spinner2, 3);
        choose(R.id.spinner3, 3);
        ((EditText) activity.findViewById(R.id.editText11)).setText("1");
        ((EditText) activity.findViewById(R.id.editText12)).setText("1.5");

        File[] outputs = convert("Download/Audio");

        assertEquals("Check output files at folder /Download/Audio/.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, outputs.length);
        // Names only need to start with the source's base name, since the pattern allows anything
        // before ".mp3".
        assertTrue(outputs[0].getName().matches("a.*\\.mp3"));
        assertTrue(outputs[1].getName().matches("b.*\\.mp3"));
        for (File output : outputs) {
            String probe = Clips.probe(output);
            assertTrue(probe, probe.contains("Audio: mp3, 44100 Hz") && probe.contains("128 kb/s"));
            assertTrue(probe, probe.contains("Duration: 00:00:01.5"));
        }
    }

    @Test
    public void formatsAndConversionTypesFollowTheirRules() throws Exception {
        // Robolectric's media provider takes no video type into Download but ASF's, so the muted
        // source is an ASF clip.
        String[][] cases = {
                // source, target format position, conversion type position, output, what ffmpeg reads in it
                {"a.mp4", "2", "0", "a.*\\.amr", "Audio: amr_nb (samr / 0x726D6173), 8000 Hz"},
                {"a.mp4", "5", "0", "a.*\\.ogg", "Audio: vorbis"},
                {"a.mp4", "6", "0", "a.*\\.opus", "Audio: opus"},
                {"a.mp4", "0", "1", "a.*\\.m4a", "Audio: aac"},
                {"c.asf", "0", "2", "c.*\\.asf", "Video: "},
        };
        // Each case first clears the list with button5, so exactly one source is converted.
        for (String[] each : cases) {
            activity.findViewById(R.id.button5).performClick();
            add(Clips.make(sources, each[0], 1));
            choose(R.id.spinner1, Integer.parseInt(each[1]));
            choose(R.id.spinner13, Integer.parseInt(each[2]));
            // Without this reset, awaitToast would return at once on the previous case's closing
            // toast.
            ShadowToast.reset();

            File[] outputs = convert("Download/Audio");

            assertEquals(each[3], 1, outputs.length);
            assertTrue(outputs[0].getName(), outputs[0].getName().matches(each[3]));
            String probe = Clips.probe(outputs[0]);
            assertTrue(probe, probe.contains(each[4]));
            // Only conversion type 2 must leave out the audio stream; every other case must
            // contain one.
            assertEquals(probe, !each[2].equals("2"), probe.contains("Audio:"));
            // Deleted so that the next case again finds exactly one file in the shared output
            // folder.
            assertTrue(outputs[0].delete());
        }
    }

    @Test
    public void dragMovesTheLastSourceToTheTop() {
        File a = Clips.make(sources, "a.wav", 1), b = Clips.make(sources, "b.wav", 1), c = Clips.make(sources, "c.wav", 1);
        add(a, b, c);
        activity.findViewById(R.id.button2).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Built from the request, so the reorder screen gets the same URI list extra that the
        // fragment sent.
        ItemDragActivity reorder = Robolectric.buildActivity(ItemDragActivity.class, request).setup().get();
        RecyclerView list = reorder.recyclerView;
        // Rows show display names, so the third row reads c.wav.
        assertEquals("c.wav", ((TextView) list.findViewHolderForAdapterPosition(2).itemView).getText());

        // The steps a drag of the last item to the top takes.
        reorder.dragCallback.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        // After the first step c sits at position 1, so this step moves it from 1 to 0.
        reorder.dragCallback.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0));
        // Back goes through finish(), which sets the result with the reordered list.
        reorder.getOnBackPressedDispatcher().onBackPressed();
        // The result is relayed to the main activity by hand, as it would be on returning to it.
        shadowOf(activity).receiveResult(request, shadowOf(reorder).getResultCode(), shadowOf(reorder).getResultIntent());

        assertEquals(List.of(Clips.document(c).toString(), Clips.document(a).toString(), Clips.document(b).toString()),
                fragment.sourceUris);
        assertEquals("Source Files: 3 video/audio files", ((TextView) activity.findViewById(R.id.textView1)).getText());
    }

    /** Sets the output folder as a user does: the menu, the preference, its dialog, OK. */
    private void setOutputFolder(String folder) {
        shadowOf(activity).clickMenuItem(R.id.menu_output_folder);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Clicking the first row opens its EditTextPreference dialog, which ShadowDialog then
        // finds.
        shadowOf(settings.getListView()).performItemClick(0);
        ((EditTextPreference) settings.findPreference("settings_text")).getEditText().setText(folder);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OutputFileActivity openOutputFiles() {
        shadowOf(activity).clickMenuItem(R.id.menu_output_files);
        // Built from the intent the menu item started, as the app would open it.
        return Robolectric.buildActivity(OutputFileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void outputFolderSettingSetsWhereConversionsGoAndWhatIsListed() throws Exception {
        setOutputFolder("/Download/Music/");
        add(Clips.make(sources, "b.wav", 1));

        // The conversion must follow the new setting into Download/Music.
        File[] outputs = convert("Download/Music");

        assertEquals("Check output files at folder /Download/Music/.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, outputs.length);
        ListView listed = openOutputFiles().findViewById(R.id.lvOutputFiles);
        // The output screen lists the same folder, so its first row names the converted file.
        assertEquals(outputs[0].getName(), listed.getAdapter().getItem(0).toString());
    }

    @Test
    public void outputFolderOutsideDownloadIsReset() {
        setOutputFolder("/Documents/Music/");
        // The settings screen stores the value unchecked; opening the output screen runs the check
        // that replaces it and shows the toast.
        openOutputFiles();

        assertEquals("Output folder must be /Download/<enter your sub folder name>/.", ShadowToast.getTextOfLatestToast());
        assertEquals("/Download/Audio/", PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_text", ""));
    }
}
