/*
 * Moves EAI files between the local outbound and inbound folders and a remote FTP server, reading
 * connection settings from helper properties on every call. syncFiles uploads first, then
 * downloads. Upload sends each regular outbound file, copies it to the outbound archive folder and
 * deletes it locally. Download fetches each remote regular file into the inbound folder and then
 * deletes it on the server. Each pass opens its own connection and closes it in finally.
 */
package com.gd.si.eai;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.util.FileUtil;
import com.gd.si.ftp.FTPService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.log4j.Logger;

class EAIFtpService implements Service {

	static Logger logger = Logger.getLogger(EAIFtpService.class);

	static final String FTP_URL = "eaiftp.url";

	static final String FTP_USERNAME = "eaiftp.userName";

	static final String FTP_PASSWORD = "eaiftp.password";

	static final String FTP_INBOUND = "eaiftp.inbound";

	static final String FTP_OUTBOUND = "eaiftp.outbound";

	MagicHelper magicHelper = MagicFactory.getHelper();

	FTPService fTPService = MagicFactory.getService(FTPService.class);

	EAIService eAIService = MagicFactory.getService(EAIService.class);

	EAIFtpService() {
	}

	//提交文件到Out and 从remote 拿inbound 文件
	void syncFiles() throws IOException {
		upLoadFiles();
		downloadFiles();
	}

	void upLoadFiles() throws IOException {
		String ftpUrl = magicHelper.getProperty(FTP_URL);
		String userName = magicHelper.getProperty(FTP_USERNAME);
		String password = magicHelper.getProperty(FTP_PASSWORD);
		String remotePath = magicHelper.getProperty(FTP_OUTBOUND);
		FTPClient ftp = fTPService.connect(ftpUrl, userName, password);
		//eps 将源文件保存到归档路径，并删除源文件
		File localDir = eAIService.getOutboundPath();
		File archiveDir = eAIService.getOutboundArchivePath();
		try {
			for (File file : localDir.listFiles()) {
				if (file.isFile()) {
					logger.debug("sending " + file.getName());
					fTPService.uploadFile(ftp, file, remotePath);
					FileUtil.copyFile(file, new File(archiveDir, file.getName()));
					file.delete();
				}
			}
		} finally {
			fTPService.close(ftp);
		}
	}

	void downloadFiles() throws IOException {
		String ftpUrl = magicHelper.getProperty(FTP_URL);
		String userName = magicHelper.getProperty(FTP_USERNAME);
		String password = magicHelper.getProperty(FTP_PASSWORD);
		String remotePath = magicHelper.getProperty(FTP_INBOUND);
		File localDir = eAIService.getInboundPath();
		FTPClient ftp = fTPService.connect(ftpUrl, userName, password);
		try {
			//获得ftp目录下所有文件
			for (FTPFile ftpFile : fTPService.listFiles(ftp, remotePath)) {
				//下载完把远程服务器的文件删除
				if (ftpFile.isFile()) {
					File localFile = new File(localDir, ftpFile.getName());
					logger.debug("receiving " + localFile.getName());
					fTPService.downloadFile(ftp, localFile, remotePath);
					// The remote file is deleted by its plain name, after downloadFile returns.
					ftp.deleteFile(ftpFile.getName());
				}
			}
		} finally {
			fTPService.close(ftp);
		}
	}
}
