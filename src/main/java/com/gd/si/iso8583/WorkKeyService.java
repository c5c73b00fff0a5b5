/*
 * Service contract for per-POS key work: computing and verifying MACs over message bytes,
 * generating and saving MAC and PIN keys, and decrypting PIN blocks. ISO8583Util passes
 * posIdPrefix plus the POS field as the id.
 */
package com.gd.si.iso8583;

import com.gd.magic.Service;

public interface WorkKeyService extends Service{
	public final static String KEY_POS="POS";
	public final static String defImpl=PosWorkKeyService.class.getName();
	boolean verifyMac(String posId, byte[] source, String mac, int macType);
	byte[] calcMac(String posId, byte[] source, int macType);

	 String genMacAndPinKey(String keyType);
	 void saveMacAndPinKey(String posId, String keys);
	 String decryptPin(String posId,String pinBlock);

}
