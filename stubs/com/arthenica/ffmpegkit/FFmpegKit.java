// Stand-in for FFmpegKit's FFmpegKit (com.arthenica:ffmpeg-kit, which no registry here serves):
// runs the arguments through a real ffmpeg program, the static one of the npm package
// @ffmpeg-installer/ffmpeg under node_modules, else one on the PATH.
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {

    public static void executeWithArguments(String[] arguments) {
        String arch = System.getProperty("os.arch").equals("aarch64") ? "arm64" : "x64";
        File ffmpeg = new File("node_modules/@ffmpeg-installer/linux-" + arch + "/ffmpeg");
        List<String> command = new ArrayList<>(Arrays.asList(ffmpeg.exists() ? ffmpeg.getAbsolutePath() : "ffmpeg",
                "-y", "-nostdin", "-hide_banner", "-loglevel", "error"));
        command.addAll(Arrays.asList(arguments));
        try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
            FFmpegKitConfig.commandEnded(arguments);
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
