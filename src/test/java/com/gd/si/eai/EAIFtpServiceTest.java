/*
 * Prepares one outbound file, signed and compressed, and one inbound file, signed and then deleted
 * locally so that only the FTP copy exists. It serves them from an in-memory FTP server and runs
 * one sync. The test expects exact upload and download, archiving of the sent file, removal of the
 * remote inbound file, and FTPService's error messages for a bad login and a missing path.
 */
package com.gd.si.eai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.si.HostSupport;
import com.gd.si.ftp.FTPService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** EAI file sync with an FTP server on loopback (MockFtpServer on the FTP port, as eaiftp.url names no port). */
public class EAIFtpServiceTest extends HostSupport {

	@Test
	public void outboundFilesAreUploadedAndInboundOnesDownloaded() throws Exception {
		EAIService eai = MagicFactory.getService(EAIService.class);
		EAIFileService files = MagicFactory.getService(EAIFileService.class);
		File out = new File(eai.getOutboundPath(), "out1.txt");
		Files.write(out.toPath(), "H,1\r\nto the bank\r\n".getBytes(StandardCharsets.UTF_8));
		files.addMd5AndSign(out, "eai");
		files.compressFile(out);
		// The exact bytes after compression are what should reach the server.
		byte[] sent = Files.readAllBytes(out.toPath());
		File in = new File(eai.getInboundPath(), "in1.txt");
		Files.write(in.toPath(), "H,2\r\nfrom the bank\r\n".getBytes(StandardCharsets.UTF_8));
		files.addMd5AndSign(in, "eai");
		FileEntry inbound = new FileEntry("/inbound/in1.txt");
		byte[] signed = Files.readAllBytes(in.toPath());
		inbound.setContents(signed);
		// The local copy is removed so that the file that reappears can only come from the
		// download.
		in.delete();

		FileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/outbound"));
		fileSystem.add(inbound);
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(21);
		// The account's home is the root, so /inbound and /outbound are reached by absolute path.
		ftp.addUserAccount(new UserAccount("eai", "eaipass", "/"));
		ftp.setFileSystem(fileSystem);
		ftp.start();
		try {
			MagicFactory.getService(EAIFtpService.class).syncFiles();

			FileEntry uploaded = (FileEntry) fileSystem.getEntry("/outbound/out1.txt");
			byte[] arrived = new byte[(int) uploaded.getSize()];
			uploaded.createInputStream().read(arrived);
			// A single read is enough because the content is already held in memory by the fake
			// file system.
			assertArrayEquals(sent, arrived);
			assertFalse(out.exists());
			assertTrue(new File(eai.getOutboundArchivePath(), "out1.txt").exists());
			assertArrayEquals(signed, Files.readAllBytes(in.toPath()));
			files.verifyMd5(in, true);
			// After a successful download, the remote inbound file is expected to be deleted.
			assertFalse(fileSystem.exists("/inbound/in1.txt"));

			FTPService service = MagicFactory.getService(FTPService.class);
			try {
				service.connect("127.0.0.1", "eai", "wrong");
				fail();
			} catch (MagicException e) {
				// 530 is the FTP reply code for a failed login.
				assertEquals("ftp username/password error, code = 530", e.getMessage());
			}
			try {
				service.listFiles(service.connect("127.0.0.1", "eai", "eaipass"), "/missing");
				fail();
			} catch (MagicException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("cant find remote path /missing"));
			}
		} finally {
			// Stopping in finally frees the control port even when an assertion fails.
			ftp.stop();
		}
	}
}
