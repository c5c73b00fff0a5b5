/*
 * Packs and unpacks ISO 8583 frames as laid out by a GWProtocolDef. send8583 builds the length
 * prefix, TPDU, header, message id, bitmap, field values and an optional MAC, then writes the
 * frame. receive8583 reads one frame and decodes each field flagged in the bitmap into a map keyed
 * by field number, adding pseudo fields 0 (header), -1 (TPDU) and -3 (message id). When no key id
 * is passed, both derive the MAC key from the POS field and call WorkKeyService to compute or
 * verify the MAC.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.StringUtil;
import com.gd.si.BasicDataDef;
import com.gd.si.GlobalConst;
import com.gd.si.ISOConfig;
import com.gd.si.iso8583.ISO8583Util;
import com.gd.si.iso8583.WorkKeyService;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GW8583Util {
	static Logger logger = Logger.getLogger(GW8583Util.class);
	static WorkKeyService keyService = MagicFactory.getService(WorkKeyService.class);

	/**
	 * Returns the whole frame as written, including its length prefix. Fields 1 to fieldCount come
	 * from responseMap. Key -1 overrides the TPDU, key 0 overrides the header and key -2 forces a
	 * MAC. Key -3 supplies the message id when no handler package is known.
	 */
	public static byte[] send8583(GWProtocolDef protocol, GWHandlerDef handlerDef, Map<Integer, String> responseMap,
			OutputStream out, String keyId) throws IOException {
		byte[] bitMap = new byte[protocol.getFieldCount() / 8];

		// Header units are doubled for type 's' because the header travels as ASCII hex
		// characters; headLen 5 gives 10 bytes as text or 5 bytes in binary.
		int headLen = (protocol.headType == 's' ? 2 : 1) * protocol.headLen;
		int mesgIdLen = (protocol.getMsgIdType() == 's' ? 2 : 1) * protocol.getMsgIdLength();

		// packLength counts everything after the length prefix; the field values and the MAC are
		// added below.
		int packLength = protocol.getTpduLength() + headLen + mesgIdLen + bitMap.length;

		int dataPackLength = 0;
		List<byte[]> valueBytes = new ArrayList<byte[]>(responseMap.size());
		ArrayList<Integer> fields = new ArrayList<Integer>();
		Map<Integer, BasicDataDef> dataTypes = protocol.getDataTypes();
		for (int i = 1; i <= protocol.getFieldCount(); i++) {
			String value = responseMap.get(i);
			if (value == null || value.equals(""))
				continue;
			// The MAC field is skipped here and appended last, once the MAC is known.
			if (i == protocol.getMacField())
				continue;
			// Field i sits in byte (i-1)/8, most significant bit first: field 3 sets 0x20 in byte
			// 0, field 8 sets 0x01 in byte 0, and field 64 sets 0x01 in byte 7.
			if (i % 8 != 0) {
				bitMap[(i - 1) / 8] = (byte) (1 << (8 - i % 8) | bitMap[(i - 1) / 8]);
			} else {
				bitMap[(i - 1) / 8] = (byte) (bitMap[(i - 1) / 8] | 1);
			}
			byte[] valueByte = ISO8583Util.valueToBytes(dataTypes.get(i),
					value, protocol);
			valueBytes.add(valueByte);
			dataPackLength += valueByte.length;
			fields.add(i);
		}
		packLength += dataPackLength;
		// Message id priority is the handler's send id, then responseMap key -3, then 0210.
		String msgId = "0210";
		if (handlerDef != null && handlerDef.packageDef != null) {
			msgId = handlerDef.packageDef.send;
		} else if (null != responseMap.get(-3)) {
			msgId = responseMap.get(-3);
		}

		String macKeyId = keyId;
		// Without an explicit key id, the MAC key is the POS id with its configured prefix, filled
		// with '0' to 15 characters. With no POS id there is no key, so no MAC is added unless key
		// -2 forces one.
		if (StringUtils.isBlank(macKeyId)) {
			String posId = responseMap.get(protocol.getPosField());
			if (StringUtils.isNotBlank(posId))
				macKeyId = StringUtil.lengthFix(protocol.getPosIdPrefix() + posId, 15, '0', false);
		}

		boolean needMac = protocol.isVerify();
		needMac = (needMac) && (macKeyId != null);

		if (handlerDef != null && handlerDef.packageDef != null) {
			needMac = (needMac)
					&& (!protocol.getNoMac().contains(handlerDef.packageDef.receive));
		} else {
			needMac = (needMac) && (!protocol.getNoMac().contains(responseMap.get(-3)));
		}

		// Any value under key -2 forces a MAC, even when verification is off or the message is
		// exempt.
		needMac = (needMac) || (responseMap.get(-2) != null);

		int macLen = 0;
		if (needMac) {
			// Flips the lowest bit of the last bitmap byte. That is the bit of the final field (64
			// for an 8-byte bitmap), which is where the MAC is placed.
			bitMap[(bitMap.length - 1)] = (byte) (bitMap[(bitMap.length - 1)] ^ 1);

			BasicDataDef macDef = dataTypes.get(protocol.getMacField());
			// A 'b' MAC length counts hex digits, so a length of 16 gives 8 bytes; other types use
			// the length as a byte count.
			if (macDef.getType() == 'b')
				macLen = macDef.getLength() / 2;
			else {
				macLen = macDef.getLength();
			}

		}

		packLength += macLen;

		int offset = 0;

		int iLenLen = 2;

		byte[] result;

		// Type 'i' writes packLength as a 2-byte binary prefix; otherwise it is four ASCII digits
		// padded with '0'. iLenLen also tells the MAC step where the TPDU starts.
		if (protocol.getMsgLenType() == 'i') {
			result = new byte[iLenLen + packLength];
			IntegerUtil.intToBytes(packLength, result, offset, iLenLen);

			offset += iLenLen;
		} else {
			iLenLen = 4;
			result = new byte[iLenLen + packLength];
			String lenStr = StringUtil.lengthFix("" + packLength, iLenLen, '0', false);
			System.arraycopy(lenStr.getBytes(), 0, result, offset, iLenLen);
			offset += iLenLen;
		}

		String tpdu = protocol.getTpdu();
		if (protocol.getTpduLength() != 0) {
			// A TPDU received with the request (key -1) is sent back in place of the configured
			// one.
			if (responseMap.get(-1) != null)
				tpdu = responseMap.get(-1);
			StringUtil.hexStrToBytes(tpdu, result, offset);
			offset += protocol.getTpduLength();
		}

		String head = responseMap.get(0);
		if (protocol.headLen != 0) {
			if (head == null)
				head = protocol.getHeadStr();
			// The header is held as headLen*2 hex characters; type 's' copies those characters,
			// and any other type converts them to headLen bytes.
			head = StringUtil.lengthFix(head, protocol.headLen * 2, '0', false);
			if (protocol.headType == 's') {
				System.arraycopy(head.getBytes(), 0, result, offset, headLen);
			} else {
				StringUtil.hexStrToBytes(head, result, offset);
			}
			offset += headLen;
		}

		// Type 'b' converts the four hex digits to bytes; any other type copies mesgIdLen ASCII
		// bytes.
		if (msgId.length() != 4) {
			throw new MagicException("msgId length must be 4");
		}

		if (protocol.getMsgIdType() == 'b') {
			StringUtil.hexStrToBytes(msgId, result, offset);
		} else {
			System.arraycopy(msgId.getBytes(), 0, result, offset, mesgIdLen);
		}
		offset += mesgIdLen;

		// A bitmap longer than 8 bytes sets bit 1 of the first byte to flag the secondary bitmap.
		if (bitMap.length > 8)
			bitMap[0] = (byte) (bitMap[0] | 0x80);
		System.arraycopy(bitMap, 0, result, offset, bitMap.length);
		offset += bitMap.length;

		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		logger.debug("tpdu:" + tpdu);
		logger.debug("msgId:" + msgId);
		logger.debug("headField:" + head);

		int i = 0;
		// valueBytes and fields were filled in the same order, so index i pairs each value with
		// its field number for logging.
		for (byte[] bytes : valueBytes) {
			System.arraycopy(bytes, 0, result, offset, bytes.length);
			offset += bytes.length;
			int n = fields.get(i);

			BasicDataDef basicDataDef = dataTypes.get(n);
			logField(bytes, n, basicDataDef.getType());

			i += 1;
		}

		logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		if (needMac) {
			byte[] source;
			// With no macPack configured, the MAC covers the message id, the bitmap and the field
			// values: everything after the prefix, TPDU and header, less the MAC itself.
			if (protocol.getMacPack().isEmpty()) {
				source = new byte[packLength - protocol.getTpduLength() - headLen - macLen];

				System.arraycopy(result, iLenLen + protocol.getTpduLength() + headLen, source,
						0, source.length);
			} else {
				// Otherwise ISO8583Util.makeMacData builds the MAC input from the protocol's
				// macPack.
				source = ISO8583Util.makeMacData(protocol, responseMap, msgId);
			}

			byte[] mac = keyService.calcMac(macKeyId, source, protocol.getMacType());
			// The MAC fills the last bytes of the frame: raw bytes for type 'b' (length/2) and
			// type 'i' (length), and uppercase hex text for any other type.
			if (dataTypes.get(protocol.getMacField()).getType() == 'b')
				System.arraycopy(mac, 0, result, offset,
						dataTypes.get(protocol.getMacField())
								.getLength() / 2);
			else if (dataTypes.get(protocol.getMacField())
					.getType() == 'i')
				System.arraycopy(mac, 0, result, offset,
						dataTypes.get(protocol.getMacField())
								.getLength());
			else {
				System.arraycopy(StringUtil.bytesToHexStr(mac).toUpperCase().getBytes(),
						0, result, offset,
						dataTypes.get(protocol.getMacField())
								.getLength());
			}

		}

		logger.debug("send:" + StringUtil.bytesToHexStr(result));
		ISO8583Util.printlnMsg(result, false);
		// A failed write is only logged, but the flush below can still throw IOException to the
		// caller.
		try {
			out.write(result);
		} catch (IOException io) {
			logger.debug("终端超时.");
		}
		out.flush();

		return result;
	}

	/**
	 * Pads the field number to three digits for the log, so 7 becomes 007 and 35 becomes 035. Type
	 * 's' values are logged as text, with hex as well when full logging is on.
	 */
	private static void logField(byte[] bytes, int n, char type) {
		String refStr;
		if (n < 10)
			refStr = "00" + String.valueOf(n);
		else if (n < 100) {
			refStr = "0" + String.valueOf(n);
		} else
			refStr = String.valueOf(n);
		if (type == 'b') {
			logger.debug("[" + refStr + "]=[" + StringUtil.bytesToHexStr(bytes) + "]");
		} else if (type == 's') {
			logger.debug("[" + refStr + "]=[" + new String(bytes) + "]");
			if (GlobalConst.fullLog)
				logger.debug("     =[" + StringUtil.bytesToHexStr(bytes) + "]");
		} else {
			logger.debug("[" + refStr + "]=[" + StringUtil.bytesToHexStr(bytes) + "]");
		}
	}

	public static void main(String[] args) {
		System.out.println(242);
	}

	/**
	 * Reads exactly one frame and returns its body without the length prefix. It throws
	 * GWException with code A0 when a required MAC does not match, and MagicException when the
	 * bitmap flags a field the protocol does not define.
	 */
	public static byte[] receive8583(GWProtocolDef protocol, DataInputStream in, Map<Integer, String> params,
			String keyId) throws IOException {
		byte[] lenByte;
		byte[] dataPack;
		if (protocol.msgLenType == 'i') {
			// readShort is signed, so this prefix covers bodies of up to 32767 bytes.
			int dataLength = in.readShort();

			dataPack = new byte[dataLength];
			in.readFully(dataPack);
			// Bodies of ten bytes or fewer are treated as heartbeats, and a short placeholder is
			// returned for the service to echo back.
			if (dataPack.length <= 10) {
				return new byte[2];
			}
			logger.debug("recv:" + StringUtil.bytesToHexStr(IntegerUtil.intToBytes(dataLength, 2))
					+ StringUtil.bytesToHexStr(dataPack));
		} else {
			lenByte = new byte[4];
			in.readFully(lenByte);

			// A four-digit ASCII prefix such as "0123" gives 123; unparsable text gives 0, which
			// the heartbeat test below catches.
			int dataLength = str2int(new String(lenByte));

			dataPack = new byte[dataLength];
			if (dataPack.length <= 10) {
				return new byte[4];
			}
			in.readFully(dataPack);
			logger.debug("recv:" + StringUtil.bytesToHexStr(dataPack));
			logger.debug("recv:" + new String(dataPack));
		}

		String tpdu = "";
		if (protocol.getTpduLength() != 0) {
			tpdu = StringUtil.bytesToHexStr(dataPack, 0, protocol.getTpduLength());
		}
		int offset = protocol.getTpduLength();

		String head = "";
		int headLen = 0;
		// Head type 'b' reads headLen bytes shown as hex; any other type reads headLen*2 ASCII
		// characters.
		if (protocol.headType == 'b') {
			head = StringUtil.bytesToHexStr(dataPack, offset, protocol.headLen);
		} else {
			head = new String(dataPack, offset, protocol.headLen * 2);
		}

		headLen = (protocol.headType == 's' ? 2 : 1) * protocol.headLen;

		offset += headLen;

		String msgId = "";
		int msgIdLen = 0;
		// A 'b' message id is two bytes shown as four hex digits; otherwise four ASCII characters
		// are read.
		if (protocol.getMsgIdType() == 'b') {
			msgId = StringUtil.bytesToHexStr(dataPack, offset, 2);
		} else {
			msgId = new String(dataPack, offset, 4);
		}

		msgIdLen = (protocol.getMsgIdType() == 's' ? 2 : 1) * protocol.getMsgIdLength();

		offset += msgIdLen;

		int fieldCount = protocol.getFieldCount();
		byte[] bitMap;
		// Up to 128 fields, the full bitmap is always read; beyond that, the top bit of the first
		// byte decides between 8 bytes and the full fieldCount/8.
		if (fieldCount <= 128) {
			bitMap = new byte[fieldCount / 8];
		} else {
			byte b = dataPack[offset];
			if ((b & 0x80) == 0) {
				bitMap = new byte[8];
			} else {
				bitMap = new byte[fieldCount / 8];
			}
		}

		System.arraycopy(dataPack, offset, bitMap, 0, bitMap.length);

		offset += bitMap.length;

		logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		logger.debug("tpdu:" + tpdu);
		logger.debug("msgId:" + msgId);
		logger.debug("headField:" + head);

		// walk the bitmap, most significant bit first; bit 1 only flags the extended bitmap
		for (int i = 0; i < bitMap.length; i++) {
			for (int j = 7; j >= 0; j--) {
				if ((1 << j & bitMap[i]) != 0) {
					// For example, byte 0 with j=5 is field 3, and byte 1 with j=0 is field 16.
					int bitIndex = (i + 1) * 8 - j;
					if (bitIndex == 1)
						continue;
					BasicDataDef def = protocol.getDataTypes().get(bitIndex);
					if (def == null) {
						throw new MagicException("bit not defined : " + bitIndex);
					}
					// The length comes from the field definition and the protocol's
					// variable-length prefix style. The offset then advances by it, so each field
					// starts where the previous one ended.
					int len = ISO8583Util.getParamDataLength(def, dataPack, offset,
							protocol.getVarLengthType());
					String paramValue = ISO8583Util.bytesToString(def, dataPack, offset, len,
							protocol);

					params.put(Integer.valueOf(bitIndex), paramValue);

					if (bitIndex < 10)
						logger.debug("ref:00" + bitIndex + ",value:" + paramValue);
					else if (bitIndex < 100) {
						logger.debug("ref:0" + bitIndex + ",value:" + paramValue);
					} else {
						logger.debug("ref:" + String.valueOf(bitIndex) + ",value:" + paramValue);
					}

					offset += len;
				}
			}
		}

		logger.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

		// pseudo fields: 0 = head, -3 = message id, -1 = tpdu
		params.put(Integer.valueOf(0), head);
		params.put(Integer.valueOf(-3), msgId);
		params.put(Integer.valueOf(-1), tpdu);
		// An absent action field is stored as empty text, so later lookups and the noMac check see
		// a value.
		if (params.get(protocol.getActionField()) == null) {
			params.put(protocol.getActionField(), "");
		}

		String macKeyId = keyId;
		if (StringUtils.isBlank(macKeyId)) {
			String posId = params.get(protocol.getPosField());
			if (StringUtils.isNotBlank(posId))
				macKeyId = StringUtil.lengthFix(protocol.getPosIdPrefix() + posId, 15, '0', false);
		}

		// Verification runs only when it is enabled, a key id is known, and neither the action
		// code nor the message id is listed as exempt.
		boolean verifyMac = (protocol.isVerify())
				&& (!protocol.getNoMac().contains(params.get(protocol.getActionField())))
				&& (!protocol.getNoMac().contains(msgId)) && (macKeyId != null);
		if (verifyMac) {
			int macLen = 0;
			BasicDataDef macDef = protocol.getDataTypes().get(protocol.getMacField());
			if (macDef.getType() == 'b')
				macLen = macDef.getLength() / 2;
			else {
				macLen = macDef.getLength();
			}

			byte[] source;

			if (protocol.getMacPack().isEmpty()) {
				// Uses the same span as send8583: the body after the TPDU and header, minus the
				// trailing MAC bytes.
				source = new byte[dataPack.length - protocol.getTpduLength() - headLen - macLen];

				System.arraycopy(dataPack, protocol.getTpduLength() + headLen, source, 0,
						source.length);
			} else {
				source = ISO8583Util.makeMacData(protocol, params, msgId);
			}

			if (!(keyService.verifyMac(macKeyId, source, params.get(protocol.getMacField()),
					protocol.getMacType()))) {
				String respCode = params.get(protocol.getRetCodeField());
				// A bad MAC is tolerated only on a response message carrying a non-blank failure
				// code; requests, blank codes and success codes are rejected.
				if (!isResponseMsgId(msgId) || StringUtils.isBlank(respCode)
						|| ISOConfig.SUCCESS.contains(respCode)) {
					throw new GWException("A0", "veryfy Mac failed!");
				}
				logger.debug("mac 错误 :" + respCode);
			} else {
				logger.debug("验证mac通过");
			}

		}

		ISO8583Util.printlnMsg(dataPack, true);

		return dataPack;
	}

	/**
	 * A response id has an odd third digit: 0210 gives 1 and is a response, 0200 gives 0 and is
	 * not, and a non-digit gives -1 and is not.
	 */
	private static boolean isResponseMsgId(String msgId) {
		if (msgId == null || msgId.length() < 3) {
			return false;
		}
		int function = Character.digit(msgId.charAt(2), 10);
		return function >= 0 && function % 2 == 1;
	}

	/**
	 * Returns 0 for blank or unparsable text after trimming, so a bad length prefix is handled
	 * like an empty frame.
	 */
	private static int str2int(String str) {
		if (StringUtils.isBlank(str)) {
			return 0;
		}
		try {
			return Integer.parseInt(str.trim());
		} catch (Throwable ignore) {
			logger.debug("str:" + str);
		}
		return 0;
	}
}
