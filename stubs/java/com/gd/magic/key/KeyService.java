// Stand-in for the host framework's (com.gd.magic.key) interface, written from the project's callers.
package com.gd.magic.key;

import com.gd.magic.Service;

/** Encryption under a named key. */
public interface KeyService extends Service {

	byte[] desEncrypt(String keyName, byte[] data);

	byte[] desDecrypt(String keyName, byte[] data);
}
