/*
 * Encodes and decodes ISO 8583 style frames over streams, using a ProtocolDef for header sizes,
 * field count, per-field BasicDataDef layouts and MAC settings. send8583 encodes each non-empty
 * field with valueToBytes, builds the bitmap, writes the length prefix, TPDU and msgId, and
 * appends a MAC from the shared keyService when one is needed. receive8583 reads a length-prefixed
 * frame, walks the bitmap and decodes fields with getParamDataLength, getLen and bytesToString,
 * then checks the MAC. Both directions build MAC input the same way, so their rules must change
 * together. printlnMsg dumps frames as hex when full logging is on.
 */
package com.gd.si.iso8583;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.util.FormatUtil;
import com.gd.magic.util.IntegerUtil;
import com.gd.magic.util.StringUtil;
import com.gd.si.AbstractProtocolDef;
import com.gd.si.BasicDataDef;
import com.gd.si.GlobalConst;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

 public class ISO8583Util {
	static Logger logger = Logger.getLogger(ISO8583Util.class);

	/**
	 * Returns "" for null data. Returns toString when no format is set or the data is not a Date;
	 * only Date values are formatted with the field's format.
	 */
	public static String tryFormatData(BasicDataDef param, Object data) {
		if (data == null)
			return "";
		if (param.getFormat() == null)
			return data.toString();
		if (data instanceof Date) {
			return FormatUtil.formatDate(param.getFormat(), (Date) data);
		} else
			return data.toString();
	}

	public static void main(String[] args) {
		System.out.println(242);

		String hexData = "0065600006000060310031100404103020008002c0809100000000000002225600010200353830303030303131343930303030303030303030303034303135360020b2bbd4cad0edd6d5b6cbbdf8d0d0b5c4bdbbd2d70014220000010005013834454332414336";
		StringUtil.hexStrToBytes(hexData);
	}

	/**
	 * The key service is fetched once at class load and shared by send8583 and receive8583 for
	 * computing and checking MACs.
	 */
	static WorkKeyService keyService = MagicFactory.getService(WorkKeyService.class);

	public static byte[] send8583(ProtocolDef protocol, HandlerDef handlerDef, Map<Integer, String> responseMap,
			OutputStream out) throws IOException {
		// One bitmap bit per field, so 64 fields give 8 bytes and 128 fields give 16.
		byte[] bitMap = new byte[protocol.getFieldCount() / 8];
		// Header size is the TPDU bytes plus the msgId bytes (msgIdLength is doubled when
		// msgIdType is 's') plus the bitmap. The writes below use 2 msgId bytes for 'b' and 4
		// otherwise, so msgIdLength must agree with that.
		int packLength = protocol.getTpduLength() + (protocol.getMsgIdType() == 's' ? 2 : 1) * protocol.getMsgIdLength()
				+ bitMap.length;
		int dataPackLength = 0;
		List<byte[]> valueBytes = new ArrayList<>(responseMap.size());
		// Fields are visited in ascending order, which is the order receive8583 reads them back.
		// Null or empty values are left out and their bits stay clear.
		for (int i = 1; i <= protocol.getFieldCount(); i++) {
			String value = responseMap.get(i);
			if (value == null || value.equals(""))
				continue;
			// Field i maps to byte (i-1)/8, most significant bit first: field 3 sets 0x20 in byte
			// 0, field 9 sets 0x80 in byte 1, and field 8 sets 0x01 in byte 0.
			if (i % 8 != 0) {
				bitMap[(i - 1) / 8] = (byte) (bitMap[(i - 1) / 8] | (1 << 8 - i % 8));
			} else {
				bitMap[(i - 1) / 8] = (byte) (bitMap[(i - 1) / 8] | 1);
			}
			byte[] valueByte = valueToBytes(protocol.getDataTypes().get(i), value, protocol);
			valueBytes.add(valueByte);
			dataPackLength += valueByte.length;
		}
		packLength += dataPackLength;
		String posId = responseMap.get(protocol.getPosField());
		// A MAC is added only when verification is on, the action field's value is not listed in
		// noMac, and the POS field is present.
		boolean needmac = protocol.isVerify() && !protocol.getNoMac().contains(responseMap.get(protocol.getActionField()))
				&& posId != null;
		if (needmac) {
			// Toggles the lowest bit of the last bitmap byte, which is the bit for field number
			// fieldCount.
			bitMap[bitMap.length - 1] ^= 1;
			BasicDataDef macDef = protocol.getDataTypes().get(protocol.getMacField());
			// Reserves room for the MAC: half its length in bytes for type 'b', its full length
			// otherwise.
			if (macDef.getType() == 'b') {
				packLength += macDef.getLength() / 2;
			} else {
				packLength += macDef.getLength();
			}
		}
		// The 2 extra bytes hold the length prefix, which counts only what follows it.
		byte[] result = new byte[2 + packLength];
		int offset = 0;
		// 长度编码
		IntegerUtil.intToBytes(packLength, result, offset, 2);
		offset += 2;
		// tpdu
		StringUtil.hexStrToBytes(protocol.getTpdu(), result, offset);
		offset += protocol.getTpduLength();

		// Falls back to "0210" when no handler or package definition is given; whatever msgId is
		// used must be exactly four characters.
		String msgId = "0210";
		if (handlerDef != null && handlerDef.packageDef != null)
			msgId = handlerDef.packageDef.send;
		if (msgId.length() != 4) {
			throw new MagicException("msgId length must be 4");
		}

		// For 'b' the four digits are packed into two bytes as hex; otherwise the four characters
		// are copied as default-charset bytes.
		if (protocol.getMsgIdType() == 'b') {
			StringUtil.hexStrToBytes(msgId, result, offset);
			offset += 2;
		} else {
			System.arraycopy(msgId.getBytes(), 0, result, offset, 4);
			offset += 4;
		}

		// 位图编码4*8=32,64,128
		if (bitMap.length > 8) {
			// A bitmap longer than 8 bytes always gets field 1's bit set, which receive8583 reads
			// as the sign that the full-length bitmap follows.
			bitMap[0] = (byte) (bitMap[0] | 0x80);
		}
		System.arraycopy(bitMap, 0, result, offset, bitMap.length);
		offset += bitMap.length;
		// 数据位编码
		for (byte[] bytes : valueBytes) {
			System.arraycopy(bytes, 0, result, offset, bytes.length);
			offset += bytes.length;
		}
		// 校验

		if (needmac) {
			byte[] source;
			// With no macPack, the MAC covers the frame from packet byte 5 (result index 7, past
			// the 2-byte prefix) and leaves out its final 8 bytes. receive8583 uses the same
			// range.
			if (protocol.getMacPack().isEmpty()) {
				source = new byte[packLength - 5 - 8];
				System.arraycopy(result, 7, source, 0, source.length);
			} else
				source = makeMacData(protocol, responseMap, msgId);
			// The key is chosen by posIdPrefix plus the POS field value, and the MAC is written at
			// offset, right after the last field.
			byte[] mac = keyService.calcMac(protocol.getPosIdPrefix() + posId, source, protocol.getMacType());
			// For 'b' the raw MAC bytes are copied (length/2 of them); otherwise the uppercase hex
			// text is copied as length characters.
			if (protocol.getDataTypes().get(protocol.getMacField()).getType() == 'b')
				System.arraycopy(mac, 0, result, offset, protocol.getDataTypes().get(protocol.getMacField()).getLength() / 2);
			else
				System.arraycopy(StringUtil.bytesToHexStr(mac).toUpperCase().getBytes(), 0, result, offset,
						protocol.getDataTypes().get(protocol.getMacField()).getLength());
		}
		// Writes the whole frame in one call and also returns it, length prefix included.
		out.write(result);
		return result;
	}

	/**
	 * Returns the same array when it already has the wanted length. Otherwise it copies into a new
	 * array, cutting extra bytes or leaving the tail zero-filled.
	 */
	static byte[] bytesLengthFix(byte[] bytes, int length) {
		if (length == bytes.length)
			return bytes;
		byte[] result = new byte[length];
		System.arraycopy(bytes, 0, result, 0, Math.min(length, bytes.length));
		return result;
	}

	/**
	 * Encodes one field value. var 0 means fixed length; otherwise a length prefix sized by var
	 * comes before the data. Type 's' is text in the protocol encoding, 'i' is raw hex bytes, and
	 * any other type is packed hex digits.
	 */
	public static byte[] valueToBytes(BasicDataDef param, String value, AbstractProtocolDef protocol) {
		try {
			byte[] returnValue;
			if (param.getVar() == 0) {
				if (param.getType() == 's') {
					// Pads to length characters and then fixes the byte count as well, since a
					// multibyte encoding can yield a different number of bytes than characters.
					String paddedValue = StringUtil
							.lengthFix(value, param.getLength(), param.getFixChar(), param.isFixType());
					returnValue = paddedValue.getBytes(protocol.getEncoding());
					returnValue = bytesLengthFix(returnValue, param.getLength());
				} else if (param.getType() == 'i') {
					// For 'i' the length counts bytes, so the decoded hex is cut or zero-filled to
					// that length.
					returnValue = StringUtil.hexStrToBytes(value);
					returnValue = bytesLengthFix(returnValue, param.getLength());
				} else {
					// Packed hex counts digits: length 4 gives 2 bytes, after the value is padded
					// to 4 digits.
					returnValue = new byte[param.getLength() / 2];
					value = StringUtil.lengthFix(value, param.getLength(), param.getFixChar(), param.isFixType());
					StringUtil.hexStrToBytes(value, returnValue, 0);
				}
			} else {
				int lOfLength = 0;
				// Starts from the encoded byte count, which for hex values equals the number of
				// hex digits.
				int valueLength = value.getBytes(protocol.getEncoding()).length;
				String lengthStr ;
				// Binary length prefix with decimal digits packed two per byte: 1 byte for var 1
				// (up to 99) and 2 bytes for var 2 (up to 9999). Type 'i' gets double caps because
				// its count is halved to bytes later.
				if (protocol.getVarLengthType() =='b') {
					if (param.getVar() == 1) {
						valueLength = Math.min(valueLength, param.getType() == 'i' ? 198 : 99);
						lOfLength = 1;
					} else if (param.getVar() == 2) {
						valueLength = Math.min(valueLength, param.getType() == 'i' ? 19998 : 9999);
						lOfLength = 2;
					}
					lengthStr = StringUtil.lengthFix(String.valueOf(valueLength),  lOfLength*2, '0', false);
				}
				else {
					if (param.getVar() == 1) {
						valueLength = Math.min(valueLength, 99);
						lOfLength = 2;
					} else if (param.getVar() == 2) {
						valueLength = Math.min(valueLength, 999);
						lOfLength = 3;
					}
					lengthStr = StringUtil.lengthFix(String.valueOf(valueLength),  lOfLength, '0', false);
				}

				if (param.getType() == 'b') {
					// The 'b' prefix counts hex digits but the data stores two digits per byte:
					// "12345" gives prefix 05 and 3 data bytes, with the value padded to "123450".
					returnValue = new byte[(valueLength + 1) / 2 + lOfLength];
				} else if (param.getType() == 's') {
					returnValue = new byte[valueLength + lOfLength];
				} else {
					// The 'i' prefix counts bytes, not digits: "ABCD" gives prefix 02 and 2 data
					// bytes, so lengthStr is rebuilt from the halved count.
					valueLength = valueLength / 2;
					lengthStr = StringUtil.lengthFix(String.valueOf(valueLength), protocol.getVarLengthType()=='b' ? (lOfLength *2): lOfLength, '0', false);
					returnValue = new byte[valueLength + lOfLength];
				}
				if(protocol.getVarLengthType()=='b')
					StringUtil.hexStrToBytes(lengthStr, returnValue, 0);
				else {
					System.arraycopy(lengthStr.getBytes(), 0, returnValue, 0, lOfLength);					
				}

				if (param.getType() == 's') {
					byte[] temp = value.getBytes(protocol.getEncoding());
					// Copies only valueLength bytes, so text longer than the cap is cut at the
					// cap.
					System.arraycopy(temp, 0, returnValue, lOfLength, valueLength);
				} else if (param.getType() == 'i') {
					StringUtil.hexStrToBytes(value, returnValue, lOfLength);
				} else {
					// An odd digit count gets a trailing '0' nibble, which bytesToString drops
					// again because the prefix is odd.
					if (value.length() % 2 != 0)
						value = value + '0';
					StringUtil.hexStrToBytes(value, returnValue, lOfLength);
				}
			}
			return returnValue;
		} catch (Exception e) {
			// Any failure is rethrown tagged with the field's ref and name, so the failing field
			// can be identified.
			throw new MagicException(param.getRef() + "(" + param.getName() + ")", e);
		}
	}

	/**
	 * Fills params with field number to decoded value and returns the frame without its length
	 * prefix. Throws MagicException on short or malformed data or a failed MAC check.
	 */
	public static byte[] receive8583(ProtocolDef protocol, DataInputStream in, Map<Integer, String> params)
			throws IOException {
		int dataLength = in.readUnsignedShort();
		byte[] dataPack = new byte[dataLength];
		// readFully blocks until the whole frame has arrived and throws EOFException if the stream
		// ends first.
		in.readFully(dataPack);
		// 接收了完整的请求数据包，现在解析这个数据包
		logger.debug("request data:" + StringUtil.bytesToHexStr(dataPack));
		int offset = protocol.getTpduLength() + (protocol.getMsgIdType() == 's' ? 2 : 1) * protocol.getMsgIdLength();
		if (offset < 0 || offset >= dataPack.length)
			throw new MagicException("request data too short : " + dataPack.length);
		byte[] bitMap;
		// Up to 8 fields use fieldCount/8 bytes. Otherwise the top bit of the first byte chooses
		// between an 8-byte primary bitmap and the full fieldCount/8 bytes.
		if (protocol.getFieldCount() <= 8) {
			bitMap = new byte[protocol.getFieldCount() / 8];
		} else {
			byte firstByte = dataPack[offset];
			if ((firstByte & 0x80) == 0) {
				bitMap = new byte[8];
			} else {
				bitMap = new byte[protocol.getFieldCount() / 8];
			}
		}
		if (bitMap.length > dataPack.length - offset)
			throw new MagicException("request data too short : " + dataPack.length);
		System.arraycopy(dataPack, offset, bitMap, 0, bitMap.length);

		offset += bitMap.length;
		for (int i = 0; i < bitMap.length; i++) {
			// Bit j of byte i is field (i+1)*8 - j, so byte 0 bit 7 is field 1 and byte 1 bit 0 is
			// field 16. Field 1 only flags the extended bitmap and carries no data.
			for (int j = 7; j >= 0; j--) {
				if (((1 << j) & bitMap[i]) != 0) {
					int bitIndex = (i + 1) * 8 - j;
					if (bitIndex == 1)
						continue;
					BasicDataDef def = protocol.getDataTypes().get(bitIndex);
					if (def == null)
						throw new MagicException("bit not defined : " + bitIndex);
					int len;
					if (offset >= dataPack.length)
						throw new MagicException("request data too short, bit : " + bitIndex);
					// Fields lie back to back in ascending order, so one wrong length shifts every
					// later field.
					len = getParamDataLength(def, dataPack, offset,protocol.getVarLengthType());
					// Rejects negative or overlong lengths before the slice is decoded.
					if (len < 0 || len > dataPack.length - offset)
						throw new MagicException("invalid data length, bit : " + bitIndex);
					params.put(bitIndex, bytesToString(def, dataPack, offset, len, protocol));
					offset += len;
				}
			}
		}

		String posId = params.get(protocol.getPosField());
		boolean verifymac = protocol.isVerify() && !protocol.getNoMac().contains(params.get(protocol.getActionField()))
				&& posId != null;
		if (verifymac) {
			byte[] source;
			if (protocol.getMacPack().isEmpty()) {
				// Same MAC source as send8583: packet bytes from index 5, without the last 8.
				if (dataPack.length < 5 + 8)
					throw new MagicException("request data too short : " + dataPack.length);
				source = new byte[dataPack.length - 5 - 8];
				System.arraycopy(dataPack, 5, source, 0, source.length);
			} else {
				String msgId;
				// The msgId is read from fixed packet index 5: 2 bytes as hex for 'b', otherwise 4
				// characters.
				if (protocol.getMsgIdType() == 'b') {
					msgId = StringUtil.bytesToHexStr(dataPack, 5, 2);
				} else {
					msgId = new String(dataPack, 5, 4);
				}
				source = makeMacData(protocol, params, msgId);
			}

			// The expected MAC is the decoded value of the MAC field.
			if (!keyService.verifyMac(protocol.getPosIdPrefix() + posId, source, params.get(protocol.getMacField()),
					protocol.getMacType())) {
				throw new MagicException("veryfy Mac failed!");
			}
		}
		printlnMsg(dataPack, true);
		return dataPack;
	}

	/**
	 * Returns the field's full byte size, including any prefix. Fixed 'b' fields take length/2
	 * bytes, other fixed fields take length bytes, and variable fields are sized from their prefix
	 * by getLen.
	 */
	public static int getParamDataLength(BasicDataDef param, byte[] data, int offset,char varLengthType) {
		try {
			int var = param.getVar();
			char type = param.getType();
			int length = param.getLength();
			if (var == 0) {
				if (type == 'b')
					return length / 2;
				return length;
			}
			return getLen(data, offset, var, type,varLengthType);
		} catch (Exception e) {
			throw new MagicException("ref:" + param.getRef() + ",(" + param.getName() + ")parse failed", e);
		}
	}

	/**
	 * Decodes a slice sized by getParamDataLength. The prefix is var bytes for the binary length
	 * type, or var+1 ASCII digits for 's'.
	 */
	public static String bytesToString(BasicDataDef param, byte[] data, int offset, int length,
			AbstractProtocolDef protocol) {
		try {
			String value = null;
			int var = param.getVar();
			char type = param.getType();
			int lOfLength = var;
			if(var!=0 &&protocol.getVarLengthType()=='s') //变长是字符型的长度 要多一个字节
				lOfLength++;
			if (type == 's') {
				// Fixed text is trimmed of padding; variable text keeps its spaces.
				if (var == 0)
					value = new String(data, offset, length, protocol.getEncoding()).trim();
				else
					value = new String(data, offset + lOfLength, length - lOfLength, protocol.getEncoding());

			} else if (type == 'b') {
				if (var == 0)
					value = StringUtil.bytesToHexStr(data, offset, length);
				else {
					value = StringUtil.bytesToHexStr(data, offset + lOfLength, length - lOfLength);
					// The prefix bytes are read as hex text and parsed as decimal. An odd count
					// means the last nibble is padding, so prefix 0x05 with data 12 34 50 gives
					// "12345".
					int l = Integer.parseInt(StringUtil.bytesToHexStr(data, offset, lOfLength));
					if (l % 2 == 1) {
						value = value.substring(0, value.length() - 1);
					}
				}
			} else if (type == 'i') { // 直接hex
				if (var == 0)
					value = StringUtil.bytesToHexStr(data, offset, length);
				else
					value = StringUtil.bytesToHexStr(data, offset + lOfLength, length - lOfLength);
			}
			// Any type other than 's', 'b' or 'i' yields "".
			if (value == null)
				return "";
			return value;
		} catch (Exception e) {
			throw new MagicException("ref:" + param.getRef() + ",name:(" + param.getName() + ")", e);
		}
	}

	/**
	 * Builds MAC input in this order: the msgId first when macPack holds 0, then each macPack
	 * field in ascending order that has a non-blank value. Each field is encoded exactly as on the
	 * wire by valueToBytes, prefix included.
	 */
	public static byte[] makeMacData(AbstractProtocolDef protocol, Map<Integer, String> params, String msgId) {
		List<byte[]> macBytes = new ArrayList<>(params.size());
		int dataPackLength = 0;
		if (protocol.getMacPack().contains(0)) {
			if (protocol.getMsgIdType() == 'b') {
				macBytes.add(StringUtil.hexStrToBytes(msgId));
				dataPackLength += 2;
			} else {
				macBytes.add(msgId.getBytes());
				dataPackLength += 4;
			}
		}
		for (int i = 1; i <= protocol.getFieldCount(); i++) {
			if (protocol.getMacPack().contains(i)) {
				String value = params.get(i);
				if (StringUtils.isBlank(value))
					continue;
				byte[] valueByte = valueToBytes(protocol.getDataTypes().get(i), value, protocol);
				macBytes.add(valueByte);
				dataPackLength += valueByte.length;
			}
		}

		int offset = 0;
		byte[] macData;
		if (protocol.getMacFilter() == null) {
			macData = new byte[dataPackLength];
			for (byte[] bytes : macBytes) {
				System.arraycopy(bytes, 0, macData, offset, bytes.length);
				offset += bytes.length;
			}
		} else {
			// With a filter byte, the pieces are joined with that byte between them: pieces AB and
			// CDE with filter F give ABFCDE. The trailing separator is dropped by copying one byte
			// less.
			macData = new byte[dataPackLength + macBytes.size() - 1];
			byte[] filtered = new byte[dataPackLength + macBytes.size()];
			for (byte[] bytes : macBytes) {
				System.arraycopy(bytes, 0, filtered, offset, bytes.length);
				offset += bytes.length;
				filtered[offset] = protocol.getMacFilter();
				offset++;
			}
			System.arraycopy(filtered, 0, macData, 0, macData.length);
		}
		return macData;
	}

	/**
	 * Returns a variable field's total size, prefix included; lOfLength arrives as var. For the
	 * 's' length type the prefix is var+1 ASCII digits, so "12" on text gives 14. Otherwise the
	 * prefix is var bytes of packed digits, so 0x25 gives 25 + 1. For type 'b' the count is of hex
	 * digits, so the data takes (n+1)/2 bytes.
	 */
	public static int getLen(byte[] data, int offset, int lOfLength, char type,char varLengthType) {
		if(varLengthType =='s') {
			lOfLength++;
			if (type == 'b')
				return (Integer.parseInt(new String(data, offset, lOfLength)) + 1) / 2 + lOfLength;
			else
				return (Integer.parseInt(new String(data, offset, lOfLength)) + lOfLength);
		}
		else {
			if (type == 'b')
				return (Integer.parseInt(StringUtil.bytesToHexStr(data, offset, lOfLength)) + 1) / 2 + lOfLength;
			else
				return (Integer.parseInt(StringUtil.bytesToHexStr(data, offset, lOfLength)) + lOfLength);	
		}
	}

	/**
	 * Border lines that mark a dump as outgoing (>) or incoming (<).
	 */
	static String outBorder = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n";
	static String inBorder = "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<\n";

	/**
	 * Logs only when GlobalConst.fullLog is set. Rows hold 16 bytes, and the last row is partial
	 * when the size is not a multiple of 16: 20 bytes give one full row and one row of 4.
	 */
	public static void printlnMsg(byte[] bs, boolean isIn) {
		if (!GlobalConst.fullLog)
			return;
		int line = (bs.length - 1) / 16 + 1;
		StringBuilder stringBuilder = new StringBuilder();
		int leftSize = bs.length % 16;
		if (isIn)
			stringBuilder.append(inBorder);
		else
			stringBuilder.append(outBorder);
		for (int i = 0; i < line; i++) {
			if (i == line - 1 && leftSize != 0) {
				printLine(bs, i * 16, leftSize, stringBuilder);
			} else
				printFullLine(bs, i * 16, stringBuilder);
		}
		if (isIn)
			stringBuilder.append(inBorder);
		else
			stringBuilder.append(outBorder);
		logger.debug("\n" + stringBuilder.toString());
	}

	/**
	 * Row layout: 4-digit start offset, 16 hex bytes in two groups of eight, the same bytes as
	 * characters, then the offset of the row's last slot (pos+15).
	 */
	private static StringBuilder printFullLine(byte[] bs, int pos, StringBuilder stringBuilder) {
		String preFix = StringUtil.lengthFix(pos + "", 4, '0', false);
		stringBuilder.append(preFix).append(":");
		String format = "%02X %02X %02X %02X %02X %02X %02X %02X";
		format += "  %02X %02X %02X %02X %02X %02X %02X %02X  ";
		int n = pos;
		Object[] value = new Object[] { bs[n++], bs[n++], bs[n++], bs[n++], bs[n++], bs[n++], bs[n++], bs[n++],
				bs[n++], bs[n++], bs[n++], bs[n++], bs[n++], bs[n++], bs[n++], bs[n] };
		String body = String.format(format, value);

		stringBuilder.append(body).append(byte2str(bs, pos, 8));
		stringBuilder.append("  ").append(byte2str(bs, pos + 8, 8)).append(":");
		String suffix = StringUtil.lengthFix(pos + 15 + "", 4, '0', false);
		stringBuilder.append(suffix).append('\n');
		return stringBuilder;
	}

	private static String byte2str(byte[] bs, int pos, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos; i < len + pos; i++) {
			// Bytes from 0x29 to 0x7F show as characters. Negative bytes widen to large char
			// values and, like lower bytes, show as '.'.
			char c = (char) bs[i];
			if (c > '(' && c < (127 + 50))
				sb.append(c);
			else
				sb.append('.');
		}
		return sb.toString();
	}

	/**
	 * Missing slots get three spaces in the hex part and one in the text part, with the same extra
	 * gaps after slots 8 and 16, so columns line up with full rows. The end offset is still
	 * pos+15.
	 */
	private static StringBuilder printLine(byte[] bs, int pos, int len, StringBuilder stringBuilder) {
		String preFix = StringUtil.lengthFix(pos + "", 4, '0', false);
		stringBuilder.append(preFix).append(":");
		StringBuilder formatBuild = new StringBuilder();
		ArrayList<Byte> value = new ArrayList<>(len);

		StringBuilder sufBody = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			if (i < len) {
				value.add(bs[pos + i]);
				formatBuild.append("%02X ");
				char c = (char) bs[pos + i];
				if (c > '(' && c < (127 + 50))
					sufBody.append(c);
				else
					sufBody.append('.');
			} else {
				formatBuild.append("   ");
				sufBody.append(" ");
			}
			if (i == 7) {
				formatBuild.append(" ");
				sufBody.append("  ");
			}
			if (i == 15) {
				formatBuild.append(" ");
			}
		}
		String body = String.format(formatBuild.toString(), value.toArray());
		body += sufBody.toString();
		stringBuilder.append(body).append(":");

		String suffix = StringUtil.lengthFix(pos + 15 + "", 4, '0', false);
		stringBuilder.append(suffix).append('\n');
		return stringBuilder;
	}
}
