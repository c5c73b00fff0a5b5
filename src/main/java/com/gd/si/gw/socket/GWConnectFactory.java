/*
 * Builds and pools gateway socket connections for one remote definition and keeps idle ones alive
 * with heartbeats. The constructor creates the pool and a guard thread only when the pool size is
 * positive, then looks up the protocol named by the remote's "protocol" property and gives it to
 * the creator for new connections. makeObject and destroyObject keep connectSet matched to the
 * pool's live connections. The guard thread heartbeats those, and a failed heartbeat leaves a
 * connection unhealthy so borrow and return validation removes it from the pool.
 */
package com.gd.si.gw.socket;

import com.gd.magic.rmi.RemoteDef;
import com.gd.magic.rmi.RmiConnectFactory;
import com.gd.si.gw.gw8583.GW8583Config;
import com.gd.si.gw.gw8583.GWProtocolDef;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class GWConnectFactory extends RmiConnectFactory {

    private static Logger logger = Logger.getLogger(GWConnectFactory.class);

    /**
     * Started once from createConnectGuarder; its loop has no exit condition.
     */
    Thread              connectGuarder;

    GWProtocolDef       protocolDef;

    /**
     * Connections the pool has made and not destroyed; heartbeated by the guard thread and counted
     * by getInfo.
     */
    Set<GatewayConnect> connectSet = new CopyOnWriteArraySet<GatewayConnect>();

    public GWConnectFactory(RemoteDef remoteDef, GWConnectCreator creator) {
        super(remoteDef, creator);
        if (remoteDef.getPoolSize() > 0) {
            pool = createPool(remoteDef);
            createConnectGuarder(remoteDef);
        }

        String protocolFile = (String) getRemoteProperties().get("protocol");
        // GatewayConnect derives its heartbeat bytes from this protocol, so a null result makes
        // each connection creation throw NullPointerException.
        protocolDef = GW8583Config.getInstance().getProtocol(protocolFile);
        creator.setProtocol(protocolDef);
    }

    GWConnectFactory(RemoteDef remoteDef) {
        this(remoteDef, new GWConnectCreator());
    }

    public Properties getRemoteProperties() {
        return remoteDef.getProperties();
    }

    public String getInfo() {
        String strInfo = String
            .format(" name:%s,pooSize:%d,timeout:%d,conn:%d ", remoteDef.getName(), remoteDef
                .getPoolSize(), remoteDef.getTimeout(), connectSet.size());
        logger.debug(strInfo);
        return strInfo;
    }

    protected GenericObjectPool createPool(RemoteDef remoteDef) {
        GenericObjectPool pool = super.createPool(remoteDef);
        // With both tests on, validateObject runs on every borrow and return, so an unhealthy
        // connection is destroyed instead of being handed out or kept idle.
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        return pool;
    }

    protected void createConnectGuarder(RemoteDef remoteDef) {
        // Idle threshold in milliseconds, 30000 by default; a non-numeric value throws
        // NumberFormatException and the constructor fails.
        long timeBetweenHeartBeat = Long.parseLong(remoteDef.getProperties().getProperty(
            "timeBetweenHeartBeat", "30000"));
        logger.debug("timeBetweenHeartBeat = " + timeBetweenHeartBeat);
        final String name = remoteDef.getName();
        connectGuarder = new Thread(remoteDef.getName() + ":checker") {
            @Override
            public void run() {
                Set<GatewayConnect> tempSet = new HashSet<GatewayConnect>();
                while (true) {
                    try {
                        tempSet.clear();
                        // Iterating a copy lets failed connections be removed from connectSet
                        // inside the loop.
                        tempSet.addAll(connectSet);
                        for (GatewayConnect connect : tempSet) {
                            // Example: with the 30000 default and 10-second sleeps, a connection
                            // last used at time t gets a heartbeat on the first pass after
                            // t+30000, so after 30 to 40 seconds idle.
                            if ((System.currentTimeMillis() - connect.getLastAccessed()) > timeBetweenHeartBeat) {
                                try {
                                    connect.heartBeat();
                                } catch (Exception e) {
                                    logger.error("send heart beat error for " + name
                                                 + ", remove from connectSet", e);
                                    // Only the tracking set loses it here; heartBeat already
                                    // marked it unhealthy, so the pool discards it at its next
                                    // validation.
                                    connectSet.remove(connect);
                                }
                            }
                        }

                        try {
                            sleep(10 * 1000);
                        } catch (Exception e) {
                        }
                    } catch (Throwable e) {
                        // keep the guarder thread alive on any error
                        logger.error("errors while heart beating ", e);
                    }
                }
            }

        };
        connectGuarder.start();
    }

    @Override
    public void destroyObject(Object obj) throws Exception {
        // Removed first so later guard passes skip a connection being closed.
        connectSet.remove(obj);
        super.destroyObject(obj);
    }

    @Override
    public Object makeObject() throws Exception {
        Object o = super.makeObject();
        // The cast relies on the creator producing GatewayConnect instances, as GWConnectCreator
        // does.
        connectSet.add((GatewayConnect) o);
        return o;
    }

    public boolean validateObject(Object obj) {
        GatewayConnect conn = (GatewayConnect) obj;
        if (!conn.isHealthy()) {
            logger.debug("validating ,found error ");
        }
        // Health is only ever cleared in GatewayConnect, so a connection that fails once fails
        // validation from then on.
        return conn.isHealthy();
    }
}
