/*
 * Computes MD5 digests as hex strings of a string, a stream, or a byte range of a file. The file
 * variant opens a buffered stream, hands it to the stream variant and closes it afterwards.
 */
package com.gd.si.eai;

import com.gd.magic.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	static final String ALGORITHM = "MD5";

	/**
	 * calculate md5 digest string of a file
	 * 
	 * @param file
	 *            file
	 * @param start
	 *            starting point of calculation (start from 0)
	 * @param length
	 *            length . 0 or less means all content
	 * @return hex string of the md5 digest
	 */
	public static String calcMD5(File file, int start, int length) throws NoSuchAlgorithmException,
			IOException {
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		String md5 = null;
		try {
			md5 = calcMD5(inputStream, start, length);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return md5;
	}

	public static String calcMD5(InputStream inputStream, int start, int length)
			throws NoSuchAlgorithmException, IOException {
		MessageDigest md5Digest = MessageDigest.getInstance(ALGORITHM);

		byte[] bytes = new byte[256];
		int l = 0;
		int readCount = 0;
		int updateCount = 0;
		int updateL = 0;
		int startIdx = 0;
		// Reads 256-byte chunks, with readCount totalling the bytes seen, and hashes only the part
		// past start. With start 5 and a full first chunk, updateL is 251 and hashing begins at
		// index 5. When length is positive, updates stop once length bytes are hashed.
		do {
			l = inputStream.read(bytes);
			if (l <= 0)
				continue;
			readCount += l;
			if (readCount <= start)
				continue;
			updateL = Math.min(l, readCount - start);
			startIdx = l - updateL;
			if (length > 0)
				updateL = Math.min(updateL, length - updateCount);
			md5Digest.update(bytes, startIdx, updateL);
			updateCount += updateL;
			if (length > 0 && updateCount >= length)
				break;
		} while (l == bytes.length);
		// These checks run only when assertions are enabled with -ea.
		assert updateCount > 0 : "没有计算MD5的数据！";
		assert length <= 0 || updateCount == length : "实际计算MD5的数据量为${updateCount}, 应为${length}";

		byte[] md5Bytes = md5Digest.digest();
		return StringUtil.bytesToHexStr(md5Bytes);
	}

	public static String calcMD5(String str) throws NoSuchAlgorithmException {
		MessageDigest md5Digest = MessageDigest.getInstance(ALGORITHM);
		md5Digest.update(str.getBytes());
		byte[] md5Bytes = md5Digest.digest();
		return StringUtil.bytesToHexStr(md5Bytes);
	}
}
