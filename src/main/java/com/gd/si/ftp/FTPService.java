/*
 * Wraps an Apache Commons Net FTPClient for single-file transfers and directory listings. connect
 * opens a session, logs in and switches to binary mode, and returns the client. The caller then
 * passes that client to uploadFile, downloadFile or listFiles and finally to close. Each operation
 * first changes into remotePath and checks the server's reply code. On a non-positive reply it
 * disconnects the client and throws MagicException, so the client cannot be reused after a failed
 * step.
 */
package com.gd.si.ftp;

import com.gd.magic.MagicException;
import com.gd.magic.Service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPService implements com.gd.magic.Service {
    Logger logger = Logger.getLogger(FTPService.class);

    /**
     * The reply code is checked after both connect and login, and the socket is dropped before
     * throwing. Binary mode is set last so that file contents are transferred byte for byte.
     */
    public FTPClient connect(String ftpUrl, String userName, String password) throws  IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect(ftpUrl);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())){
            ftp.disconnect();
            throw new MagicException("cant connect to " + ftpUrl + ", code = " + ftp.getReplyCode());
        }
        try {
            // The boolean result of login is not read; a rejected login is caught by the
            // reply-code check that follows.
            ftp.login(userName,password);
        } catch (IOException e) {
            // Disconnects before rethrowing so that an I/O failure during login does not leave the
            // socket open.
            close(ftp);
            throw e;
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())){
            ftp.disconnect();
            throw new MagicException("ftp username/password error, code = " + ftp.getReplyCode());
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    /**
     * Does nothing if the client is already disconnected, and swallows disconnect errors, so it
     * can be called from cleanup paths.
     */
    public void close(FTPClient ftp) {
        if (ftp.isConnected()) {
            try {
                ftp.disconnect();
            } catch (IOException f) {
                // do nothing
            }
        }
    }

    public void uploadFile(FTPClient ftp, File file, String remotePath) throws IOException {
        // The working directory stays changed on this client for any later call that uses it.
        ftp.changeWorkingDirectory(remotePath);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new MagicException("cant find remote path " + remotePath + ", code = " + ftp.getReplyCode());
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            logger.debug("Uploading : /" + remotePath + "/" + file.getName());
            // The remote file takes the local file's name; success is judged by the reply code
            // below.
            ftp.storeFile(file.getName(), bis);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("ftp upload error，code = " + ftp.getReplyCode());
            }
        } finally {
            // Close errors are swallowed so they cannot replace an exception thrown inside the try
            // block.
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void downloadFile(FTPClient ftp ,File file, String remotePath) throws IOException {
        // The remote file name defaults to the local file's name.
        downloadFile(ftp, file, remotePath,file.getName());
    }

    public void downloadFile(FTPClient ftp ,File file, String remotePath, String remoteFileName) throws IOException {
        ftp.changeWorkingDirectory(remotePath);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new MagicException("cant find remote path " + remotePath + ", code = " + ftp.getReplyCode());
        }
        BufferedOutputStream bos = null;
        try {
            // Opening this stream creates or truncates the local file before any data is
            // retrieved.
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // The log shows the local name, which can differ from remoteFileName.
            logger.debug("downloading : /" + remotePath + "/" + file.getName());
            ftp.retrieveFile(remoteFileName,bos);
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                ftp.disconnect();
                throw new MagicException("ftp download error , code = " + ftp.getReplyCode());
            }
            bos.flush();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public FTPFile[] listFiles(FTPClient ftp, String remotePath) throws IOException {
        // Lists the directory after changing into it, rather than passing remotePath to the list
        // command.
        ftp.changeWorkingDirectory(remotePath);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new MagicException("cant find remote path " + remotePath + ", code = " + ftp.getReplyCode());
        }
        FTPFile[] ftpFiles = ftp.listFiles();
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            ftp.disconnect();
            throw new MagicException("ftp upload error，code = " + ftp.getReplyCode());
        }
        return ftpFiles;
    }
}
