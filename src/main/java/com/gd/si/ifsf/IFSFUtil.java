/*
 * Frames strings for the socket protocol, where each package is a 4-byte length header followed by
 * that many bytes of text in the platform default charset.
 */
package com.gd.si.ifsf;

import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class IFSFUtil {

    public static void sendPackage(String xmlString, OutputStream out) throws IOException {
        // The length counts encoded bytes rather than characters, using the same default charset
        // as the body.
        int length = xmlString.getBytes().length;
        byte[] bLen = IntegerUtil.intToBytes(length);
        out.write(bLen);
        out.write(xmlString.getBytes());
    }

    public static String receivePackage(DataInputStream in) throws IOException {

        byte[] buf = new byte[4];
        in.readFully(buf);
        // The four header bytes are rendered as hex text and parsed in base 16; a value above
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        int length = Integer.parseInt(StringUtil.bytesToHexStr(buf),16);

        byte[] dataPack = readBytes(in, length);
        return new String(dataPack);
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid package length: " + length);
        }
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        // read may return fewer bytes than asked, so this loops in chunks of at most 8192 until
        // the declared length is filled; a length of zero yields an empty array.
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            bytes.write(chunk, 0, n);
            remaining -= n;
        }
        return bytes.toByteArray();
    }
}
