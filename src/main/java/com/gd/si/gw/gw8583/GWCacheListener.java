/*
 * Ehcache listener for a cache whose values are ClientConnect objects. When an entry expires or is
 * evicted, it closes that connection's session; all other events are ignored.
 */
package com.gd.si.gw.gw8583;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;

/**
 * 连接缓存监听：连接过期或被逐出缓存时关闭它的会话。
 */
public class GWCacheListener implements CacheEventListener {

	static Logger logger = Logger.getLogger(GWCacheListener.class);

	public void notifyElementExpired(Ehcache cache, Element element) {
		closeSession(element);
	}

	public void notifyElementEvicted(Ehcache cache, Element element) {
		closeSession(element);
	}

	private void closeSession(Element element) {
		// Assumes every cached value is a ClientConnect; any other value would fail on this cast.
		ClientConnect cc = (ClientConnect) element.getObjectValue();
		logger.debug("连接" + cc.getId() + "空闲过期,关闭连接");
		cc.getSession().close();
	}

	/**
	 * An entry removed explicitly ends up here, so its session stays open.
	 */
	public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
	}

	public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
	}

	public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
	}

	public void notifyRemoveAll(Ehcache cache) {
	}

	public void dispose() {
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
