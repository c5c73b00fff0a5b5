/*
 * Builds binary commands, sends them over the socket held by this connection and returns parts of
 * the replies. Each command method lays out a byte array (two opcode bytes, zero padding, key
 * indexes computed as workArea * 64 + index, lengths high byte first, then data) and hands it to
 * sendCommand. sendCommand picks one of two framings by the jmj.sjl06.packLength property. Both
 * framings return the reply body starting at its status byte, so most callers take their result
 * from offset 9 of it. An IOException marks the connection invalid before it is rethrown; device
 * error replies surface as JmjException.
 */
package com.gd.si.sjl05;

import com.gd.magic.MagicFactory;
import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.rmi.SocketConnect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class JmjConnect extends SocketConnect {
	private static final Logger logger = Logger.getLogger(JmjConnect.class);
	InputStream in;
	OutputStream out;
	/**
	 * Both streams are taken once here and shared by every command; a failure is rethrown
	 * unchecked as its text alone.
	 */
	public JmjConnect(Socket socket,RemoteServerDef rsd){
		super(socket, rsd);
		try {
			in = socket.getInputStream();			
			out = socket.getOutputStream();
		}catch(Exception e){
			throw new RuntimeException(e.toString());	
		}		
	}
	
	public byte[] getCMAC(int nWorkArea,int nKeyIndex,int ds_time,
			byte[] ds_data,byte[] rand_data,byte[] MAC_data,
			int nMacDataLen,int nMACLen)throws IOException{
		byte[] cmd;
		int nCmdLen;
		
		// The command is 25 fixed bytes, eight per ds_time, then the MAC data. With ds_time 1 and
		// 16 data bytes that makes 49, with the random bytes at 23, the zero fill at 27, the
		// length at 31 and the data from 33.
		nCmdLen = 25 + nMacDataLen + 8*ds_time;
		cmd = new byte[nCmdLen];
		
		cmd[0] = (byte) 0xB0;
		cmd[1] = (byte) 0x93;
		BasicFunction.memset(cmd, 2, (byte)0, 8);
		cmd[10] = 0x00;
		// Each work area spans 64 key slots: area 2, key 5 gives 133, which is sent as 00 85.
		int nRealKeyIndex = nWorkArea * 64 + nKeyIndex;
		cmd[11] = (byte)((nRealKeyIndex&0xFF00)>>8);
		cmd[12] = (byte)(nRealKeyIndex&0x00FF);
		cmd[13] = 0x01;
		cmd[14] = (byte)ds_time;
		BasicFunction.memcpy(cmd, 15, ds_data, 0, ds_time*8);
		
		BasicFunction.memcpy(cmd, 15+ds_time*8, rand_data, 0, 4);
		BasicFunction.memset(cmd, 19+ds_time*8,(byte)0,4);
		
		cmd[23+ds_time*8] = (byte)((nMacDataLen&0xFF00)>>8);
		cmd[24+ds_time*8] = (byte)(nMacDataLen&0x00FF);				
		BasicFunction.memcpy(cmd, 25+ds_time*8, MAC_data, 0, nMacDataLen);

        byte[] resp = sendCommand(cmd,nCmdLen);

        return BasicFunction.subArray(resp, 9, nMACLen);
	}
	public byte[] sendCommand(byte[] cmd,int nInLen) throws IOException{
		try{
			// Only the text true selects the length-and-header framing of sendCommand06; any other
			// value sends the command bare through sendCommand05.
			return MagicFactory.getProperty("jmj.sjl06.packLength").equals("true")?(sendCommand06( cmd, nInLen)):(sendCommand05( cmd, nInLen));	
		}catch(IOException e){
			// Only IOException marks the connection invalid; JmjException is unchecked and passes
			// through without doing so.
			setInvalid(true);
			throw e;
		}
	}
	
	public byte[] sendCommand05(byte[] cmd,int nInLen) throws IOException{
		byte[] resp = new byte[256];		
		byte[] result = new byte[16];
		// Sends the command bare and expects one read of at most 256 bytes to hold the whole
		// response.
		out.write(cmd,0,nInLen);
		logger.debug("	1");	
		logger.debug("	Encrypt Command = " + BasicFunction.BytesToString(cmd,2) + ", length " + nInLen);	
		logger.debug("	2");			
		int nLen = in.read(resp);
		logger.debug("	resp[0]:"+resp[0]+"|"+resp[1]+"|"+resp[2]);
		// 0x41 in the first byte means success, and the bytes read come back whole, status byte
		// included; otherwise the second byte is the error code.
		if (resp[0] == 0x41){
			result = new byte[nLen];
			BasicFunction.memcpy(result, 0, resp, 0, nLen);
			logger.debug("	Encrypt response length = " + nLen);			
		}
		else{				
			throw new JmjException(resp[1]);
		}		

        return result;
	}
	public byte[] sendCommand06(byte[] cmd,int nInLen) throws IOException{
		byte[] resp = new byte[256];		
		byte[] rlen = new byte[2];
		byte[] cmd06 = new byte[nInLen+6];
		byte[] result;
		byte[] header = new byte[4];
		
		header = MagicFactory.getProperty("jmj.sjl06.packHeader").getBytes();
		// The length prefix counts the four header bytes and the command but not itself. A 14-byte
		// command goes out as 00 12, then the header, then the command: 20 bytes in all. Only the
		// first four header bytes are used.
		cmd06[0] = (byte)(((nInLen+4)&0xFF00)>>8);
		cmd06[1] = (byte)(((nInLen+4))&0x00FF);
		BasicFunction.memcpy(cmd06, 2, header, 0, 4);
		BasicFunction.memcpy(cmd06, 6, cmd, 0, nInLen);
		result = new byte[16];
		out.write(cmd06,0,nInLen+6);
		logger.debug("	1");	
		logger.debug("	Encrypt Command = " + BasicFunction.BytesToString(cmd,2) + ", length " + nInLen);	
		logger.debug("	2");			
		DataInputStream din = new DataInputStream(in);
		// Reads the two-byte length, then that many bytes capped at 254 so they fit the buffer;
		// readFully blocks until they arrive or throws EOFException.
		din.readFully(resp, 0, 2);
		din.readFully(resp, 2, Math.min(BasicFunction.BytesToInt(resp, 0, 2), resp.length - 2));
		logger.debug("	resp[0]:"+resp[6]+"|"+resp[0]+"|"+resp[1]);
		// The status byte follows the echoed header at offset 6, and the error code is at 7.
		if (resp[6] == 0x41){
			if(!BasicFunction.isEqual(header, 0, resp, 2, 4)) throw new JmjException("报文头不一致") ;
			rlen[0] = resp[0];
			rlen[1] = resp[1];
			int irlen = BasicFunction.BytesToInt(rlen);
			logger.debug("	irlen="+irlen);
			// A declared length below 4 or above 254 is rejected. The result drops the prefix and
			// the header, so like sendCommand05 it starts at the status byte.
			if(irlen < 4 || irlen + 2 > resp.length) throw new JmjException("报文长度无效") ;
			result = new byte[irlen-4];
			BasicFunction.memcpy(result, 0, resp, 6, (irlen-4));
			logger.debug("	Encrypt response length = " + (irlen-4));			
		}
		else{				
			throw new JmjException(resp[7]);
		}		

        return result;
	}
	
	
	public byte[] sendCommandzhongshan(byte[] cmd,int nInLen) throws IOException{
		byte[] resp = new byte[256];		
		byte[] rlen = new byte[2];
		// Prefixes only a two-byte length equal to the command size, with no header, and relies on
		// one read for the response.
		byte[] cmd06 = new byte[nInLen+2];
		byte[] result;
		
		cmd06[0] = (byte)((nInLen&0xFF00)>>8);
		cmd06[1] = (byte)(nInLen&0x00FF);
		BasicFunction.memcpy(cmd06, 2, cmd, 0, nInLen);
		result = new byte[16];
		out.write(cmd06,0,nInLen+2);
		logger.debug("	1");	
		logger.debug("	Encrypt Command = " + BasicFunction.BytesToString(cmd06,nInLen+2));	
		logger.debug("	2");			
		in.read(resp);
		rlen[0] = resp[0];
		rlen[1] = resp[1];
		int irlen = BasicFunction.BytesToInt(rlen);
		// irlen bytes are copied from offset 6, so a length above 250 would run past the 256-byte
		// buffer.
		if(irlen > resp.length - 6) throw new JmjException("报文长度无效") ;
		logger.debug("	Encrypt response = " + BasicFunction.BytesToString(resp,irlen));		
		
		// Success is ASCII 00 at offsets 4 and 5; otherwise both bytes are joined as decimal
		// numbers, so 0x31 0x35 gives the message 4953.
		if (resp[4] == 0x30&&resp[5]==0x30){
			result = new byte[irlen];
			BasicFunction.memcpy(result, 0, resp, 6, irlen);
			return result;
		}else {				
			throw new JmjException(resp[4]+""+resp[5]);
		}	
	}
	
	public byte[] getM1DesEncrypt(byte[] cmdData, int cmdLen,int retLen) throws IOException{
		// Goes straight to sendCommandzhongshan, so an IOException here does not mark the
		// connection invalid.
		byte[] resp = sendCommandzhongshan(cmdData, cmdLen);
		return  BasicFunction.subArray(resp, 0, retLen);
	}
	public byte[] getSMAC(int nWorkArea,int nKeyIndex,int ds_time,
			byte[] ds_data,byte[] sk_data,byte[] MAC_data,
			int nMacDataLen,int nMACLen)throws IOException{
		byte[] cmd;
		int nCmdLen;
		
		// With ds_time 0 and 8 data bytes the command is 41 bytes: a zero byte at 14, the session
		// key at 15..22, zeros to 30, the length at 31 and the data from 33.
		nCmdLen = 33 + nMacDataLen + 8*ds_time;
		cmd = new byte[nCmdLen];		
		
		// This check runs before anything is built; code 0x2E maps to invalid MAC length.
		if ((nMACLen < 1)||(nMACLen > 8)) 
			throw new JmjException((byte) 0x2E);		
		
		cmd[0] = (byte) 0xB0;
		cmd[1] = (byte) 0x80;
		BasicFunction.memset(cmd, 2, (byte)0, 8);
		cmd[10] = 0x00;
		int nRealKeyIndex = nWorkArea * 64 + nKeyIndex;
		cmd[11] = (byte)((nRealKeyIndex&0xFF00)>>8);
		cmd[12] = (byte)(nRealKeyIndex&0x00FF);
		cmd[13] = (byte)ds_time;		
		BasicFunction.memcpy(cmd, 14, ds_data, 0, ds_time*8);
		
		logger.debug("	Disperse Data = " + 
				BasicFunction.BytesToString(ds_data, ds_time*8));
		logger.debug("	Session Key Data length = " + 
				sk_data.length);
		logger.debug("	Mac Data = " + 
				BasicFunction.BytesToString(MAC_data, nMacDataLen));
		
		cmd[14+ds_time*8] = 0x00;
		BasicFunction.memcpy(cmd, 15+ds_time*8, sk_data, 0, 8);
		BasicFunction.memset(cmd, 23+ds_time*8,(byte)0,8);
		
		cmd[31+ds_time*8] = (byte)((nMacDataLen&0xFF00)>>8);
		cmd[32+ds_time*8] = (byte)(nMacDataLen&0x00FF);				
		BasicFunction.memcpy(cmd, 33+ds_time*8, MAC_data, 0, nMacDataLen);
			
		byte[] resp = sendCommand(cmd, nCmdLen);
		return  BasicFunction.subArray(resp, 9, nMACLen);
	}
	public byte[] getDMAC(int nWorkArea,int nKeyIndex,int ds_time,
			byte[] ds_data,byte[] TAC_data,int nTACDataLen,int nTACLen)throws IOException{
		byte[] cmd;
		int nCmdLen;
		
		// There is no flag or random field here, just eight zero bytes after ds_data, so the
		// length sits at 22 + 8 * ds_time.
		nCmdLen = 24 + nTACDataLen + 8*ds_time;
		cmd = new byte[nCmdLen];
		
		cmd[0] = (byte) 0xB0;
		cmd[1] = (byte) 0x83;
		BasicFunction.memset(cmd, 2, (byte)0, 8);
		cmd[10] = 0x00;
		int nRealKeyIndex = nWorkArea * 64 + nKeyIndex;
		cmd[11] = (byte)((nRealKeyIndex&0xFF00)>>8);
		cmd[12] = (byte)(nRealKeyIndex&0x00FF);
		cmd[13] = (byte)ds_time;
		BasicFunction.memcpy(cmd, 14, ds_data, 0, ds_time*8);
		
		BasicFunction.memset(cmd, 14+ds_time*8,(byte)0,8);

		cmd[22+ds_time*8] = (byte)((nTACDataLen&0xFF00)>>8);
		cmd[23+ds_time*8] = (byte)(nTACDataLen&0x00FF);				
		BasicFunction.memcpy(cmd, 24+ds_time*8, TAC_data, 0, nTACDataLen);
				
		
        byte[] resp = sendCommand(cmd, nCmdLen);
	    
        return BasicFunction.subArray(resp, 9, nTACLen);
	}
	
	
	public byte[] getTriDES(int nWorkArea,int nKeyIndex,int ds_time,
			byte[] ds_data,byte[] plain_data,int nPlainDataLen) throws IOException{
		byte[] cmd;
		int nCmdLen;
		
		// The key index starts at offset 10 with no zero byte before it. With ds_time 0, memcpy
		// copies nothing, so ds_data may be null, as getKey and distributeKey rely on.
		nCmdLen = 15 + nPlainDataLen + 8*ds_time;
		cmd = new byte[nCmdLen];
		
		cmd[0] = (byte) 0xB0;
		cmd[1] = (byte) 0x91;
		BasicFunction.memset(cmd, 2, (byte)0, 8);		
		int nRealKeyIndex = nWorkArea * 64 + nKeyIndex;
		cmd[10] = (byte)((nRealKeyIndex&0xFF00)>>8);
		cmd[11] = (byte)(nRealKeyIndex&0x00FF);
		cmd[12] = (byte)ds_time;
		BasicFunction.memcpy(cmd, 13, ds_data, 0, ds_time*8);		
		cmd[13+ds_time*8] = (byte)((nPlainDataLen&0xFF00)>>8);
		cmd[14+ds_time*8] = (byte)(nPlainDataLen&0x00FF);	
		BasicFunction.memcpy(cmd, 15+ds_time*8, plain_data, 0, nPlainDataLen);

        byte[] resp = sendCommand(cmd, nCmdLen);

        return BasicFunction.subArray(resp, 9, resp.length-9);
		
	}

	public byte[] getKey(int workArea, int transKeyIndex, 
			int nKeyIndex) throws IOException{
		byte[] cmd;
		int nCmdLen;
		nCmdLen = 14;
		cmd = new byte[nCmdLen];
		
		cmd[0] = (byte) 0xB0;
		cmd[1] = (byte) 0x8B;
		BasicFunction.memset(cmd, 2, (byte)0, 8);
		int nRealTransKeyIndex = workArea * 64 + transKeyIndex;
		int nRealKeyIndex = workArea * 64 + nKeyIndex;
		cmd[10] = (byte)((nRealTransKeyIndex&0xFF00)>>8);
		cmd[11] = (byte)(nRealTransKeyIndex&0x00FF);
		cmd[12] = (byte)((nRealKeyIndex&0xFF00)>>8);
		cmd[13] = (byte)(nRealKeyIndex&0x00FF);
		
		byte[] resp = sendCommand(cmd, nCmdLen);

        byte[] encryptedKey = BasicFunction.subArray(resp, 9, resp.length-9);
        
        // A second round trip runs the returned bytes through getTriDES under the transport key
        // with ds_time 0, and that result is what the caller gets.
        return getTriDES(workArea, transKeyIndex, 0, null, 
        		encryptedKey, encryptedKey.length);
	}
	
	public byte[] distributeKey(int workArea, int transKeyIndex,
			int nKeyIndex, byte[] divData) throws IOException{
		byte[] cmd;
		int nCmdLen;
		nCmdLen = 22;
		cmd = new byte[nCmdLen];
		
		cmd[0] = (byte) 0xB0;
		cmd[1] = (byte) 0x61;
		BasicFunction.memset(cmd, 2, (byte)0, 8);
		int nRealTransKeyIndex = workArea * 64 + transKeyIndex;
		int nRealKeyIndex = workArea * 64 + nKeyIndex;
		cmd[10] = (byte)((nRealTransKeyIndex&0xFF00)>>8);
		cmd[11] = (byte)(nRealTransKeyIndex&0x00FF);
		cmd[12] = (byte)((nRealKeyIndex&0xFF00)>>8);
		cmd[13] = (byte)(nRealKeyIndex&0x00FF);
		
		BasicFunction.memcpy(cmd, 14, divData, 0, 8);
		
		byte[] resp = sendCommand(cmd, nCmdLen);

        byte[] encryptedKey = BasicFunction.subArray(resp, 9, resp.length-9);
        
        return getTriDES(workArea, transKeyIndex, 0, null, 
        		encryptedKey, encryptedKey.length);
	}
		
	public byte[] importZMK(int workArea,int zmkIndex,byte[] zmk) throws IOException{
		int keyIndex = workArea * 64 + zmkIndex;
		
		byte[] cmd;
		int nCmdLen;
		nCmdLen = 21;
		cmd = new byte[nCmdLen];
				
		cmd[0] = 0x05;
		cmd[1] = 0x25;
		cmd[2] = 0x00;
		cmd[3] = (byte)((keyIndex & 0xFF00) >> 8);
		cmd[4] = (byte)(keyIndex & 0x00FF);
		// This uses another layout: 05 25, a zero byte, the two-byte index, then exactly 16 key
		// bytes; a shorter zmk throws.
		System.arraycopy(zmk,0,cmd,5,16);
		
		return sendCommand(cmd, nCmdLen);
	}
	
	public byte[] exportZMK(int workArea,int zmkIndex) throws IOException{
		int keyIndex = workArea * 64 + zmkIndex;
		
		byte[] cmd;
		int nCmdLen;
		nCmdLen = 5;
		cmd = new byte[nCmdLen];
				
		cmd[0] = 0x05;
		cmd[1] = 0x24;
		cmd[2] = 0x00;
		cmd[3] = (byte)((keyIndex & 0xFF00) >> 8);
		cmd[4] = (byte)(keyIndex & 0x00FF);
		
		byte[] resp = sendCommand(cmd, nCmdLen);
		
		// Drops only the status byte, not the nine bytes skipped by the other commands.
		return  BasicFunction.subArray(resp, 1, resp.length-1);
		
	}
}
