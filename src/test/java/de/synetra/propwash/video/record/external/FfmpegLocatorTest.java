/*
 * Tests FfmpegLocator.locate, which takes a custom path typed by the user and a list of search
 * folders and returns the ffmpeg it chose along with a status for the custom path. Each test
 * builds fake ffmpeg scripts in a JUnit temporary folder with fakeFfmpeg. The tests check four
 * things: the custom path wins over the folders, a missing custom path falls back to an ffmpeg
 * nested in a folder, a file that cannot run is reported, and a blank path counts as no custom
 * path.
 */
package de.synetra.propwash.video.record.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegLocatorTest {

    @TempDir
    Path dir;

    /**
     * Creates the folder, writes a shell script named ffmpeg that prints a version banner with
     * 9.9, and marks it executable. The assertTrue fails the test at once if the file system
     * refuses the executable flag.
     */
    static Path fakeFfmpeg(Path folder) throws IOException {
        Files.createDirectories(folder);
        Path script = folder.resolve("ffmpeg");
        Files.writeString(script, "#!/bin/sh\necho 'ffmpeg version 9.9 Copyright (c) fake'\n");
        assertTrue(script.toFile().setExecutable(true));
        return script;
    }

    @Test
    void findsTheCustomPathFirst() throws IOException {
        Path script = fakeFfmpeg(dir.resolve("custom"));
        Path other = fakeFfmpeg(dir.resolve("folder"));
        // Pasted with quotes and spaces.
        FfmpegLocator.Located located = FfmpegLocator.locate("  \"" + script + "\" ", List.of(other.getParent()));
        // The custom path is expected to win even though the folder list also holds an ffmpeg,
        // after the surrounding spaces and quotes are stripped.
        assertEquals(script, located.ffmpeg());
        assertEquals(FfmpegLocator.CustomPath.FOUND, located.custom());
        // A folder works as a custom path too.
        assertEquals(script, FfmpegLocator.locate(script.getParent().toString(), List.of()).ffmpeg());
    }

    @Test
    void reportsAMissingCustomPathAndFallsBackToTheFolders() throws IOException {
        Path missing = dir.resolve("nowhere").resolve("ffmpeg");
        // The fake lies two levels below the search folder, in ffmpeg-7.1/bin, so the locator is
        // expected to search subfolders of each folder it is given.
        Path unpacked = fakeFfmpeg(dir.resolve("folder").resolve("ffmpeg-7.1").resolve("bin"));
        FfmpegLocator.Located located = FfmpegLocator.locate(missing.toString(), List.of(dir.resolve("folder")));
        assertEquals(FfmpegLocator.CustomPath.MISSING, located.custom());
        assertEquals(unpacked, located.ffmpeg());
        // Without any folder the result depends on the system PATH, but never is the missing file.
        located = FfmpegLocator.locate(missing.toString(), List.of());
        assertEquals(FfmpegLocator.CustomPath.MISSING, located.custom());
        assertNotEquals(missing, located.ffmpeg());
    }

    @Test
    void reportsACustomFileThatCannotRun() throws IOException {
        Path file = dir.resolve("ffmpeg.txt");
        Files.writeString(file, "not a program");
        assertTrue(file.toFile().setExecutable(false));
        // An existing file that has lost its executable flag is expected to give NOT_EXECUTABLE
        // rather than MISSING. A path of only whitespace is expected to count as NONE.
        assertEquals(FfmpegLocator.CustomPath.NOT_EXECUTABLE, FfmpegLocator.locate(file.toString(), List.of()).custom());
        assertEquals(FfmpegLocator.CustomPath.NONE, FfmpegLocator.locate(" ", List.of()).custom());
    }
}
