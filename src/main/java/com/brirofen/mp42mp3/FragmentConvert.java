/*
 * Lets the user collect audio and video sources, set output options, and convert each source with
 * FFmpeg through the hosting MainActivity. Sources arrive from the system file chooser, from
 * scanning one picked document folder, or from reordering in ItemDragActivity. Each source enters
 * as a URI string through addStringToArray or the reorder result. The ordered list sourceUris is
 * shared by all these paths and by startConversion. When conversion starts, an AsyncTask calls
 * startConversion, which reads the option fields, builds one FFmpeg argument array per source and
 * passes it to MainActivity.execFFmpegBinary. Below Android 11 outputs go to a filesystem folder
 * from the settings; from Android 11 on they are inserted into MediaStore under Downloads.
 */
package com.brirofen.mp42mp3;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Requires its host to be MainActivity: several handlers and startConversion cast getActivity() to
 * it and read its settings and helpers.
 */
public class FragmentConvert extends Fragment {

    /**
     * button1 opens the file chooser, button2 opens reordering, button3 starts conversion, button4
     * picks a folder to scan, and button5 clears the list.
     */
    private Button button1, button2, button3, button4, button5;
    /**
     * edittext1 holds the target format and is filled only by spinner1. edittext2 holds the
     * bitrate and edittext3 the sample rate; both are optional and validated by isNumeric.
     */
    private EditText edittext1, edittext2, edittext3;
    /**
     * edittext11 and edittext12 become the -ss and -t options placed before -i. edittext13 holds
     * the conversion type text, which startConversion compares with exact English strings.
     */
    private EditText edittext11, edittext12, edittext13;
    private Spinner spinner1, spinner2, spinner3, spinner13;

    private TextView textview1;

    View view;
    /**
     * Options placed before "-i" in the FFmpeg command; rebuilt for every source in
     * startConversion.
     */
    public String parameterStrBeforeI;

    /**
     * Sources in conversion order as URI strings; addStringToArray keeps it free of exact
     * duplicates.
     */
    public ArrayList<String> sourceUris;
    /**
     * Kept alongside sourceUris; the reorder result replaces it with the list returned by
     * ItemDragActivity.
     */
    ArrayList<String> mSelectPath;

    /**
     * Output options placed after the input argument; rebuilt for every source.
     */
    public String parameterStr;

    public String ffmpegStr;
    /**
     * Current source URI string and, below Android 11, its computed output path; both are
     * overwritten on every loop pass.
     */
    public String sourceFile;
    public String targetFile;

    /**
     * Display name of the current source with its last extension removed; it is the base for every
     * output name.
     */
    public String sourceFileNoEx;
    LayoutInflater publicInFlater;
    String path;
    String filename;
    String sourceFileNoDir;
    int maxProgress = 100;
    Boolean parentSettingSwith2 = true;

    String currentFile;
    String currentFileName;

    /**
     * Shown in the completion toast; startConversion overwrites it with the folder from
     * MainActivity's settings.
     */
    String settingText1 = "/Download/Audio/";

    public String randomName;

    String fileOpenAfterConversion;

    /**
     * Looks up the provider's DISPLAY_NAME in the first row of the URI's query. If there is no
     * row, or anything throws (including a null cursor reaching close), the default name is
     * returned instead.
     */
    public String getFileNameFromUri(String uri)
    {
        String fileName = "unknown_file_name.mp3";

        try
        {
            Uri returnUri = Uri.parse(uri);

            // Six-argument query: a null projection asks for all columns, and the last null is the
            // cancellation signal.
            Cursor returnCursor = getActivity().getContentResolver().query(returnUri, null, null, null, null, null);
            if (returnCursor != null)
            {

                if (returnCursor.moveToFirst())
                {
                    // getColumnIndex gives -1 when the column is absent; getString(-1) then throws
                    // and the catch keeps the default.
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    fileName = returnCursor.getString(nameIndex);

                }

            }

            returnCursor.close();

        }
        catch (Throwable th)
        {
        }

        return fileName;
    }

