package de.synetra.propwash.video.record.external;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Finds the ffmpeg binary: the custom path first, then the given folders, then the folders of the
 * system PATH. The first executable file wins.
 */
public final class FfmpegLocator {

	/** What became of the custom path. */
	public enum CustomPath {
		/** No custom path is set. */
		NONE,
		/** The custom path leads to an executable ffmpeg. */
		FOUND,
		/** Nothing exists at the custom path. */
		MISSING,
		/** Something exists there, but it is not an executable file. */
		NOT_EXECUTABLE
	}

	/** The binary found, null when there is none, and what became of the custom path. */
	public record Located(@Nullable Path ffmpeg, CustomPath custom) {
	}

	private FfmpegLocator() {
	}

	/**
	 * The path as typed or pasted, without surrounding whitespace and quotes. Example:
	 * {@code  "C:\ffmpeg\bin\ffmpeg.exe" } becomes {@code C:\ffmpeg\bin\ffmpeg.exe}; null becomes "".
	 */
	public static String clean(@Nullable String path) {
		if (path == null) {
			return "";
		}
		String text = path.strip();
		// "Copy as path" on Windows adds double quotes; shells often add single ones.
		if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"")
				|| text.startsWith("'") && text.endsWith("'"))) {
			text = text.substring(1, text.length() - 1).strip();
		}
		return text;
	}

	/**
	 * Looks for ffmpeg. A custom path may name the binary or the folder holding it (directly or in
	 * its bin folder); each of the folders is searched the same way, and also one level down, where
	 * an unpacked ffmpeg archive keeps its bin folder.
	 */
	public static Located locate(String customPath, List<Path> folders) {
		String custom = clean(customPath);
		CustomPath state = CustomPath.NONE;
		if (!custom.isEmpty()) {
			Path given;
			try {
				given = Path.of(custom);
			} catch (InvalidPathException e) {
				given = null;
			}
			if (given == null || !Files.exists(given)) {
				state = CustomPath.MISSING;
			} else {
				Path binary = Files.isDirectory(given) ? inFolder(given) : given;
				if (binary != null && executable(binary)) {
					return new Located(binary, CustomPath.FOUND);
				}
				// A folder without ffmpeg in it counts as missing, a file that cannot run as not
				// executable.
				state = binary == null ? CustomPath.MISSING : CustomPath.NOT_EXECUTABLE;
			}
		}
		for (Path folder : folders) {
			Path binary = inFolder(folder);
			if (binary == null) {
				binary = inSubfolders(folder);
			}
			if (binary != null) {
				return new Located(binary, state);
			}
		}
		String path = System.getenv("PATH");
		if (path != null) {
			for (String entry : path.split(File.pathSeparator)) {
				if (entry.isBlank()) {
					continue;
				}
				try {
					Path binary = Path.of(clean(entry)).resolve(binaryName());
					if (executable(binary)) {
						return new Located(binary, state);
					}
				} catch (InvalidPathException ignored) {
					// a broken PATH entry is skipped
				}
			}
		}
		return new Located(null, state);
	}

	/** ffmpeg directly in the folder or in its bin folder, if executable. */
	private static @Nullable Path inFolder(Path folder) {
		Path direct = folder.resolve(binaryName());
		if (executable(direct)) {
			return direct;
		}
		Path bin = folder.resolve("bin").resolve(binaryName());
		return executable(bin) ? bin : null;
	}

	/** ffmpeg in a subfolder (or its bin), the subfolders taken in name order. */
	private static @Nullable Path inSubfolders(Path folder) {
		if (!Files.isDirectory(folder)) {
			return null;
		}
		List<Path> children = new ArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, Files::isDirectory)) {
			stream.forEach(children::add);
		} catch (IOException e) {
			return null;
		}
		children.sort(null);
		for (Path child : children) {
			Path binary = inFolder(child);
			if (binary != null) {
				return binary;
			}
		}
		return null;
	}

	private static boolean executable(Path file) {
		return Files.isRegularFile(file) && Files.isExecutable(file);
	}

	private static String binaryName() {
		return FfmpegCodec.Platform.current() == FfmpegCodec.Platform.WINDOWS ? "ffmpeg.exe" : "ffmpeg";
	}

}
