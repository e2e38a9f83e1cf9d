// Stand-in for FFmpegKit's FFmpegKitConfig (com.arthenica:ffmpeg-kit, which no registry here
// serves): only the two calls the app makes. A content URI becomes a temporary file that the
// ffmpeg program run by FFmpegKit can open; a file given for writing is copied back to its URI
// when the command ends.
package com.arthenica.ffmpegkit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FFmpegKitConfig {

    private static final Map<String, Uri> WRITES = new HashMap<>();
    private static final Set<String> READS = new HashSet<>();
    private static ContentResolver resolver;

    public static String getSafParameterForRead(Context context, Uri uri) {
        File file = tempFile(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        READS.add(file.getPath());
        return file.getPath();
    }

    public static String getSafParameterForWrite(Context context, Uri uri) {
        File file = tempFile(context, uri);
        WRITES.put(file.getPath(), uri);
        return file.getPath();
    }

    /** A temporary file with the extension of the URI's display name, so ffmpeg picks that format. */
    private static File tempFile(Context context, Uri uri) {
        resolver = context.getContentResolver();
        String name = "file";
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        int dot = name.lastIndexOf('.');
        try {
            return File.createTempFile("saf", dot < 0 ? "" : name.substring(dot), context.getCacheDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies each file of the finished command that was given for writing back to its URI. */
    static void commandEnded(String[] arguments) throws IOException {
        for (String argument : arguments) {
            Uri target = WRITES.remove(argument);
            if (target != null) {
                try (OutputStream out = resolver.openOutputStream(target)) {
                    Files.copy(new File(argument).toPath(), out);
                }
            }
            if (target != null || READS.remove(argument)) {
                new File(argument).delete();
            }
        }
    }
}
