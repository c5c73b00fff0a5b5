package com.gd.si.gw.risk;

import static org.junit.Assert.assertEquals;

import com.gd.acq.risk.RiskRecord;
import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.si.HostSupport;

import java.lang.reflect.Field;

import net.sf.ehcache.Cache;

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

		Field field = LimitCTLService.class.getDeclaredField("limitCTLCache");
		field.setAccessible(true);
		RiskInfo info = (RiskInfo) ((Cache) field.get(service)).get(record.getId()).getObjectValue();
		assertEquals(4, info.usedCount);
		assertEquals(650, info.usedSumAmt);
		assertEquals(2, record.getUsedCount());
	}
}
