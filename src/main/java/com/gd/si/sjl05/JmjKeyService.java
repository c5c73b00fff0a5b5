/*
 * Performs key operations (MACs, triple-DES encryption, key ciphertext generation, ZMK import and
 * export) by forwarding each call to a remote device connection supplied by an RmiConnectFactory
 * built from the "jmj" remote definition. Each operation borrows one JmjConnect and looks up the
 * named key's KeyType through KeyStoreService to get its device slot. It passes the configured
 * workArea and returns the connection in a finally block. Device IOExceptions are wrapped in
 * JmjException. The two key-ciphertext methods chain three device calls on one connection: fetch
 * or diversify a key, encrypt a 24-byte block, then MAC a 29-byte block built from that
 * ciphertext.
 */
package com.gd.si.sjl05;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.key.KeyService;
import com.gd.magic.key.KeyStoreService;
import com.gd.magic.key.KeyType;
import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RmiConnectFactory;
import com.gd.magic.util.ByteArrayUtil;
import com.gd.magic.util.StringUtil;

import java.io.IOException;
import java.util.Properties;

public class JmjKeyService implements KeyService {
    /**
     * Created and bootstrapped once in the constructor; every operation borrows and returns its
     * connection through it.
     */
    RmiConnectFactory remoteManager = null;

    /**
     * Maps key names to KeyType; getJmjIndex on the result is the key slot handed to the device.
     */
    private KeyStoreService keyStoreService = MagicFactory.getService(KeyStoreService.class);

    /**
     * Read from the "workArea" property, default 0; passed as the first argument of every device
     * call that takes it.
     */
    int workArea = 0;

    /**
     * Decoded from the optional hex "transKey" property; stays null when the property is absent.
     */
    byte[] transKey = null;

    /**
     * From the "transKeyIndex" property, default 0; used as the transport key index when the
     * key-ciphertext methods fetch or diversify the key being wrapped.
     */
    int transKeyIndex;

    /**
     * Throws MagicException when no "jmj" remote definition exists, and NumberFormatException when
     * workArea or transKeyIndex is not an integer. Bootstrap runs last, after all settings are
     * parsed.
     */
    public JmjKeyService() {
        RemoteDef remoteDef = MagicFactory.getRemoteDefs().get("jmj");
        if (remoteDef == null)
            throw new MagicException("没有定义在定义remote配置[jmj]");
        Properties properties = remoteDef.getProperties();
        workArea = Integer.parseInt(properties.getProperty("workArea", "0"));
        String transKeyHex = properties.getProperty("transKey");
        if (transKeyHex != null)
            transKey = StringUtil.hexStrToBytes(transKeyHex);
        transKeyIndex = Integer.parseInt(properties.getProperty("transKeyIndex", "0"));
        remoteManager = new RmiConnectFactory(remoteDef, new JmjConnectCreator());
        remoteManager.bootstrap();
    }

    /**
     * Any failure to obtain a connection, checked or unchecked, surfaces to callers as
     * JmjException.
     */
    private JmjConnect getJmjConnect() {
        try {
            return (JmjConnect) remoteManager.getConnect();
        } catch (Exception e) {
            throw new JmjException(e);
        }
    }

