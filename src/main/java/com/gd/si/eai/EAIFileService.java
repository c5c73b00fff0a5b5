/*
 * Guards data files in place with a digest trailer on their first line and checks that trailer on
 * receipt. Both add methods hash everything after the head line with MD5Util. The trailer either
 * signs the digest with the PKI service or encrypts it with the client key. Head line, trailer and
 * the untouched remainder go to a temp file, which then replaces the original. verifyMd5 unzips if
 * needed, parses the trailer, recovers the expected digest and recomputes it to compare.
 * Compression and decompression use the same temp-file, delete and rename swap.
 */
package com.gd.si.eai;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.util.StringUtil;
import com.gd.si.pki.PkiService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class EAIFileService implements Service {

	static Logger logger = Logger.getLogger(EAIFileService.class);

	static final String MD5HEAD = "md5=";

	/**
	 * Written with OutputStream.write(int), so the trailer holds the single character '1', which
	 * verifyMd5 compares against the text "1". MD_ENCRYPT works the same way with '2'.
	 */
	public static final int MD_SIGN = '1';

	public static final int MD_ENCRYPT = '2';

	PkiService pkiService = MagicFactory.getService(PkiService.class);

	EAIClientKeyService clientKeyService = MagicFactory
			.getService(EAIClientKeyService.class);

	EAIKeyService keyService = MagicFactory.getService(EAIKeyService.class);

	public EAIFileService() {
		super();
	}

	private void checkNotCompressed(File file) throws IOException {
		if (file.exists() && isCompressed(file)) {
			throw new MagicException("file has been compressed ," + file.getName());
		}
	}

	/*
	 * form of md5 string appended to the head line:
	 * - ,md5(hex):1:signer key id:sign(hex).md5
	 * - ,encrypted md5(hex):2:pos id:key server id.md5
	 */
	public void addMd5AndSign(File file, String keyId) throws IOException,
			NoSuchAlgorithmException {
		// file must not be compressed
		checkNotCompressed(file);

		FileInputStream in = null;
		FileOutputStream writer = null;
		File tmpFile = null;
		try {
			// read head line
			in = new FileInputStream(file);
			Object[] lineObj = readLine(in);
			String firstLine = (String) lineObj[0];
			if (firstLine == null) {
				throw new MagicException("file has no headline : " + file.getName());
			}
			if (firstLine.endsWith(".md5")) {
				throw new MagicException("file has alrady a md5 ");
			}
			// calc
			String md5 = MD5Util.calcMD5(file, firstLine.getBytes().length + 2, 0);
			logger.debug("md5 is " + md5);
			String sign = StringUtil.bytesToHexStr(pkiService.sign(keyId, md5));
			tmpFile = getTempFile(file);
			writer = new FileOutputStream(tmpFile);
			writer.write(firstLine.getBytes());
			writer.write(','); // as md5 start maker
			writer.write(md5.getBytes());
			writer.write(':');
			writer.write(MD_SIGN);
			writer.write(':');
			writer.write(keyId.getBytes());
			writer.write(':');
			writer.write(sign.getBytes());
			writer.write(".md5".getBytes());
			// Writes back the terminator byte that readLine consumed. If the head line ran to end
			// of file there is none, and the copy loop below writes nothing.
			byte nextByte = (Byte) lineObj[1];
			if (nextByte != -1) {
				writer.write(nextByte);
			}
			byte[] bs = new byte[1024];
			int len;
			while ((len = in.read(bs)) != -1) {
				writer.write(bs, 0, len);
			}
			writer.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		logger.debug("写入文件md5" + file.getName() + "成功，删除临时文件");
		// The original is deleted only after both streams are closed, and the temp file then takes
		// its name. If deletion fails, an exception is thrown and the temp file stays beside the
		// original.
		deleteFile(file);
		renameFile(tmpFile, file);
	}

	/**
	 * Reads bytes up to the first CR, LF or end of stream. It returns them as a string together
	 * with the byte that stopped the scan, so callers can write that byte back. An empty stream
	 * gives a null line and -1. The stream is left just past the terminator.
	 */
	private Object[] readLine(FileInputStream in) throws IOException {
		List<Byte> byteArray = new ArrayList<Byte>();
		byte b = (byte) in.read();
		if (b == -1) {
			return new Object[] { null, -1 };
		}
		while (b != -1 && b != '\n' && b != '\r') {
			byteArray.add(b);
			b = (byte) in.read();
		}
		byte[] bytes = new byte[byteArray.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = byteArray.get(i);
		}
		return new Object[] { new String(bytes), b };
	}

	public void addEncryptMd5(File file) throws IOException, NoSuchAlgorithmException {
		// file must not be compressed
		checkNotCompressed(file);

		FileInputStream in = null;
		FileOutputStream writer = null;
		File tmpFile = null;
		try {
			// read head line
			in = new FileInputStream(file);
			Object[] lineObj = readLine(in);
			String firstLine = (String) lineObj[0];
			if (firstLine == null) {
				throw new MagicException("file has no headline : " + file.getName());
			}
			if (firstLine.endsWith(".md5")) {
				throw new MagicException("file has alrady a md5 ");
			}
			// calc
			String md5 = MD5Util.calcMD5(file, firstLine.getBytes().length + 2, 0);

			logger.debug("md5 is " + md5);
			EAIKey key = clientKeyService.getKey();
			String encrypted = clientKeyService.encrypt(key, md5);
			tmpFile = getTempFile(file);
			writer = new FileOutputStream(tmpFile);
			writer.write(firstLine.getBytes());
			writer.write(','); // as md5 start maker
			writer.write(encrypted.getBytes());
			writer.write(':');
			writer.write(MD_ENCRYPT);
			writer.write(':');
			writer.write(key.getPosId().getBytes());
			writer.write(':');
			// This is the server id stored by EAIClientKeyService.saveKey; verifyMd5 passes it to
			// EAIKeyService.decrypt as the key id.
			writer.write((key.getServerId() + "").getBytes());
			writer.write(".md5".getBytes());
			byte nextByte = (Byte) lineObj[1];
			if (nextByte != -1) {
				writer.write(nextByte);
			}
			byte[] bs = new byte[1024];
			int len;
			while ((len = in.read(bs)) != -1) {
				writer.write(bs, 0, len);
			}
			writer.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
		logger.debug("写入文件md5" + file.getName() + "成功，删除临时文件");
		deleteFile(file);
		renameFile(tmpFile, file);
	}

	public void verifyMd5(File file, boolean md5needed) throws IOException, NoSuchAlgorithmException {
		// Compressed input is unzipped in place first, so the file on disk stays decompressed
		// afterwards.
		if (isCompressed(file)) {
			decompressFile(file);
		}

		FileInputStream in = null;
		try {
			// read head line
			in = new FileInputStream(file);
			Object[] lineObj = readLine(in);
			String firstLine = (String) lineObj[0];
			if (firstLine == null) {
				throw new MagicException("file has no headline : " + file.getName());
			}
			if (!firstLine.endsWith(".md5")) {
				if (md5needed) {
					throw new MagicException("file has no md5 ");
				} else {
					logger.debug("file has no md5 ");
					return;
				}
			}
			int ind = firstLine.lastIndexOf(",");
			if (ind < 0) {
				throw new MagicException("no md5 marker ',' in " + firstLine);
			}
			// Takes the text after the last comma, minus the four-character ".md5" suffix. For
			// example, "H,ab12:2:P01:7.md5" gives "ab12:2:P01:7", which splits into digest, mode,
			// signer or POS id, and signature or key id.
			String md5str = firstLine.substring(ind + 1, firstLine.length() - 4);
			String[] md5s = md5str.split(":");
			String md5Text = null;
			if (md5s.length == 4 && "1".equals(md5s[1])) {
				// Passes the signer id, the hex digest text and the decoded signature to
				// pkiService.verify. The digest text is then used as the expected value.
				pkiService.verify(md5s[2], md5s[0], StringUtil.hexStrToBytes(md5s[3]));
				md5Text = md5s[0];
			} else if (md5s.length == 4 && "2".equals(md5s[1])) {
				md5Text = keyService.decrypt(md5s[2], Long.parseLong(md5s[3]), md5s[0]);
			} else {
				throw new MagicException("an unknown md5 string " + md5str);
			}

			// calc
			String md5 = MD5Util.calcMD5(file, firstLine.getBytes().length + 2, 0);
			if (!md5.equals(md5Text)) {
				throw new MagicException("md5 calc wrong , calc = " + md5);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Any file that ZipFile can open counts as compressed. Every failure to open, including a
	 * missing file, yields false.
	 */
	public boolean isCompressed(File file) throws IOException {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}
	}

	public void compressFile(File file) throws IOException {
		if (file.exists() && isCompressed(file)) {
			throw new MagicException("file has been compressed ," + file.getName());
		}
		File tmpFile = getTempFile(file);
		try {
			logger.debug("开始压缩文件" + file.getName());
			CompressUtil.zip(file, tmpFile);
		} catch (IOException e) {
			throw e;
		}
		logger.debug("压缩文件" + file.getName() + "成功，删除临时文件");
		deleteFile(file);
		renameFile(tmpFile, file);
	}

	private void deleteFile(File file) {
		if (!file.canWrite()) {
			throw new MagicException("file cant be rewrite :" + file.getName());
		}
		file.delete();
		if (file.exists()) {
			throw new MagicException("cannot delete file : " + file.getName());
		}
	}

	private void renameFile(File tmpFile, File file) {
		if (!tmpFile.renameTo(file)) {
			throw new MagicException("cannot rename file : " + tmpFile.getName() + " to " + file.getName());
		}
	}

	/**
	 * Builds a name like "4821_data.txt" in the same folder, with a random prefix from 0 to 9999.
	 * It retries until no file of that name exists, so renameFile stays within one directory.
	 */
	private File getTempFile(File file) {
		File tmpFile;
		while (true) {
			tmpFile = new File(file.getParentFile(), (long) (Math.random() * 10000) + "_"
					+ file.getName());
			if (!tmpFile.exists()) {
				break;
			}
		}
		return tmpFile;
	}

	public void decompressFile(File file) throws IOException {
		File tmpFile = getTempFile(file);
		try {
			logger.debug("开始解压文件" + file.getName());
			CompressUtil.unzip(file, tmpFile);
		} catch (IOException e) {
			throw e;
		}
		logger.debug("解压文件" + file.getName() + "成功，删除临时文件");
		deleteFile(file);
		renameFile(tmpFile, file);
	}
}
