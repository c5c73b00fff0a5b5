// Stand-in for the host framework's (com.gd.magic.util) class, written from the project's callers.
package com.gd.magic.util;

import com.gd.magic.MagicException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public class FileUtil {

	public static void copyFile(File src, File dest) {
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MagicException("cannot copy " + src + " to " + dest, e);
		}
	}
}
