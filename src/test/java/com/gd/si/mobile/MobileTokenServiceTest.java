/*
 * Runs MobileTokenService against the entity store and checks the codes checkToken returns: 200
 * for a live token, 700 for text that cannot be read as a token, and 701 for one that no longer
 * matches the stored UserToken. The tests move a UserToken's lastUpdate by hand so that refresh
 * and syncTokenUpdateTime act as if time had passed.
 */
package com.gd.si.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;
import com.gd.si.HostSupport;

import java.util.Date;

import org.junit.Test;

/** Mobile tokens through MobileTokenService, kept as UserToken entities and in the userToken cache. */
public class MobileTokenServiceTest extends HostSupport {

	MobileTokenService service = MagicFactory.getService(MobileTokenService.class);

	EjbService store = MagicFactory.getService(EjbService.class);

	@Test
	public void createdTokenIsCheckedRefreshedAndRemoved() {
		String token = service.createNewToken(501);
		// Clearing the user id first shows that checkToken itself sets it to the token's owner,
		// 501.
		service.setUserId(0);
		assertEquals(200, service.checkToken(token));
		assertEquals(501, service.getUserId());
		assertEquals(token, service.refresh(token));

		// Setting lastUpdate 300000 ms (five minutes) back makes refresh issue a different token.
		// The previous assert showed that a fresh token is returned unchanged.
		store.load(UserToken.class, 501L).setLastUpdate(new Date(System.currentTimeMillis() - 300000));
		String refreshed = service.refresh(token);
		assertNotEquals(token, refreshed);
		assertEquals(200, service.checkToken(refreshed));

		service.removeUserToken(501);
		assertNull(store.load(UserToken.class, 501L));
		// Once the stored row is removed, a token that still parses fails with 701 instead of 200.
		assertEquals(701, service.checkToken(refreshed));
	}

	@Test
	public void badTokensAreRefused() {
		assertEquals(700, service.checkToken(""));
		assertEquals(700, service.checkToken("not-a-token"));
		assertEquals(700, service.checkToken("zz.yy"));
		String first = service.createNewToken(502);
		String second = service.createNewToken(502);
		assertEquals(200, service.checkToken(second));
		// Moving the stored lastUpdate 11 seconds ahead makes the older token of user 502 fail
		// with 701, while the newer one passed.
		store.load(UserToken.class, 502L).setLastUpdate(new Date(System.currentTimeMillis() + 11000));
		assertEquals(701, service.checkToken(first));
	}

	@Test
	public void syncWritesAccessTimesBackAndDeletesIdleTokens() {
		service.createNewToken(503);
		UserToken active = store.load(UserToken.class, 503L);
		active.setLastUpdate(new Date(0));
		UserToken idle = new UserToken();
		idle.setId(504L);
		// This entity's lastUpdate is two hours back, so the sync deletes it. The token created
		// above survives, and its lastUpdate is rewritten away from the epoch value set here.
		idle.setLastUpdate(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L));
		store.persistOrMerge(idle);

		service.syncTokenUpdateTime();
		assertNull(store.load(UserToken.class, 504L));
		assertNotNull(store.load(UserToken.class, 503L));
		assertNotEquals(0, active.getLastUpdate().getTime());
	}
}
