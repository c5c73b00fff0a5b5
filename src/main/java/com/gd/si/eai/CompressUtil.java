/*
 * Zips one file into one entry named after the source file, and unzips a single-entry zip back
 * into a chosen file.
 */
package com.gd.si.eai;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 单个文件的zip压缩及解压。
 */
public class CompressUtil {

	public static void zip(File src, File zipFile) throws IOException {
		InputStream in = null;
		ZipOutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			// The entry takes only the file name, without its path.
			out.putNextEntry(new ZipEntry(src.getName()));
			copy(in, out);
			out.closeEntry();
			out.finish();
		} finally {
			close(in);
			close(out);
		}
	}

	public static void unzip(File zipFile, File dest) throws IOException {
		ZipInputStream in = null;
		OutputStream out = null;
		try {
			in = new ZipInputStream(new FileInputStream(zipFile));
			out = new FileOutputStream(dest);
			// Only the first entry is read; any further entries are ignored.
			if (in.getNextEntry() == null) {
				throw new IOException("empty zip file : " + zipFile.getName());
			}
			copy(in, out);
		} finally {
			close(in);
			close(out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		// Copies in chunks of at most 1024 bytes until end of stream.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Swallows close errors so that both streams in a finally block get closed even if the first
	 * close fails.
	 */
	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}
}
