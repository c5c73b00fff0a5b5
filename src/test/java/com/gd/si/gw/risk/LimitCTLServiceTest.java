/*
 * Checks that LimitCTLService.updateLimitInfo keeps running totals for a RiskRecord in its private
 * Ehcache limitCTLCache, keyed by record id. cached reads that cache through reflection. Totals
 * start from the persisted record's counts, and each call adds one to the count and the given
 * amount to the sum. The concurrent test shows no increment is lost across threads.
 */
package com.gd.si.gw.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gd.acq.risk.RiskRecord;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.si.HostSupport;

import java.lang.reflect.Field;
import java.util.concurrent.CyclicBarrier;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.junit.Test;

public class LimitCTLServiceTest extends HostSupport {

	@Test
	public void countersStartFromTheRecordAndAddEachCall() throws Exception {
		RiskRecord record = new RiskRecord();
		record.setUsedCount(2);
		record.setUsedSumAmt(500);
		MagicFactory.getService(EjbService.class).persistOrMerge(record);

		LimitCTLService service = MagicFactory.getService(LimitCTLService.class);
		service.updateLimitInfo(record.getId(), 100);
		service.updateLimitInfo(record.getId(), 50);

		RiskInfo info = (RiskInfo) cached(service, record.getId()).getObjectValue();
		// Starting from 2 and 500, two calls give 2 + 2 = 4 and 500 + 100 + 50 = 650. The record
		// object keeps 2, so counting happens only in the cache.
		assertEquals(4, info.usedCount);
		assertEquals(650, info.usedSumAmt);
		assertEquals(2, record.getUsedCount());

		service.updateLimitInfo(-1L, 100);
		// An id with no record leaves nothing cached.
		assertNull(cached(service, -1L));
	}

	@Test
	public void concurrentUpdatesOfOneLimitAreAllCounted() throws Exception {
		final RiskRecord record = new RiskRecord();
		MagicFactory.getService(EjbService.class).persistOrMerge(record);
		final LimitCTLService service = MagicFactory.getService(LimitCTLService.class);
		// The barrier releases all four threads together. 4 × 50000 = 200000 increments, so any
		// lost update shows as a smaller count. The record is persisted with its default counts.
		final CyclicBarrier start = new CyclicBarrier(4);
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					try {
						start.await();
					} catch (Exception e) {
						return;
					}
					for (int j = 0; j < 50000; j++) {
						service.updateLimitInfo(record.getId(), 1);
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(200000, ((RiskInfo) cached(service, record.getId()).getObjectValue()).usedCount);
	}

	static Element cached(LimitCTLService service, Long id) throws Exception {
		// The cache field is private, so it is read with setAccessible.
		Field field = LimitCTLService.class.getDeclaredField("limitCTLCache");
		field.setAccessible(true);
		return ((Cache) field.get(service)).get(id);
	}
}
