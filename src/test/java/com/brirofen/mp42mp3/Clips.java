/*
 * Makes real media inside the test run with the FFmpegKit library, and reads outputs back with a
 * separate ffmpeg binary from node_modules rather than the app's own. document gives the URI under
 * which the test FolderDocumentsProvider serves a file, as a picker would return it.
 */
package com.brirofen.mp42mp3;

import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.FolderDocumentsProvider;
import com.arthenica.ffmpegkit.FFmpegKit;

import java.io.File;

/** Test media made by ffmpeg, their document URIs, and what ffmpeg reads of a file. */
final class Clips {

    /** A clip of the given length: a tone, with a test picture too unless it is a WAV file. */
    static File make(File folder, String name, int seconds) {
        folder.mkdirs();
        File file = new File(folder, name);
        String tone = "sine=frequency=440:duration=" + seconds;
        String picture = "testsrc=duration=" + seconds + ":size=160x120:rate=10";
        // For example, make(folder, "a.mp4", 3) writes 3 s of a 440 Hz tone with 30 frames of
        // 160x120 test video; a ".wav" name gets the tone only.
        FFmpegKit.executeWithArguments(!name.endsWith(".wav")
                ? new String[] {"-f", "lavfi", "-i", tone, "-f", "lavfi", "-i", picture, "-pix_fmt", "yuv420p", file.getPath()}
                : new String[] {"-f", "lavfi", "-i", tone, file.getPath()});
        // A failed run leaves no file or an empty one, both of length 0, so the failure shows
        // here.
        assertTrue(file.length() > 0);
        return file;
    }

    static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, file.getAbsolutePath());
    }

    /** ffmpeg's description of the file: its container, duration and streams. */
    static String probe(File file) throws Exception {
        String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64" : "x64";
        Process process = new ProcessBuilder("node_modules/@ffmpeg-installer/linux-" + arch + "/ffmpeg",
                "-hide_banner", "-i", file.getPath()).redirectErrorStream(true).start();
        // ffmpeg prints the description on stderr, which is merged into this stream. The exit code
        // is not checked, since -i with no output ends in an error status.
        String text = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return text;
    }
}
