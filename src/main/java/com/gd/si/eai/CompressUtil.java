package com.gd.si.eai;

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
		try (InputStream in = new FileInputStream(src);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			out.putNextEntry(new ZipEntry(src.getName()));
			copy(in, out);
			out.closeEntry();
		}
	}

	public static void unzip(File zipFile, File dest) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
				OutputStream out = new FileOutputStream(dest)) {
			if (in.getNextEntry() == null) {
				throw new IOException("empty zip file : " + zipFile.getName());
			}
			copy(in, out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
	}
}
