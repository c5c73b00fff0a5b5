/*
 * Static helpers that convert between byte arrays, ints, uppercase hex text and calendar times.
 * Ints go most significant byte first, and hex text uses two characters per byte. getDateBytes
 * writes a time as decimal digits and packs them two per byte through StringToBytes. The range
 * helpers (subArray, memcpy, memset, isEqual) check no bounds themselves, so a bad offset ends in
 * ArrayIndexOutOfBoundsException.
 */
package com.gd.si.sjl05;

import java.util.Calendar;
import java.util.Date;

public class BasicFunction {
	/**
	 * Reads 14 bytes as big-endian binary fields: year in bytes 0-3, then month, day, hour, minute
	 * and second in two bytes each, the month counting from 1 and the hour from 0 to 23.
	 * Milliseconds are zero.
	 */
	public static Date BytesToDate(byte[] bt){
		// Starts from the current time in the default time zone; year through second are all
		// overwritten below, so only the zone carries over.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);
		byte[] year = BasicFunction.subArray(bt, 0, 4);
		byte[] month = BasicFunction.subArray(bt, 4, 2);
		byte[] day = BasicFunction.subArray(bt, 6, 2);
		byte[] hour = BasicFunction.subArray(bt, 8, 2);
		byte[] minute = BasicFunction.subArray(bt, 10, 2);
		byte[] second = BasicFunction.subArray(bt, 12, 2);
		cal.set(Calendar.YEAR, BasicFunction.BytesToInt(year));
		// Calendar.MONTH counts from 0.
		cal.set(Calendar.MONTH, BasicFunction.BytesToInt(month) - 1);
		cal.set(Calendar.DATE, BasicFunction.BytesToInt(day));
		cal.set(Calendar.HOUR_OF_DAY, BasicFunction.BytesToInt(hour));
		cal.set(Calendar.MINUTE, BasicFunction.BytesToInt(minute));
		cal.set(Calendar.SECOND, BasicFunction.BytesToInt(second));
		
		return cal.getTime();
	}
	public static int BytesToInt(byte[] des){
		return BytesToInt(des,0,des.length);
	}
	
	public static int BytesToInt(byte[] des,int nStart,int nLen){
		// One to four bytes keep the value inside an int; four bytes with the top bit set wrap
		// negative, so FF FF FF FF gives -1.
		if((nLen<1)||(nLen>4))
			throw new IllegalArgumentException("Too long or short byte array!( 1 - 4 )");
		int nResult = 0;
		int temp = 0;
		for(int i=0; i<nLen; i++){
			// Rebuilds the byte's unsigned value, so 0xFF counts as 255: for 01 FF the loop gives
			// 1, then 1*256+255 = 511.
			temp = des[i+nStart] & 0x7f;
			if((des[i+nStart] & 0x80)==0x80) temp+=0x80;
			nResult *= 0x100;
			nResult = nResult + temp;
		}
		return nResult;
	}
	public static String BytesToString(byte[] bt){
		return BytesToString(bt,bt.length);
	}
	public static String BytesToString(byte[] bt,int nLen){
		return BytesToString(bt,0,nLen);
	}
	public static String BytesToString(byte[] bt,int nStart,int nLen){
		String result=new String();
		byte low;
		byte high;
		for(int i=0; i<nLen; i++){
			// Masking after int promotion keeps each nibble in 0..15 even for negative bytes, so
			// 0x3A becomes the text 3A.
			high = (byte)((bt[nStart+i]&0xF0)>>4);
			low = (byte)(bt[nStart+i]&0x0F);
			result += toChar(high);
			result += toChar(low);
		}
		return result;
	}
	public static byte[] DateToBytes(Date date){
		return getDateBytes(date);
	}
	public static byte[] IntToBytes(int des){
		byte[] result = new byte[4];
		// Matches the four-byte BytesToInt read, so 511 becomes 00 00 01 FF.
		result[0] = (byte) ((des&0xFF000000)>>24);
		result[1] = (byte) ((des&0x00FF0000)>>16);
		result[2] = (byte) ((des&0x0000FF00)>>8);
		result[3] = (byte) (des&0x000000FF);
		return result;
	}
	
