// Stand-in for the host framework's (com.gd.magic.key) class, written from the project's callers.
package com.gd.magic.key;

/** Where the encryption machine holds a key, and the key's type, version, id and index. */
public class KeyType {

	private final int jmjIndex;

	private final byte type;

	private final byte keyVersion;

	private final byte id;

	private final byte index;

	KeyType(int jmjIndex, byte type, byte keyVersion, byte id, byte index) {
		this.jmjIndex = jmjIndex;
		this.type = type;
		this.keyVersion = keyVersion;
		this.id = id;
		this.index = index;
	}

	public int getJmjIndex() {
		return jmjIndex;
	}

	public byte getType() {
		return type;
	}

	public byte getKeyVersion() {
		return keyVersion;
	}

	public byte getId() {
		return id;
	}

	public byte getIndex() {
		return index;
	}
}