    /**
     * Accepts null so the finally blocks can call it even when getJmjConnect threw; exceptions
     * from closing are discarded, so they cannot replace the operation's result or exception.
     */
    private void releaseJmjConnect(JmjConnect jmjConn) {
        if (jmjConn != null) {
            try {
                remoteManager.closeConnect(jmjConn);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public byte[] desEncrypt(String keyName, byte[] data) {
        throw new MagicException("not support");
    }

    /**
     * Passes the command bytes, their length and the expected reply length straight to the device,
     * with no key lookup or workArea.
     */
    public byte[] getM1DesEncrypt(byte[] cmdData,int cmdLen,int retLen) {
          JmjConnect jmjConn=null;
        try {
            jmjConn = getJmjConnect();
            return  jmjConn.getM1DesEncrypt(cmdData,cmdLen,retLen);
        } catch (IOException e) {
            throw new JmjException(e);
        }finally {
            releaseJmjConnect(jmjConn);
        }

    }

    @Override
    public byte[] desDecrypt(String keyName, byte[] data) {
        throw new MagicException("not support");
    }

    /**
     * Requests a 4-byte MAC. divData and random each go through ByteArrayUtil.forceLength with
     * length 8, and data must be non-null because data.length is read.
     */
    public byte[] getCMAC(String keyName, byte[] divData, byte[] data, byte[] random) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType keyType = keyStoreService.getKeyType(keyName);
            // The diversification count is 0 when no divData is given and 1 otherwise; the null
            // check must run before forceLength replaces divData.
            int distCount = (divData == null) ? 0 : 1;
            divData = ByteArrayUtil.forceLength(divData, 8, true);
            random = ByteArrayUtil.forceLength(random, 8);
            return jmjConn.getCMAC(workArea, keyType.getJmjIndex(), distCount, divData, random, data, data.length, 4);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /**
     * Unlike getCMAC, the diversification count is fixed at 1 whatever divData holds; the MAC
     * length is 4.
     */
    public byte[] getDMAC(String keyName, byte[] divData, byte[] data) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType keyType = keyStoreService.getKeyType(keyName);
            divData = ByteArrayUtil.forceLength(divData, 8, true);
            return jmjConn.getDMAC(workArea, keyType.getJmjIndex(), 1, divData, data, data.length, 4);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /*
     * 生成密钥密文
     */
    public byte[] getSDEncryptedKey(String ctrlKeyName, String storeKeyName, byte[] divData, byte methodType,
                                    byte maxTry, byte[] random, byte keyLength) {
        // The key being wrapped is storeKeyName's key. The control key both encrypts it and MACs
        // the ciphertext.
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType ctrlKeyType = keyStoreService.getKeyType(ctrlKeyName);
            KeyType storeKeyType = keyStoreService.getKeyType(storeKeyName);
            byte[] storeKey = null;

            // With divData the store key is diversified under transKeyIndex; without it the key is
            // read directly. Either reply must hold at least 16 bytes for the copy below.
            if (divData != null) {
                divData = ByteArrayUtil.forceLength(divData, 8, true);
                storeKey = jmjConn.distributeKey(workArea, transKeyIndex, storeKeyType.getJmjIndex(), divData);
            } else {
                storeKey = jmjConn.getKey(workArea, transKeyIndex, storeKeyType.getJmjIndex());
            }
            // Final layout of the 24-byte plain block: bytes 0 to 2 are type, version and
            // methodType; 3 to 18 are the 16 key bytes; 19 is the id, 20 the index, 21 maxTry, and
            // 22 to 23 are zero.
            byte[] sourceKeyText = new byte[24];
            sourceKeyText[0] = storeKeyType.getType();
            sourceKeyText[1] = storeKeyType.getKeyVersion();
            sourceKeyText[2] = methodType;
            sourceKeyText[3] = 0;
            System.arraycopy(storeKey, 0, sourceKeyText, 3, 16);
            sourceKeyText[19] = storeKeyType.getId();
            sourceKeyText[20] = storeKeyType.getIndex();
            sourceKeyText[21] = maxTry;
            sourceKeyText[22] = 0;
            sourceKeyText[23] = 0;

            // Encrypted under the control key with diversification count 0 and no divData. The
            // copies below read 24 bytes, so the reply must hold at least that many.
            byte[] cipherText = jmjConn.getTriDES(workArea, ctrlKeyType.getJmjIndex(), 0, null, sourceKeyText,
                    sourceKeyText.length);

            // The MAC input is 5 header bytes followed by the 24-byte ciphertext, 29 bytes in all.
            sourceKeyText = new byte[29];
            sourceKeyText[0] = (byte) 0x84;// app_id
            sourceKeyText[1] = (byte) 0xd4;
            sourceKeyText[2] = 0;// des算法
            sourceKeyText[3] = 0;// keyindex
            sourceKeyText[4] = (byte) 0x1c;// keylen
            System.arraycopy(cipherText, 0, sourceKeyText, 5, 24);

            // Returns 28 bytes: ciphertext at 0 to 23 and the 4-byte CMAC, made with the control
            // key and the caller's random as given, at 24 to 27.
            byte[] result = new byte[28];
            System.arraycopy(cipherText, 0, result, 0, 24);
            System.arraycopy(jmjConn.getCMAC(workArea, ctrlKeyType.getJmjIndex(), 0, null, random, sourceKeyText,
                    sourceKeyText.length, 4), 0, result, 24, 4);
            return result;
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /**
     * 生成终端密钥密文
     */
    public byte[] getZTEncyrptedKey(String keyName, byte[] divData, byte level, byte cardType, String cryptKeyName,
                                    byte keyNumber, byte[] random, byte[] cardNo) {
        // Uses the same fetch, encrypt and MAC sequence as getSDEncryptedKey. Here cryptKeyName's
        // key both encrypts and MACs, random is forced to 8 bytes, and the plain block is laid out
        // differently.
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType keyType = keyStoreService.getKeyType(keyName);
            KeyType cryptKeyType = keyStoreService.getKeyType(cryptKeyName);
            byte[] sourceKey = null;
            if (divData != null) {
                divData = ByteArrayUtil.forceLength(divData, 8, true);
                sourceKey = jmjConn.distributeKey(workArea, transKeyIndex, keyType.getJmjIndex(), divData);
            } else {
                sourceKey = jmjConn.getKey(workArea, transKeyIndex, keyType.getJmjIndex());
            }
            random = ByteArrayUtil.forceLength(random, 8);
            // Layout: byte 0 is a fixed tag, 1 the type, 2 the version, 3 zero, 4 to 19 the 16 key
            // bytes, 20 the index, 21 and 22 zero, and 23 a fixed trailing byte.
            byte[] sourceKeyText = new byte[24];
            sourceKeyText[0] = 0x16;// 加密密钥完整性校验密钥
            sourceKeyText[1] = keyType.getType();
            sourceKeyText[2] = keyType.getKeyVersion();
            sourceKeyText[3] = 0;
            System.arraycopy(sourceKey, 0, sourceKeyText, 4, 16);
            sourceKeyText[20] = keyType.getIndex();
            sourceKeyText[21] = 0;
            sourceKeyText[22] = 0;
            sourceKeyText[23] = (byte) 0x80;
            byte[] cipherText = jmjConn.getTriDES(workArea, cryptKeyType.getJmjIndex(), 0, null, sourceKeyText,
                    sourceKeyText.length);

            sourceKeyText = new byte[29];
            sourceKeyText[0] = (byte) 0x84;// app_id
            sourceKeyText[1] = (byte) 0xd4;
            sourceKeyText[2] = 0;// des算法
            sourceKeyText[3] = 0;// keyindex
            sourceKeyText[4] = (byte) 0x1c;// keylen
            System.arraycopy(cipherText, 0, sourceKeyText, 5, 24);

            // Same 28-byte shape as getSDEncryptedKey: 24 ciphertext bytes followed by the 4-byte
            // MAC.
            byte[] result = new byte[28];
            System.arraycopy(cipherText, 0, result, 0, 24);
            System.arraycopy(jmjConn.getCMAC(workArea, cryptKeyType.getJmjIndex(), 0, null, random, sourceKeyText,
                    sourceKeyText.length, 4), 0, result, 24, 4);
            return result;
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /**
     * Diversification count is fixed at 1. divData and sessionData each go through forceLength
     * with length 8; the MAC is 4 bytes.
     */
    public byte[] getSMAC(String keyName, byte[] divData, byte[] data, byte[] sessionData) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType keyType = keyStoreService.getKeyType(keyName);
            divData = ByteArrayUtil.forceLength(divData, 8, true);
            sessionData = ByteArrayUtil.forceLength(sessionData, 8);
            return jmjConn.getSMAC(workArea, keyType.getJmjIndex(), 1, divData, sessionData, data, data.length, 4);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    public byte[] getSMAC4EMV(String keyName, byte[] divData, byte[] data, byte[] sessionData) {
        return new byte[0];
    }

    /**
     * Encrypts the whole of data under the named key with diversification count 0 and no divData.
     */
    public byte[] getTriDES(String keyName, byte[] data) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType keyType = keyStoreService.getKeyType(keyName);
            return jmjConn.getTriDES(workArea, keyType.getJmjIndex(), 0, null, data, data.length);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /**
     * Same as getTriDES, but with diversification count 1 and divData forced to 8 bytes.
     */
    public byte[] getTriDESWithDiv(String keyName, byte[] divData, byte[] data) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            KeyType keyType = keyStoreService.getKeyType(keyName);
            divData = ByteArrayUtil.forceLength(divData, 8, true);
            return jmjConn.getTriDES(workArea, keyType.getJmjIndex(), 1, divData, data, data.length);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /**
     * Exports the ZMK stored at zmkIndex in the configured workArea and returns the device reply
     * unchanged.
     */
    public byte[] exportZMK(int zmkIndex) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            return jmjConn.exportZMK(workArea, zmkIndex);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }

    /**
     * Imports encKey into slot zmkIndex of the configured workArea and returns the device reply
     * unchanged.
     */
    public byte[] importZMK(int zmkIndex, byte[] encKey) {
        JmjConnect jmjConn = null;
        try {
            jmjConn = getJmjConnect();
            return jmjConn.importZMK(workArea, zmkIndex, encKey);
        } catch (IOException e) {
            throw new JmjException(e);
        } finally {
            releaseJmjConnect(jmjConn);
        }
    }
}
