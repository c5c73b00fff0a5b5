/*
 * Wraps one gateway socket and exchanges messages on it under the configured protocol. Heartbeats
 * and forwards are synchronized on the connection, so the guard thread and a caller never write to
 * the stream at once. Each successful exchange refreshes lastAccessed, which the factory's guard
 * thread compares against its idle threshold. Any failure clears healthy, which the pool's
 * validation then reads to discard the connection.
 */
package com.gd.si.gw.socket;

import com.gd.magic.rmi.RemoteServerDef;
import com.gd.magic.rmi.RmiConnect;
import com.gd.magic.util.StringUtil;
import com.gd.si.gw.TransferRequest;
import com.gd.si.gw.gw8583.GW8583Service;
import com.gd.si.gw.gw8583.GW8583Util;
import com.gd.si.gw.gw8583.GWProtocolDef;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class GatewayConnect extends RmiConnect {
    static Logger         logger = Logger.getLogger(GatewayConnect.class);

    private long          lastAccessed;

    private boolean       healthy = true;

    /**
     * Shared by all connections, so the debug line appears for every tenth heartbeat across the
     * process, not per connection.
     */
    private static long   hbCount = 0;

    private byte[]        heartbeatBytes;

    private GWProtocolDef protocolDef;

    public GatewayConnect(Socket socket, RemoteServerDef rsd, GWProtocolDef protocolDef) {
        super(socket, rsd);
        this.setProtocolDef(protocolDef);
        // Counts creation as an access, so a new connection is not heartbeated until it has been
        // idle for the full threshold.
        access();
    }

    public void setProtocolDef(GWProtocolDef protocolDef) {
        this.protocolDef = protocolDef;
        // The hex string from the protocol is sent as-is on each heartbeat, and the reply is read
        // into a buffer of the same length.
        heartbeatBytes = StringUtil.hexStrToBytes(protocolDef.getHeartBitStr());
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    private void access() {
        lastAccessed = System.currentTimeMillis();
    }

    public synchronized void heartBeat() throws Exception {
        try {
            if (hbCount % 10 == 0) {
                logger.debug("[>>>>]send heartbeat [" + rsd.getIp() + "][" + rsd.getPort()
                             + "]count = " + hbCount);
            }
            hbCount++;
            output.write(heartbeatBytes);
            output.flush();
            byte[] tmp = new byte[heartbeatBytes.length];
            // A single read may return fewer bytes than the heartbeat length; any non-negative
            // count is taken as a live reply.
            int size = input.read(tmp);
            // End of stream marks the connection unhealthy without throwing and leaves
            // lastAccessed unchanged.
            if (size == -1) {
                healthy = false;
            } else {
                logger.debug("recv heartbeat:" + StringUtil.bytesToHexStr(tmp));
                access();
            }
        } catch (Exception e) {
            healthy = false;
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized Map<Integer, String> forwardToBank(Object obj) throws Exception {
        Map<Integer, String> result = null;
        try {
            // Only a Map that is not a TransferRequest is forwarded; anything else returns null
            // but still counts as an access.
            if (!(obj instanceof TransferRequest) && obj instanceof Map<?, ?>) {
                Map<Integer, String> req = (Map<Integer, String>) obj;
                result = processPackage(req);
            }
            access();
        } catch (Exception e) {
            healthy = false;
            throw e;
        }
        return result;
    }

    private Map<Integer, String> processPackage(Map<Integer, String> requestData) throws IOException {
        Map<Integer, String> result = new HashMap<Integer, String>();
        // The entry under key -5 is passed as the key id to both the send and the receive step.
        String keyId = requestData.get(-5);
        GW8583Util.send8583(protocolDef, GW8583Service.getHandler(protocolDef,
            requestData), requestData, output, keyId);
        // The reply is read synchronously on the same socket right after sending, and its fields
        // are filled into the result map.
        GW8583Util.receive8583(protocolDef, input, result, keyId);
        return result;
    }

    public boolean isHealthy() {
        return healthy;
    }
}
