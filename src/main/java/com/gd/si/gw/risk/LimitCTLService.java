/*
 * Keeps per-record usage counters for risk limits in an Ehcache cache named limitCacheName.
 * onCreate must run before updateLimitInfo, which needs the cache it sets up, and onShutdown shuts
 * the cache manager down. On a cache miss the record is loaded through the EJB proxy and its
 * usedSumAmt, usedCount and id are read by reflection into a cached RiskInfo. Each update then
 * adds one use and the amount to that RiskInfo.
 */
package com.gd.si.gw.risk;

import com.gd.magic.MagicFactory;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.util.ReflectUtil;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class LimitCTLService implements ServiceLifecyle {

    private Cache limitCTLCache = null;

    private static String limitCacheName = "limitCacheName";

    private CacheManager cacheManager = new CacheManager();

    private EjbService ejbProxy;

    public LimitCTLService() {
        ejbProxy = MagicFactory.getProxy(EjbService.class);
    }

    public void onCreate() {
        // Reuses a cache already registered under this name; otherwise addCache creates one from
        // the manager's default cache settings.
        limitCTLCache = cacheManager.getCache(limitCacheName);
        if (limitCTLCache == null) {
            cacheManager.addCache(limitCacheName);
            limitCTLCache = cacheManager.getCache(limitCacheName);
        }
    }

    public synchronized void updateLimitInfo(Long id, long amt) {
        RiskInfo riskInfo = null;
        Element element = limitCTLCache.get(id);
        if (element == null) {

            synchronized (this) {
                Object record = ejbProxy.load("com.gd.acq.risk.RiskRecord", id);

                if (null != record) {
                    // A null usedSumAmt or usedCount throws NullPointerException when unboxed to
                    // the primitive.
                    long usedSumAmt = (Long) ReflectUtil.getPropValue(record,
                            "usedSumAmt");
                    int usedCount = (Integer) ReflectUtil.getPropValue(record,
                            "usedCount");
                    Long recordId = (Long) ReflectUtil.getPropValue(record, "id");

                    riskInfo = new RiskInfo();
                    riskInfo.id = recordId;
                    riskInfo.usedCount = usedCount;
                    riskInfo.usedSumAmt = usedSumAmt;
                    // Keyed by the record's own id property, so later calls hit the cache only
                    // when that equals the id passed in.
                    limitCTLCache.put(new Element(recordId, riskInfo));

                }
            }

        } else {
            riskInfo = (RiskInfo) element.getObjectValue();
        }

        // No record for the id means nothing is cached or counted.
        if (riskInfo == null) {
            return;
        }
        // Example: usedCount 3 and usedSumAmt 500 with amt 200 become 4 and 700.
        riskInfo.usedCount++;
        riskInfo.usedSumAmt += amt;
    }

    public void onShutdown() {
        cacheManager.shutdown();
    }

}
