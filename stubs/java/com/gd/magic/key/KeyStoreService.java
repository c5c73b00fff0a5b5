// Stand-in for the host framework's (com.gd.magic.key) class, written from the project's callers.
package com.gd.magic.key;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.util.StringUtil;

/** Keys from the settings key.<name>=<hex> and key types from keytype.<name>=jmjIndex,type,version,id,index. */
public class KeyStoreService {

	public byte[] getKey(String name) {
		return StringUtil.hexStrToBytes(setting("key." + name));
	}

	public KeyType getKeyType(String name) {
		String[] parts = setting("keytype." + name).split(",");
		return new KeyType(Integer.parseInt(parts[0].trim()), Byte.parseByte(parts[1].trim()),
				Byte.parseByte(parts[2].trim()), Byte.parseByte(parts[3].trim()), Byte.parseByte(parts[4].trim()));
	}

	private static String setting(String name) {
		String value = MagicFactory.getProperty(name);
		if (value == null) {
			throw new MagicException("no setting " + name);
		}
		return value;
	}
}
