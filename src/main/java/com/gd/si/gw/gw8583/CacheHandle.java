/*
 * Tracks the long-lived client connections of a stream socket server in an Ehcache cache. Each
 * opened session gets a numeric id, kept as a session attribute, and a ClientConnect entry cached
 * under that id. Received messages touch the entry, closing removes it, and a background thread
 * evicts expired entries every 20 seconds. Sessions are also counted per remote IP, and a new
 * session is closed once its IP's count passes 10.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.socket.StreamHandler;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoSession;

public class CacheHandle extends StreamHandler {
	
	static Logger logger = Logger.getLogger(CacheHandle.class);
	private static final String connectCache = "connectCache";
    MagicHelper helper = MagicFactory.getHelper();
    CacheManager cacheManager = new CacheManager();
    
    CacheEventListener listener = new GWCacheListener();
    
    static final Map<String, AtomicInteger> clients = new ConcurrentHashMap<String, AtomicInteger>();
    
    /**
     * Static and reassigned by every constructor, so the static helpers use the cache of the most
     * recently built handle.
     */
    static Cache connCache;
    
    Thread bankForwarder = null;
    Thread checker = null;
    
    public CacheHandle() {
    	connCache = cacheManager.getCache(connectCache);
        if(connCache==null){
        	cacheManager.addCache(connectCache);
        	connCache = cacheManager.getCache(connectCache);
        }
        connCache.getCacheEventNotificationService().registerListener(listener);
    	createConnExpireChecker();
    }
    
    private void createConnExpireChecker() {
    	checker = new Thread() {
    		//检测并清除长连接过期
			public void run() {
				while (true) {
					try {
						try {
							//20秒检测一次过期的连接
							Thread.sleep(20000);
						} catch (InterruptedException e) {
						}
						connCache.evictExpiredElements();
						int size = connCache.getSize();
						logger.debug("当前有和服务器有长连接" + size + "个连接。");
					} catch (Throwable e) {
						logger.error("errors while connCache expire checking ", e);
					}
				}
			}
		};
		checker.start();
    }
    
    @Override
    public void messageReceived(IoSession session, Object buf) {
    	super.messageReceived(session, buf);
    	refreshCache(session);
    }
    
	@Override
	public void sessionOpened(IoSession session) {
		String ipAddress = ((InetSocketAddress)session.getRemoteAddress()).getAddress().getHostAddress();
		if (clients.get(ipAddress) == null) {
			synchronized (clients) {
				// Checked again under the lock so two first sessions from one IP cannot each
				// install a counter and lose a count.
				if (clients.get(ipAddress) == null) {
					clients.put(ipAddress, new AtomicInteger(1));
				}
			}
		} 
		super.sessionOpened(session);
		AtomicInteger count = clients.get(ipAddress);
		
		//一个IP地址最多同时对应10个连接
		if(count.getAndIncrement() > 10){
			session.close();
			logger.debug("连接超过10个,关闭连接");
			return;
		}
	     
		putINCache(session);
	}
	
	public void sessionClosed(IoSession session) {
		String ipAddress = ((InetSocketAddress)session.getRemoteAddress()).getAddress().getHostAddress();
		AtomicInteger count = clients.get(ipAddress);
		count.decrementAndGet();
		removeFromCache(session);
	}
	
	static String idKey = "session.id";
	static AtomicInteger ID_GEN = new AtomicInteger(1);
	
	public static void putINCache(IoSession session) {
		
		Integer id = (Integer)session.getAttribute(idKey);
		// The id attribute keeps a session from being cached twice; ids start at 2 because
		// incrementAndGet runs on an initial 1.
		if (null == id) {
			Integer newId = ID_GEN.incrementAndGet();
			ClientConnect cc =  new ClientConnect(newId, session);
			Element ele = new Element(newId, cc);
			connCache.put(ele);
			session.setAttribute(idKey, newId);
		}
	}
	
	public static void removeFromCache(IoSession session) {
		Integer id = (Integer)session.getAttribute(idKey);
		if (id != null) {
			connCache.remove(id);
		}
	}
	
	public static void refreshCache(IoSession session) {
		Integer id = (Integer)session.getAttribute(idKey);
		// The lookup is made for its side effect: an Ehcache get updates the element's last access
		// time, which idle expiry measures.
		connCache.get(id);
	}
}
