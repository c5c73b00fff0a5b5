/*
 * Frames every message as a five-character length field followed by the UTF-8 body. When MAC
 * framing is on, the body starts with a 16-character MAC computed by mac99 under the key named by
 * "macKeyName" (default YHMACKEY). Client and server both use these helpers, so both ends must
 * agree on the MAC setting.
 */
package com.gd.si.yhb;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.util.StringUtil;
import com.gd.si.iso8583.PosWorkKeyService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class YHUtil {
	private static String ENCODING = "UTF-8";
	private static String MacKeyName = MagicFactory.getProperty("macKeyName");
	private static PosWorkKeyService workKeyService = MagicFactory
			.getProxy(PosWorkKeyService.class);
	private static Logger logger = Logger.getLogger(YHUtil.class);
	/**
	 * Checking stays on unless the property is "false" in any case, including when it is unset.
	 */
	private static boolean verifyMac = !"false".equalsIgnoreCase(MagicFactory
			.getProperty("verifyMac"));
	static {
		MacKeyName = (MacKeyName == null ? "YHMACKEY" : MacKeyName);
	}

	/**
	 * 输出长度、mac及数据报文<br/>
	 * <br/>
	 * [len(5)][mac(16)][data(n)]，mac仅在useMac时输出<br/>
	 * 
	 * @param xmlStr 要发送的数据
	 * @param out 输出流
	 * @param useMac 是否在数据前加mac
	 * @throws IOException
	 */
	public static void sendPackage(String xmlStr, OutputStream out,
			boolean useMac) throws IOException {
		if (useMac) {

			// 输出校验串
			xmlStr = workKeyService.mac99(MacKeyName, xmlStr) + xmlStr;

		}
		logger.debug("sendData:" + xmlStr);
		// The length counts UTF-8 bytes, not characters; a Chinese character adds 3, so the field
		// can exceed the string length.
		byte[] bs = xmlStr.getBytes(ENCODING);
		// 提供长度
		int length = bs.length;
		// Five characters can express lengths up to 99999 bytes.
		byte[] bLen = StringUtil.lengthFix(length + "", 5, '0', false)
				.getBytes();
		out.write(bLen);
		out.write(bs);
		out.flush();

	}

	/**
	 * 收取对方发过来的信息
	 * 
	 * @param in 输入流
	 * @param isUseMac 报文前是否带mac
	 * @return 去掉长度和mac后的数据
	 * @throws IOException
	 */
	public static String receivePackage(DataInputStream in, boolean isUseMac)
			throws IOException {
		// 取出5字节长度前缀,
		byte[] buf = new byte[5];
		in.readFully(buf, 0, buf.length);
		// A non-digit length field throws NumberFormatException out of this method.
		int length = Integer.parseInt(new String(buf));
		byte[] dataPack = new byte[length];
		// readFully blocks until the whole body arrives, or throws EOFException if the stream ends
		// first.
		in.readFully(dataPack, 0, dataPack.length);
		String request = new String(dataPack, ENCODING);
		if (isUseMac) {
			// 取前16个字符作mac校验
			String clientMac = request.substring(0, 16);
			String xmlStr = request.substring(16);
			// 检查mac
			String serverMac = workKeyService.mac99(MacKeyName, xmlStr);
			if (!clientMac.equalsIgnoreCase(serverMac)) {
				logger.debug("check mac error, serverMac: " + serverMac
						+ ",client mac:" + clientMac+",resp:"+request);
				// With verification off, a mismatch is only logged and the body is still returned.
				if (verifyMac) {
					throw new MagicException("mac error!");
				}
			}
			return xmlStr;
		} else {
			return request;
		}
	}
}