	public static byte[] StringToBytes(String hstr){
		int len = hstr.length();
		if( len % 2 !=0 )
			throw new IllegalArgumentException("Length of the string converted to bytes must be even!");
		byte[] tbuf = hstr.getBytes();
		byte[] buf = new byte[len/2];
		for(int i=0; i<(len/2); i++){
			// Each character pair makes one byte, high nibble first. Digits subtract '0', codes up
			// to 'F' count as uppercase and higher codes as lowercase, so 1A and 1a both give
			// 0x1A.
			if(tbuf[i*2]<=0x39) buf[i]=(byte)((tbuf[i*2]-0x30)<<4);
			else if(tbuf[i*2]<=0x46) buf[i]=(byte)((tbuf[i*2]-0x41+0x0A)<<4);
			else buf[i]=(byte)((tbuf[i*2]-0x61+0x0A)<<4);
			
			if(tbuf[i*2+1]<=0x39) buf[i]|=(tbuf[i*2+1]-0x30);
			else if(tbuf[i*2+1]<=0x46) buf[i]|=(tbuf[i*2+1]-0x41+0x0A);
			else buf[i]|=(tbuf[i*2+1]-0x61+0x0A);
		}
		return buf;
	}

	public static byte[] concat(byte[] bytes1,byte[] bytes2){
		int len1 = bytes1.length;
		int len2 = bytes2.length;
		byte[] buf = new byte[len1+len2];
		for(int i=0; i<len1; i++)
			buf[i] = bytes1[i];
		for(int i=0; i<len2; i++)
			buf[i+len1] = bytes2[i];
		return buf;
	}
	public static byte[] getDateBytes(){
		return getDateBytes(new Date());
	}
	public static byte[] getDateBytes(Date date){
		Calendar curTime = Calendar.getInstance();
		curTime.setTime(date);
		// Builds yyyyMMddHHmmss with every field after the year padded to two digits; a three- or
		// five-digit year gives an odd length, which StringToBytes rejects.
		String dateStr = String.valueOf(curTime.get(Calendar.YEAR));
		int value = curTime.get(Calendar.MONTH);
		// MONTH counts from 0, hence the test against 9: value 8 prints 09 and value 9 prints 10.
		if(value < 9) dateStr += "0";
		dateStr += String.valueOf(value+1);
		value = curTime.get(Calendar.DAY_OF_MONTH);
		if(value < 10) dateStr += "0";
		dateStr += String.valueOf(value);
		value = curTime.get(Calendar.HOUR_OF_DAY);
		if(value < 10) dateStr += "0";
		dateStr += String.valueOf(value);
		value = curTime.get(Calendar.MINUTE);
		if(value < 10) dateStr += "0";
		dateStr += String.valueOf(value);
		value = curTime.get(Calendar.SECOND);
		if(value < 10) dateStr += "0";
		dateStr += String.valueOf(value);
		
		// The 14 digits pack into 7 bytes whose nibbles are the decimal digits, so minute 45
		// becomes 0x45.
		return StringToBytes(dateStr);
	}

	public static boolean isEqual(byte[] src, int srcBegin, byte[] dst, int desBegin, int len){
		boolean isEqual = true;
		// Stops at the first difference; a len of zero or less gives true.
		for(int i=0; i<len; i++){
			if (dst[i+desBegin] != src[srcBegin+i]){
				isEqual = false;
				break;
			}
		}
		return isEqual;
	}
	
	public static void memcpy(byte[] des , int nDesStart, byte[] src , int nSrcStart, int nLen){
		for(int i=0; i<nLen; i++)
			des[nDesStart+i]=src[nSrcStart+i];
	}
	
	public static void memset(byte[] des, int nStart, byte value,int nSize){
		for(int i=0;i<nSize;i++)
			des[nStart+i]=value;
	}
	public static byte[] subArray(byte[] bytes, int begin, int len){
		byte[] buf = new byte[len];
		for(int i=0; i<len; i++)
			buf[i] = bytes[begin+i];
		return buf;
	}
	public static char toChar(byte bt){
		if(bt < 0 || bt > 0x0F)
			throw new IllegalArgumentException("too large or small byte!It only fit for half byte!");
		if(bt<0x0A) return (char)(0x30 + bt);
		return (char)(0x41 + (bt-0x0A));
	}
	
}
