package com.brirofen.mp42mp3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.FolderDocumentsProvider;
import com.arthenica.ffmpegkit.FFmpegKit;

import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Test media made by ffmpeg, what ffmpeg reads of a file, and the waits the tests share. */
final class Clips {

    /** A clip of the given length: a tone, with a test picture too unless it is a WAV file. */
    static File make(File folder, String name, int seconds) {
        folder.mkdirs();
        File file = new File(folder, name);
        String tone = "sine=frequency=440:duration=" + seconds;
        String picture = "testsrc=duration=" + seconds + ":size=160x120:rate=10";
        FFmpegKit.executeWithArguments(!name.endsWith(".wav")
                ? new String[] {"-f", "lavfi", "-i", tone, "-f", "lavfi", "-i", picture, "-pix_fmt", "yuv420p", file.getPath()}
                : new String[] {"-f", "lavfi", "-i", tone, file.getPath()});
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
        String text = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return text;
    }

    /** Idles the main looper until a toast starting with the text shows, as a background task ends. */
    static void awaitToast(String text) throws InterruptedException {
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
}
