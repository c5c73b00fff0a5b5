/*
 * Runs against the host started by HostSupport. Each test writes a three-line CRLF file into the
 * EAI inbound folder and then checks md5 head lines: signed ones (mode 1, alias eai), ones
 * encrypted with a per-POS key (mode 2), compressed files, and moving files to the archive or
 * error folder. Tampering is simulated by overwriting single bytes in place.
 */
package com.gd.si.eai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.si.HostSupport;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

/** Signed and encrypted md5 head lines, compression and the EAI folders. */
public class EAIFileServiceTest extends HostSupport {

	EAIFileService files = MagicFactory.getService(EAIFileService.class);

	EAIService eai = MagicFactory.getService(EAIService.class);

	File file(String name) throws Exception {
		File file = new File(eai.getInboundPath(), name);
		Files.write(file.toPath(), "H,20261212,3\r\nline one\r\nline two\r\n".getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String headLine(File file) throws Exception {
		return Files.readAllLines(file.toPath()).get(0);
	}

	static void change(File file, long pos, char c) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.seek(pos);
			// RandomAccessFile.write(int) writes only the low byte, which is enough for these
			// ASCII characters.
			raf.write(c);
		}
	}

	void assertRefused(File file) throws Exception {
		try {
			// Any MagicException counts as a refusal; the message is not checked.
			files.verifyMd5(file, true);
			fail();
		} catch (MagicException expected) {
		}
	}

	@Test
	public void signedMd5IsAddedAndVerified() throws Exception {
		File file = file("signed.txt");
		files.addMd5AndSign(file, "eai");
		String head = headLine(file);
		// 32 hex digits are the md5; 512 hex digits are the 256-byte signature made by the
		// 2048-bit key that HostSupport generates.
		assertTrue(head, head.matches("H,20261212,3,[0-9a-f]{32}:1:eai:[0-9a-f]{512}\\.md5"));
		files.verifyMd5(file, true);

		// head.length() + 2 skips the head and its CRLF, landing on the 'l' of "line one"; it is
		// restored to 'l' just below.
		change(file, head.length() + 2, 'X');
		assertRefused(file);
		change(file, head.length() + 2, 'l');
		// head.length() - 5 is the last signature digit before ".md5"; toggling it between 0 and 1
		// keeps the text valid hex, so only the signature check can fail.
		change(file, head.length() - 5, head.charAt(head.length() - 5) == '0' ? '1' : '0');
		assertRefused(file);

		try {
			files.addMd5AndSign(file, "eai");
			fail();
		} catch (MagicException e) {
			assertEquals("file has alrady a md5 ", e.getMessage());
		}
	}

	@Test
	public void encryptedMd5UsesTheServersKey() throws Exception {
		EAIKeyService server = MagicFactory.getService(EAIKeyService.class);
		EAIClientKeyService client = MagicFactory.getService(EAIClientKeyService.class);
		EAIKey key = server.applyKey("POS01");
		// Applying again for the same POS returns the same key rather than issuing a new one.
		assertEquals(key.getId(), server.applyKey("POS01").getId());
		client.saveKey("POS01", key.getId(), key.getKeyText(), key.getInvalidDate());

		File file = file("encrypted.txt");
		files.addEncryptMd5(file);
		assertTrue(headLine(file).endsWith(":2:POS01:" + key.getId() + ".md5"));
		files.verifyMd5(file, true);
		change(file, headLine(file).length() + 2, 'X');
		assertRefused(file);

		file = file("other.txt");
		client.saveKey("POS02", key.getId(), key.getKeyText(), key.getInvalidDate());
		files.addEncryptMd5(file);
		// The key saved under POS02 produces a file that is refused.
		assertRefused(file);

		file = file("expired.txt");
		client.saveKey("POS01", key.getId(), key.getKeyText(), key.getInvalidDate());
		files.addEncryptMd5(file);
		// Moving invalidDate into the past is expected to make verification refuse the file and
		// removeInvalidKeys delete the record.
		key.setInvalidDate(new Date(System.currentTimeMillis() - 1000));
		assertRefused(file);
		server.removeInvalidKeys();
		assertEquals(null, MagicFactory.getService(EjbService.class).load(EAIKey.class, key.getId()));
	}

	@Test
	public void compressedFilesAndFolders() throws Exception {
		File file = file("zipped.txt");
		files.addMd5AndSign(file, "eai");
		byte[] signed = Files.readAllBytes(file.toPath());
		files.compressFile(file);
		assertTrue(files.isCompressed(file));
		try {
			files.addMd5AndSign(file, "eai");
			fail();
		} catch (MagicException e) {
			assertEquals("file has been compressed ,zipped.txt", e.getMessage());
		}
		// With true, verification leaves the file decompressed, byte for byte equal to the signed
		// text.
		files.verifyMd5(file, true);
		assertFalse(files.isCompressed(file));
		assertEquals(new String(signed, StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		eai.markFileProcessed(file, true);
		assertFalse(file.exists());
		assertTrue(new File("deploy/work/eai/archive/inbound/zipped.txt").exists());
		File bad = file("bad.txt");
		// Passing false sends the file to the error folder instead of the archive.
		eai.markFileProcessed(bad, false);
		assertTrue(new File("deploy/work/eai/error/inbound/bad.txt").exists());
	}
}
