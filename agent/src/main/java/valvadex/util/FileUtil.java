/*
 * File helpers: readAll gives null on an I/O error, save overwrites the file, and close ignores
 * null and any failure to close.
 */
package valvadex.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
	public static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			return null;
		}
	}

	public static void save(File file, byte[] b) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// A failed write still reaches the caller, and the finally block still closes the
			// stream.
			out.write(b);
		} finally {
			close(out);
		}
	}

	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
	}
}
