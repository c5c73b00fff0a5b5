/*
 * Checks two parts of the mobile layer: MobileConf builds a MobileProtocol for the "balance"
 * action from configuration, and MJSONFormatter.objectToStr turns a map of mixed values into one
 * JSON string.
 */
package com.gd.si.mobile;

import static org.junit.Assert.assertEquals;

import com.gd.magic.RootEntity;
import com.gd.si.HostSupport;
import com.gd.si.iso8583.PosKey;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MobileConfTest extends HostSupport {

	@Test
	public void protocolIsReadFromTheMobileConfig() {
		MobileProtocol protocol = MobileConf.getProtocol("balance");
		// The expected text carries the action name, a target name and the returnToken flag, which
		// the next two asserts also check on their own.
		assertEquals("MobileProtocol :balance,gatewayDemoService_balance,true", protocol.toString());
		assertEquals(Arrays.asList("account"), protocol.paramsNames);
		assertEquals(true, protocol.returnToken);
	}

	/** An entity with a collection and an entity among its properties. */
	public static class Order extends RootEntity {

		public List<String> getItems() {
			return Arrays.asList("x");
		}

		public PosKey getKey() {
			PosKey key = new PosKey();
			key.setId(8L);
			return key;
		}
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
		map.put("u", new Object[] { 1, new Object(), 2 });
		map.put("skipped", new Object());
		map.put("e", token);
		Order order = new Order();
		order.setId(3L);
		map.put("o", order);
		// The expected string fixes the formatter's rules. Quote, backslash and newline are
		// escaped. A Date becomes its millisecond count (7). A null inside a List is dropped, but
		// a plain Object inside an array becomes null. A plain Object map value is left out. Bean
		// properties come out in name order. An entity-valued property such as key collapses to
		// its id (8), and the items collection is not written.
		assertEquals("{\"s\":\"a\\\"b'\\\\\\n\",\"n\":5,\"d\":7,\"l\":[1,\"x\"],\"a\":[1,2],\"u\":[1,null,2],"
				+ "\"e\":{\"id\":\"t1\",\"status\":200,\"type\":0,\"userId\":9,\"version\":-1},\"o\":{\"id\":3,\"key\":8}}", MJSONFormatter.objectToStr(map));
	}
}
