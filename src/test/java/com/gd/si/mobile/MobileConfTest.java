package com.gd.si.mobile;

import static org.junit.Assert.assertEquals;

import com.gd.si.HostSupport;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MobileConfTest extends HostSupport {

	@Test
	public void protocolIsReadFromTheMobileConfig() {
		MobileProtocol protocol = MobileConf.getProtocol("balance");
		assertEquals("MobileProtocol :balance,gatewayDemoService_balance,true", protocol.toString());
		assertEquals(Arrays.asList("account"), protocol.paramsNames);
		assertEquals(true, protocol.returnToken);
	}

	@Test
	public void objectsBecomeJson() {
		MobileUserToken token = new MobileUserToken();
		token.setId("t1");
		token.setUserId(9L);
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("s", "a\"b'\\\n");
		map.put("n", 5);
		map.put("d", new Date(7));
		map.put("l", Arrays.asList(1, null, "x"));
		map.put("a", new int[] { 1, 2 });
		map.put("skipped", new Object());
		map.put("e", token);
		assertEquals("{\"s\":\"a\\\"b\\'\\\\\\n\",\"n\":5,\"d\":7,\"l\":[1,\"x\"],\"a\":[1,2],"
				+ "\"e\":{\"id\":\"t1\",\"status\":200,\"type\":0,\"userId\":9,\"version\":-1}}", MJSONFormatter.objectToStr(map));
	}
}
