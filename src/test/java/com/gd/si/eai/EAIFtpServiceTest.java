package com.gd.si.eai;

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
		FileSystem fileSystem = new UnixFakeFileSystem();
		fileSystem.add(new DirectoryEntry("/outbound"));
		fileSystem.add(new FileEntry("/inbound/in1.txt", "from the bank"));
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(21);
		ftp.addUserAccount(new UserAccount("eai", "eaipass", "/"));
		ftp.setFileSystem(fileSystem);
		ftp.start();
		try {
			EAIService eai = MagicFactory.getService(EAIService.class);
			File out = new File(eai.getOutboundPath(), "out1.txt");
			Files.write(out.toPath(), "to the bank".getBytes(StandardCharsets.UTF_8));

			MagicFactory.getService(EAIFtpService.class).syncFiles();

			assertTrue(fileSystem.exists("/outbound/out1.txt"));
			assertFalse(out.exists());
			assertTrue(new File(eai.getOutboundArchivePath(), "out1.txt").exists());
			File in = new File(eai.getInboundPath(), "in1.txt");
			assertEquals("from the bank", new String(Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8));
			assertFalse(fileSystem.exists("/inbound/in1.txt"));

			FTPService service = MagicFactory.getService(FTPService.class);
			try {
				service.connect("127.0.0.1", "eai", "wrong");
				fail();
			} catch (MagicException e) {
				assertEquals("ftp username/password error, code = 530", e.getMessage());
			}
			try {
				service.listFiles(service.connect("127.0.0.1", "eai", "eaipass"), "/missing");
				fail();
			} catch (MagicException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("cant find remote path /missing"));
			}
		} finally {
			ftp.stop();
		}
	}
}