    /**
     * Returns the text between the last slash and the last dot, e.g. "/a/b/song.mp3" gives "song".
     * When either is missing, or the input is null or empty, it returns "audio" plus ten random
     * digits.
     */
    public String getFileName(String pathandName)
    {

        if (pathandName!=null && pathandName.length() > 0)
        {

            int slash = pathandName.lastIndexOf("/");
            int dot = pathandName.lastIndexOf(".");
            if ((slash >-1) && (dot > -1))
            {
                return pathandName.substring(slash + 1,dot);
            }
        }
        else
        {

            return "audio" + createRandom(true, 10);
        }

        return "audio" + createRandom(true, 10);
    }

    /**
     * Strips only the last extension: "clip.final.mp4" gives "clip.final", and a name with no dot
     * comes back unchanged. Null or empty input yields "audio" plus ten random digits.
     */
    public static String getFileNameNoEx(String filename)
    {

        if ((filename != null) && (filename.length() > 0))
        {

            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length())))
            {
                return filename.substring(0, dot);
            }
        }
        else
        {
            return "audio" + createRandom(true, 10);
        }
        return filename;
    }

    /**
     * Returns the text after the last dot without the dot: "a.MP4" gives "MP4". A trailing dot
     * ("a.") or no dot gives "". Null or empty input is returned as is.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0))
        {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        else
        {
            return filename;
        }
        return "";
    }


    /**
     * Builds a string of length characters drawn from the digit table (numberOrLetter true) or
     * from the digit-plus-letter table. It redraws the whole string until it holds at least two
     * digits. With the digit table and length 10 the first pass always succeeds.
     */
    public static String createRandom(boolean numberOrLetter, int length)
    {

        String retStr = "";
        String strTable = numberOrLetter ? "1234567890" : "1234567890abcdefghijkmnpqrstuvwxyz";

        int len = strTable.length();

        boolean repeat = true;

        // repeat until the result contains at least two digits
        do
        {
            retStr = "";

            int count = 0;
            for (int i = 0; i < length; i++)
            {
                // Math.random() is in [0,1), so the floor is 0..len-1 and charAt never goes out of
                // range. For example, with len 10, 0.999*10 floors to 9.
                double dblR = Math.random() * len;
                int intR = (int) Math.floor(dblR);
                char c = strTable.charAt(intR);

                if (('0' <= c) && (c <= '9'))
                {
                    count++;
                }

                retStr += strTable.charAt(intR);
            }

            if (count >= 2)
            {
                repeat = false;
            }
        }
        while (repeat);


        return retStr;
    }


    /**
     * Returns true if the path already exists or mkdir creates it. mkdir makes only the last
     * level, so the parent directory must already exist.
     */
    boolean isFolderExists(String path) {

        File file = new File(path);
        if (!file.exists()) {
            if (file.mkdir()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }


    /**
     * Reads the DATA column of the first row for a media URI; returns null when the fragment is
     * detached or the query gives no cursor. managedQuery leaves the cursor's lifecycle to the
     * activity.
     */
    public String getPath(Uri uri) {
        if (getActivity() != null) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Factory that stores info in the arguments bundle under the key "info" before returning the
     * fragment.
     */
    public static FragmentConvert newInstance(String info) {
        Bundle args = new Bundle();
        FragmentConvert f = new FragmentConvert();

        args.putString("info", info);
        f.setArguments(args);
        return f;
    }

    /**
     * Binds all views, makes the format and type fields read-only, and wires the spinners and
     * buttons. The source lists are recreated here, so a freshly created view starts with no
     * sources.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.publicInFlater = inflater;

        // With a null parent, the layout_ attributes on the layout's root view are not applied.
        view = inflater.inflate(R.layout.fragment_convert, null);

        button1 = view.findViewById(R.id.button1);
        button2 = view.findViewById(R.id.button2);
        button3 = view.findViewById(R.id.button3);
        button4 = view.findViewById(R.id.button4);
        button5 = view.findViewById(R.id.button5);

        edittext1 = view.findViewById(R.id.editText1);
        edittext2 = view.findViewById(R.id.editText2);
        edittext3 = view.findViewById(R.id.editText3);

        edittext11 = view.findViewById(R.id.editText11);
        edittext12 = view.findViewById(R.id.editText12);
        edittext13 = view.findViewById(R.id.editText13);


        spinner1 = view.findViewById(R.id.spinner1);
        spinner2 = view.findViewById(R.id.spinner2);
        spinner3 = view.findViewById(R.id.spinner3);

        spinner13 = view.findViewById(R.id.spinner13);


        textview1 = view.findViewById(R.id.textView1);

        // Both lists start empty on each view creation; addStringToArray also recreates them if
        // needed.
        sourceUris = new ArrayList<>();
        mSelectPath = new ArrayList<>();

        // Removing the key listener blocks typing, so these two fields change only through their
        // spinners; their clicks open the spinners below.
        edittext1.setKeyListener(null);
        edittext13.setKeyListener(null);


        // Copies the targetformat entry at the chosen index into edittext1, so that array must
        // line up with spinner1's entries index by index.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] output = getResources().getStringArray(R.array.targetformat);

                edittext1.setText(output[position]);
            }


            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Mirrors the chosen conversion type into edittext13. Index 0 unlocks the format, bitrate,
        // sample rate, start and duration controls, and any other index locks them.
        spinner13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] output = getResources().getStringArray(R.array.conversiontype);
                edittext13.setText(output[position]);

                // Disabling only blocks editing. startConversion still reads these fields, so
                // start and duration text entered earlier still lands before -i.
                if (position > 0)
                {
                    edittext1.setEnabled(false);
                    edittext2.setEnabled(false);
                    edittext3.setEnabled(false);

                    edittext11.setEnabled(false);
                    edittext12.setEnabled(false);

                    spinner1.setEnabled(false);
                    spinner2.setEnabled(false);
                    spinner3.setEnabled(false);
                }
                else
                {
                    edittext1.setEnabled(true);
                    edittext2.setEnabled(true);
                    edittext3.setEnabled(true);
                    edittext11.setEnabled(true);
                    edittext12.setEnabled(true);
                    spinner1.setEnabled(true);
                    spinner2.setEnabled(true);
                    spinner3.setEnabled(true);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Index 0 clears the bitrate so no -b:a is added; other indexes copy from the audiobitrate
        // array.
        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position== 0)
                {
                    edittext2.setText("");
                }
                else
                {
                    String[] bitrates = getResources().getStringArray(R.array.audiobitrate);
                    edittext2.setText(bitrates[position]);

                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Index 0 clears the sample rate so no -ar is added; other indexes copy from the
        // audiosamplerate array.
        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position== 0)
                {
                    edittext3.setText("");
                }
                else
                {
                    String[] samplerates = getResources().getStringArray(R.array.audiosamplerate);
                    edittext3.setText(samplerates[position]);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Opens the system chooser for any openable file with multiple selection allowed; picks
        // come back under FILE_CHOOSER_REQUEST_CODE.
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MainActivity mainActivity = (MainActivity) getActivity();
                // Does nothing while the host is gone or finishing, so getPreference is never
                // called on a dead activity.
                if ((mainActivity == null) || (mainActivity.isFinishing())) {
                    return;
                }
                mainActivity.getPreference();

                Intent intent;
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);


            }

        });

        // Sends the current list to ItemDragActivity under "mAppList"; the reordered list returns
        // under "mListView" with REQUEST_CHANGE_POSITION.
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Intent intent = new Intent(getContext(), ItemDragActivity.class);
                intent.putStringArrayListExtra("mAppList", sourceUris);
                startActivityForResult(intent, REQUEST_CHANGE_POSITION);


            }

        });


        // Empties both lists and disables reorder and clear, since they need at least one source.
        button5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mSelectPath != null) {
                    mSelectPath.clear();
                }
                sourceUris.clear();

                button2.setEnabled(false);
                button5.setEnabled(false);
                textview1.setText("Source File: No file chosen.");


            }

        });


        // Opens the document tree picker; the chosen folder is scanned under
        // CHOOSER_FOLDER_ANDROID_Q_CODE. A failure to start the picker, such as no activity
        // handling it, is ignored.
        button4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                MainActivity mainActivity = (MainActivity) getActivity();
                if ((mainActivity == null)) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivityForResult(intent, CHOOSER_FOLDER_ANDROID_Q_CODE);
                } catch (Exception e) {
                    //do nothing
                }


            }

        });


        // Checks run in order: storage permissions (below Android 11), a non-empty list, the
        // bitrate, then the sample rate. The first failing check shows a toast and stops.
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // Below Android 11 the output is written through a filesystem path, so both
                    // storage permissions must be granted. From Android 11 on, output goes through
                    // MediaStore and the check is skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        int result1 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        int result2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                        if (result1 != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getActivity(), R.string.message_no_file_access_permissions, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } catch (Exception ex) {

                }

                if (sourceUris.size() == 0) {
                    Toast.makeText(getActivity(), "Please select a source video or audio file.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Passing "k" lets values such as "128k" through; an empty field also passes and
                // adds no option.
                if (!isNumeric(edittext2.getText().toString().trim(), "k")) {
                    Toast.makeText(getActivity(), "Audio bitrate value can only be number.", Toast.LENGTH_LONG).show();
                    edittext2.requestFocus();
                    return;
                }

                if (!isNumeric(edittext3.getText().toString().trim(), "")) {
                    Toast.makeText(getActivity(), "Audio sample rate value can only be number.", Toast.LENGTH_LONG).show();
                    edittext3.requestFocus();
                    return;
                }


                // Runs startConversion off the main thread; the toast appears after it returns.
                new ConvertAsyncTask().execute();

            }

        });


        edittext1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                spinner1.performClick();


            }

        });

        edittext13.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                spinner13.performClick();


            }

        });

        return view;
    }


    /**
     * Runs startConversion in the background and swallows any exception. It then shows the output
     * folder in a toast on the main thread.
     */
    public class ConvertAsyncTask extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {

            try {


                startConversion();


            } catch (Exception ex) {

            }


            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);


            try {

                // settingText1 holds the folder startConversion read from MainActivity. If the
                // fragment is detached, the resulting exception is swallowed.
                Toast.makeText(getActivity(), "Check output files at folder " + settingText1 + ".", Toast.LENGTH_LONG).show();

            } catch (Exception ex) {

            }


        }

    }


    /**
     * Returns true for null or empty input, so optional fields pass. Otherwise it removes every
     * occurrence of delm and requires only digits: "128k" with "k" gives "128" (true), "12.5" is
     * false, and "k" alone becomes "" (true).
     */
    public static boolean isNumeric(String str, String delm) {
        if (str == null || "".equals(str)) {
            return true;
        }

        if (delm != null && !"".equals(delm)) {
            str = str.replace(delm, "");
        }

        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }


    /**
     * Processes sources in list order. For each one it skips empty entries, derives names, drops
     * duplicate targets (below Android 11), builds the option strings, picks the output name and
     * URI, then runs FFmpeg. Each source has its own catch, so one failing source does not stop
     * the rest.
     */
    private void startConversion() throws IOException {

        MainActivity mainActivity = (MainActivity) getActivity();
        if ((mainActivity == null) || (mainActivity.isFinishing())) {
            return;
        }


        // Loads the current settings before settingText1 and subFolder are read below.
        mainActivity.getPreference();

        settingText1 = mainActivity.settingText1;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

            // Creates the output folder when missing; a false result is not acted on.
            isFolderExists(mainActivity.settingText1);

        }


        // Both flags are reset to false on MainActivity before the batch starts.
        mainActivity.isCancelled = false;
        mainActivity.isDismissed = false;


        // Output paths already queued in this run; filled and checked only below Android 11.
        ArrayList<String> targetFiles = new ArrayList<>();
        for (int i = 0; i < sourceUris.size(); i++) {

            try {

                sourceFile = sourceUris.get(i);


                if ((sourceFile == null) || (sourceFile.equals(""))) {

                    continue;
                }


                // Queries the display name; the same lookup is repeated on the next line and in
                // the extension choice.
                sourceFileNoEx = getFileNameNoEx(getFileNameFromUri(sourceFile));

                sourceFileNoDir = getFileNameFromUri(sourceFile);


                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {


                    // Output path is the settings folder, createFileName of the base name, a dot
                    // and the lowercase format, e.g. folder + createFileName("song") + ".mp3". If
                    // an earlier source produced the same path, this source is skipped.
                    targetFile = mainActivity.settingText1 + mainActivity.createFileName(sourceFileNoEx) + "." + edittext1.getText().toString().toLowerCase();

                    // skip sources that would produce an already queued target
                    if (targetFiles.size() > 0) {
                        int counter = 0;
                        for ( int k = 0; k < targetFiles.size(); k++)
                        {

                            if (targetFile.equals(targetFiles.get(k))) {
                                counter++;
                                break;
                            }

                        }
                        if (counter > 0) {
                            continue;
                        }
                    }


                    targetFiles.add(targetFile);
                }


                // Reset per source so options from the previous file do not pile up.
                parameterStr = "";
                parameterStrBeforeI = "";


                // Start time goes before -i as -ss and duration as -t. The text is passed as
                // typed, and later split on spaces.
                String startTime = edittext11.getText().toString().trim();
                if ((startTime != null) && (!startTime.isEmpty())) {
                    parameterStrBeforeI += " -ss " + startTime;
                }
                String trimTime = edittext12.getText().toString().trim();

                if ((trimTime != null) && (!trimTime.isEmpty())) {
                    parameterStrBeforeI += " -t " + trimTime;
                }

                // Bitrate and sample rate are output options, so they are placed after the input.
                String audioBitrate = edittext2.getText().toString().trim();

                if ((audioBitrate != null) && (!audioBitrate.isEmpty())) {

                    parameterStr += " -b:a " + audioBitrate;
                }

                String audioSamplerate = edittext3.getText().toString().trim();

                if ((audioSamplerate != null) && (!audioSamplerate.isEmpty())) {

                    parameterStr += " -ar " + audioSamplerate;
                }


                // AMR replaces all collected output options with " -ar 8000", dropping any bitrate
                // and user sample rate.
                if (edittext1.getText().toString().toLowerCase().equals("amr")) {
                    parameterStr = " -ar 8000";

                }

                // Opus adds -strict -2, and OGG adds -vn with the libvorbis encoder, each appended
                // to the options collected so far.
                if (edittext1.getText().toString().toLowerCase().equals("opus")) {
                    parameterStr += " -strict -2";
                }

                if (edittext1.getText().toString().toLowerCase().equals("ogg")) {
                    parameterStr += " -vn -codec:a libvorbis";
                }


                // A non-default conversion type replaces all output options. Extract drops video
                // and stream-copies the rest (-vn -codec copy); mute drops audio (-an).
                if (edittext13.getText().toString().equals("Extract audio from video")) {
                    parameterStr = " -vn -codec copy";
                }else if (edittext13.getText().toString().equals("Remove audio from video (mute)")) {
                    parameterStr = " -an ";
                }


                // For extraction the extension comes from substring tests on the lowercase display
                // name, and the first match wins. For example "movie.MKV" gives ".mka", "a.mpeg"
                // matches ".mpe" and gives ".mp2", and "x.3gpp" matches ".3gp" and gives ".amr".
                // Names matching nothing get ".m4a".
                if (edittext13.getText().toString().equals("Extract audio from video")) {

                    String currentFileNameLowCase = getFileNameFromUri(sourceUris.get(i)).toLowerCase();

                    if ((currentFileNameLowCase.contains(".mp4") || currentFileNameLowCase.contains(".m4v") || currentFileNameLowCase.contains(".mov"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".m4a";
                    } else
                    if ((currentFileNameLowCase.contains(".mkv"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".mka";
                    } else if ((currentFileNameLowCase.contains(".webm"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".ogg";
                    } else if ((currentFileNameLowCase.contains(".ogv"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".ogg";
                    } else if ((currentFileNameLowCase.contains(".wmv") || currentFileNameLowCase.contains(".asf"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".wma";
                    } else if ((currentFileNameLowCase.contains(".vob") || currentFileNameLowCase.contains(".mpg") || currentFileNameLowCase.contains(".mpe") || currentFileNameLowCase.contains(".m2") || currentFileNameLowCase.contains(".mtx"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".mp2";
                    } else if ((currentFileNameLowCase.contains(".flv") || currentFileNameLowCase.contains(".avi"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx) + ".mp3";
                    } else if ((currentFileNameLowCase.contains(".3gp"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx)  + ".amr";
                    } else if ((currentFileNameLowCase.contains(".rm") || currentFileNameLowCase.contains(".rmvb"))) {
                        filename = mainActivity.createFileName(sourceFileNoEx)  + ".ra";
                    } else {

                        filename = mainActivity.createFileName(sourceFileNoEx)  + ".m4a";
                    }


                }else if (edittext13.getText().toString().equals("Remove audio from video (mute)")) {  // remove audio from video
                    // Muting keeps the source's extension; a source name without a dot gives an
                    // empty extension, so the output name ends in a dot.
                    String ext = getExtensionName(getFileNameFromUri(sourceUris.get(i)).toLowerCase());
                    filename = mainActivity.createFileName(sourceFileNoEx) + "." + ext;
                }
                else {

                    // For a plain conversion the extension is the chosen format in lowercase.
                    filename = mainActivity.createFileName(sourceFileNoEx)  + "." + edittext1.getText().toString().toLowerCase();
                }


                Uri fileUri = null;
                // Below Android 11 the output path is wrapped by this app's FileProvider
                // authority. A path outside the provider's configured roots makes getUriForFile
                // throw, which the per-source catch absorbs.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

                    File audOut = new File(mainActivity.settingText1 + filename);
                    fileUri = FileProvider.getUriForFile(getActivity(), "com.brirofen.mp42mp3.fileprovider", audOut);
                }else {

                    // From Android 11 on, the output is a new MediaStore row named filename under
                    // Downloads, or Downloads/subFolder when a subfolder is set. The insert
                    // returns the URI that FFmpeg writes to.
                    ContentResolver resolver = getActivity().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    String subpath;
                    if (mainActivity.subFolder == null || "".equals(mainActivity.subFolder)) {
                        subpath = Environment.DIRECTORY_DOWNLOADS;
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, subpath);
                    } else {

                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            subpath = Environment.DIRECTORY_DOWNLOADS + "/" + mainActivity.subFolder;
                        } else {
                            subpath = Environment.DIRECTORY_DOWNLOADS + "/" + mainActivity.subFolder;

                        }

                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, subpath);
                    }
                    // The external Files collection accepts entries of any type under Downloads.
                    Uri contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);

                    fileUri = resolver.insert(contentUri, contentValues);

                }


                // A null URI, e.g. a failed insert, skips this source without running FFmpeg.
                if (fileUri != null) {

                    List<String> cmdList = new LinkedList<>();



                    // Splitting on single spaces yields empty tokens from leading or doubled
                    // spaces, which the trim check drops: " -ss 10 -t 30" gives
                    // "-ss","10","-t","30".
                    if ((parameterStrBeforeI != null) && (!parameterStrBeforeI.equals(""))) {

                        String[] paras = parameterStrBeforeI.split(" ");
                        if (paras.length > 0) {


                            for (int k = 0; k < paras.length; k++) {

                                if ((paras[k] != null) && (!paras[k].trim().equals(""))) {
                                    cmdList.add(paras[k].trim());
                                }

                            }

                        }
                    }


                    // The content URI is turned into an FFmpegKit SAF input argument, since FFmpeg
                    // cannot open content URIs directly.
                    cmdList.add("-i");
                    cmdList.add(FFmpegKitConfig.getSafParameterForRead(requireContext(), Uri.parse(sourceFile)));


                    // Output options are tokenized the same way: " -b:a 128k -ar 44100" adds four
                    // arguments.
                    if ((parameterStr != null) && (!parameterStr.equals(""))) {

                        String[] paras = parameterStr.split(" ");
                        if (paras.length > 0) {


                            for (int k = 0; k < paras.length; k++) {

                                if ((paras[k] != null) && (!paras[k].trim().equals(""))) {
                                    cmdList.add(paras[k].trim());
                                }

                            }

                        }
                    }


                    // The output must be the last argument; it is the SAF write form of fileUri.
                    cmdList.add(FFmpegKitConfig.getSafParameterForWrite(requireContext(), fileUri));

                    // Example array: "-ss","10","-i",<SAF input>,"-b:a","128k",<SAF output>.
                    mainActivity.execFFmpegBinary(cmdList.toArray(new String[cmdList.size()]));

                }


            } catch (Exception ex) {

            }


        }


    }


    /**
     * Request codes let onActivityResult tell the launches apart; only 4, 14 and 17 are handled in
     * its switch, so each value must stay distinct.
     */
    public static final int FILE_ALBUM_REQUEST_CODE = 3;
    public static final int FILE_CHOOSER_REQUEST_CODE = 4;
    private static final int REQUEST_IMAGE = 2;


    private static final int REQUEST_CHANGE_POSITION = 14;


    public static final String EXTRA_FILE_CHOOSER = "";
    public static final int CHOOSER_FOLDER_ANDROID_Q_CODE = 17;

    /**
     * Only RESULT_OK is handled; a cancelled picker leaves the list unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {


                // Scans only the direct children of the picked folder. Any child whose lowercase
                // name contains a listed extension anywhere is added, so "clip.ts.txt" matches
                // ".ts". A failure inside the try ends the scan, and children added before it
                // stay.
                case CHOOSER_FOLDER_ANDROID_Q_CODE:

                    if (data != null) {


                        try {

                            Uri uri = data.getData();

                            // Builds a DocumentFile for the tree URI the picker returned.
                            DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), uri);
                            DocumentFile[] files = pickedDir.listFiles();

                            for (int i = 0; i < files.length; i++) {

                                String currentFileNameLowCase = files[i].getName().toLowerCase();


                                if (currentFileNameLowCase.contains(".mp4") || currentFileNameLowCase.contains(".avi") || currentFileNameLowCase.contains(".flv") ||
                                        currentFileNameLowCase.contains(".mpg") || currentFileNameLowCase.contains(".mpeg") ||
                                        currentFileNameLowCase.contains(".mkv") ||
                                        currentFileNameLowCase.contains(".wmv") ||

                                        currentFileNameLowCase.contains(".m2ts") ||
                                        currentFileNameLowCase.contains(".m2t") ||
                                        currentFileNameLowCase.contains(".mts") ||

                                        currentFileNameLowCase.contains(".ts") ||
                                        currentFileNameLowCase.contains(".webm") ||

                                        currentFileNameLowCase.contains(".3gp") || currentFileNameLowCase.contains(".3gpp") ||
                                        currentFileNameLowCase.contains(".asf") ||
                                        currentFileNameLowCase.contains(".mov") ||
                                        currentFileNameLowCase.contains(".m4v") || currentFileNameLowCase.contains(".rm") ||
                                        currentFileNameLowCase.contains(".vob") ||
                                        currentFileNameLowCase.contains(".ogv") ||
                                        currentFileNameLowCase.contains(".qt") ||
                                        currentFileNameLowCase.contains(".amr") ||
                                        currentFileNameLowCase.contains(".wav") || currentFileNameLowCase.contains(".wave") ||
                                        currentFileNameLowCase.contains(".wma") || currentFileNameLowCase.contains(".mp3") ||
                                        currentFileNameLowCase.contains(".ogg") || currentFileNameLowCase.contains(".aac") ||
                                        currentFileNameLowCase.contains(".au")  || currentFileNameLowCase.contains(".flac") ||
                                        currentFileNameLowCase.contains(".m4a") ||
                                        currentFileNameLowCase.contains(".mka")  || currentFileNameLowCase.contains(".aiff") ||
                                        currentFileNameLowCase.contains(".opus") || currentFileNameLowCase.contains(".ra")

                                ) {

                                    // Each match goes through addStringToArray, which skips exact
                                    // duplicates and updates the buttons and label.
                                    addStringToArray(files[i].getUri().toString());

                                }

                            }




                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                    break;


                // Replaces the list contents with the reordered list in its returned order;
                // mSelectPath becomes the returned list itself.
                case REQUEST_CHANGE_POSITION:

                    mSelectPath = data.getStringArrayListExtra("mListView");

                    sourceUris.clear();
                    for (int i = 0; i < mSelectPath.size(); i++) {

                        sourceUris.add(mSelectPath.get(i));

                    }



                    // Reorder and clear are enabled only while at least one source remains.
                    if (sourceUris.size() > 0) {

                        button2.setEnabled(true);
                        button5.setEnabled(true);
                    } else {

                        button2.setEnabled(false);
                        button5.setEnabled(false);
                    }


                    if (sourceUris.size() == 1) {

                        textview1.setText("Source Files: 1 video/audio file");
                    }else if (sourceUris.size() == 0) {

                        textview1.setText("Source Files: No file chosen.");
                    }else {
                        textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " video/audio files");
                    }


                    break;


                case FILE_CHOOSER_REQUEST_CODE:
                    if (getActivity() != null) {
                        // A single pick arrives in getData(), several in ClipData. In either case
                        // addStringToArray skips URIs already in the list.
                        if (data.getData() != null)
                        {

                            try {


                                addStringToArray(data.getData().toString());


                            } catch (Exception e) {
                                //do nothing
                            }
                        }
                        else {

                            ClipData cd = data.getClipData();

                            if(null != cd ) {
                                // Each selected item is added in the order the chooser returned
                                // it.
                                for (int i = 0; i < cd.getItemCount(); i++) {

                                    ClipData.Item item = cd.getItemAt(i);

                                    addStringToArray(item.getUri().toString());

                                }
                            }


                        }
                    }
                    break;




            }

        }


    }




    /**
     * Adds one URI to both lists unless sourceUris already holds it, then refreshes the buttons and
     * the count label. View fields are null-checked so this also works before the views exist.
     */
    public void addStringToArray(String uri) {


        if ( uri == null)
        {
            return;
        }

        // An empty list is also replaced with a new one; the freshly created list starts empty, so
        // nothing is lost.
        if ((sourceUris == null) || (sourceUris.isEmpty())) {
            sourceUris = new ArrayList<String>();
        }


        if ((mSelectPath == null) || (mSelectPath.isEmpty())) {
            mSelectPath = new ArrayList<String>();
        }


        // Linear scan with exact string equality, so the same file reached through two different
        // URI strings is added twice.
        boolean addToArray = true;
        if (sourceUris.size() > 0) {
            for (int i = 0; i < sourceUris.size();i++)
            {
                if (uri.equals(sourceUris.get(i)))
                {
                    addToArray = false;
                    break;
                }

            }
        }





        if (addToArray) {

            sourceUris.add(uri);
            mSelectPath.add(uri);

        }


        if (sourceUris.size() > 0) {
            if (button2 != null) {
                button2.setEnabled(true);
            }
            if (button5 != null) {
                button5.setEnabled(true);
            }
        }
        else
        {

            if (button2 != null) {
                button2.setEnabled(false);
            }
            if (button5 != null) {
                button5.setEnabled(false);
            }
        }


        // The label counts mSelectPath, which receives the same additions as sourceUris here.
        if (sourceUris.size() == 1) {

            if (textview1 != null) {
                textview1.setText("Source Files: 1 video/audio file");
            }

        }else if (sourceUris.size() == 0) {

            if (textview1 != null) {
                textview1.setText("Source Files: No file chosen.");
            }

        }else {
            if (textview1 != null) {
                textview1.setText("Source Files: " + Integer.toString(mSelectPath.size()) + " video/audio files");
            }
        }



    }


}
