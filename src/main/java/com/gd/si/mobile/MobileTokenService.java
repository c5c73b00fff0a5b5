/*
 * Issues, checks and refreshes signed tokens for mobile users, keeping one UserToken per user id
 * in an Ehcache cache backed by the database. A token is a random number, its creation time and
 * the user id joined by dots, DES-encrypted, hex-encoded and followed by a dot and a hex MAC of
 * the ciphertext. onCreate must run before any other method, because it creates the cache and
 * loads every stored token. checkToken binds the user id to the current thread, where refresh and
 * getUserId read it until removeToken clears it. syncTokenUpdateTime writes cache access times
 * back and deletes stale rows.
 */
package com.gd.si.mobile;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.ServiceLifecyle;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.encrypt.Des;
import com.gd.magic.encrypt.Mac;
import com.gd.magic.key.KeyStoreService;
import com.gd.magic.util.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 移动端安全检测接口
 */
public class MobileTokenService implements ServiceLifecyle,MobileUserInf{

	private Logger logger = Logger.getLogger( MobileTokenService.class );
	/**缓存添加的token*/
	private static final String TOKEN_CACHE = "userToken";
	private  CacheManager cacheManager = new CacheManager();
	private EjbService ejbProxy = MagicFactory.getProxy( EjbService.class ) ;
	private Cache tokenCache = null;
	/**单个客户端需要的用户标识,因为调用时(包括调用其他服务)同一线程只能share一个用户标识*/
	private static ThreadLocal<Long> threadLocal = new ThreadLocal<Long>(){
		public Long initialValue(){
			return 0L; 
		}
	};
	
	/**单个客户端需要的商户标识,同一线程只能share一个商户标识*/
	private static ThreadLocal<String> merchantThreadLocal = new ThreadLocal<String>(){
		public String initialValue(){
			return ""; 
		}
	};
	/**
	 * Both keys are fetched from KeyStoreService when the class initialises and are shared by
	 * genToken and getUserIdFromToken.
	 */
	private static final byte[] ENC_KEY = MagicFactory.getService(KeyStoreService.class).getKey("MOBILETOKEN");
	private static final byte[] MAC_KEY = MagicFactory.getService(KeyStoreService.class).getKey("MOBILEMAC");
	private static final SecureRandom RANDOM = new SecureRandom();
	//10秒
	private static int tenSeconds = 10000 ;
	//4分钟
	private static int fourMinutes = 60000*4 ;
	
	public void onCreate() {
		logger.debug("init mobile token service") ;
		
		tokenCache = cacheManager.getCache(TOKEN_CACHE);
		if( tokenCache == null ){
			cacheManager.addCache(TOKEN_CACHE);
			tokenCache = cacheManager.getCache(TOKEN_CACHE);
		}

		//同步到缓存中.
		List list = ejbProxy.find( "SELECT o FROM UserToken o ") ;
		for( Object o : list){
			addToCache( (UserToken)o );
		}
	}


	public long getUserId() {
		if(null == threadLocal){
			logger.debug("threadLocal is null") ;
			return 0L;
		}
		return threadLocal.get();
	}
	
	/**
	 * 生成新的Token
	 * 生成新的Token,保存在缓存和数据库
	 */
	public String createNewToken(long userId){
		String strToken = genToken(userId);
		
		UserToken userToken = (UserToken) ejbProxy.load( UserToken.class  , userId );
		boolean isNew = false;
		if( null == userToken){
			userToken = new UserToken();
			userToken.setId(userId) ;
			isNew = true;
		}
		
		userToken.status = 0;
		userToken.usertoken = strToken;
		userToken.lastUpdate = new Date();
		
		// addToCache overwrites the lastUpdate set just above with the cache element's access time
		// before the row is persisted or merged.
		addToCache( userToken) ;	
		
		if( isNew ){
			userToken.persist() ;
		}
		else{
			userToken.merge()  ;
		}
		
		logger.debug("Set "+ Thread.currentThread().getId() +": "+ userId );
		threadLocal.set(userId);
		return strToken;
	}
	
	public void setUserId(long userId) {
		threadLocal.set(userId); 
	}
	
	public void removeUser(long userId) {
		// The userId argument is not used; this clears only the current thread's value.
		threadLocal.remove();
	}
	
	/**
	 * 清除数据库用户token记录
	 * @param userId
	 */
	public void removeUserToken(long userId){
		//删除缓存Token
		tokenCache.remove(userId); 
		//删除数据库Token
		ejbProxy.execute("delete from "+UserToken.class.getName()+" as o where o.id = ?", new Object[]{userId}) ;
	}
	
	/**
	 * 根据用户Id从缓存中获取用户票据
	 * 如果缓存中没有数据,就从数据库取,并添加到缓存中
	 * @param userId
	 * @param needRefresh 刷新token时为true,检测token时为false
	 */
	private UserToken getUserToken(long userId, boolean needRefresh) {
		Element ele = tokenCache.get(userId);

		//先从缓存里取,如果没有,再去数据库取
		if( ele == null ){
			UserToken token = (UserToken) ejbProxy.load(UserToken.class, userId) ;
			if( token == null ){
				logger.debug("客户端登出没有清除token,或者多个手机一起登陆,其中一个退出,token 被清除!" );
				return null;
			}
			ele = addToCache( token ) ;
		}
		
		UserToken userToken = (UserToken) ele.getObjectValue();
		// Regeneration needs both needRefresh and an age over fourMinutes, which is 240000 ms. A
		// token whose lastUpdate is 300000 ms old gets a new value and time on the cached object,
		// while one only 100000 ms old is returned unchanged.
		if( needRefresh && ( System.currentTimeMillis() - userToken.getLastUpdate().getTime() ) > fourMinutes ){
			String newToken = genToken(userToken.id) ;
			logger.debug("oldToken" + userToken.usertoken + " ,newToken:" +newToken) ;
			userToken.usertoken = newToken;
			userToken.setLastUpdate( new Date() ) ;
		}
		
		return userToken;
	}


	private Element addToCache(UserToken token) {
		Element ele = new Element( token.getId(), token);
		tokenCache.put( ele) ;
		//读取一次,刷新缓存元素的访问时间
		tokenCache.get( token.getId() ) ;
		token.setLastUpdate( new Date( ele.getLastAccessTime() ) ) ;
		return ele;
	}
	
	/**
	 * 将缓存中令牌的访问时间同步到数据库,
	 * 并删除一小时内未更新的令牌记录
	 */
	public void syncTokenUpdateTime() {
		logger.debug("syncTokenUpdateTime") ;
		
		List keys = new ArrayList( tokenCache.getKeys() );
		Long key = null;
		Element ele = null;
		long count = 0 ; 
		for(Object item : keys){
			try{
				key = (Long)item;
				// getQuiet reads the element without changing its access statistics, so the sync
				// itself does not count as an access.
				ele = tokenCache.getQuiet(key);
				//缓存中已没有元素,只移除该键
				if( ele != null ){
					UserToken token = (UserToken)ele.getObjectValue();
					//缓存访问时间与令牌更新时间不一致时,更新到数据库
					if( ele.getLastAccessTime() != token.getLastUpdate().getTime()){
						token.setLastUpdate(new Date(ele.getLastAccessTime())) ;
						ejbProxy.merge(token) ;
						
						count ++ ;
					}
				}else{
					tokenCache.remove(key);
				}
			}catch(Exception e){
				logger.warn("更新token访问时间出错",e);
			}
		}
		
		if(count>0){
			logger.debug("update "+ count +" updated tokens");
		}
		
		long time = System.currentTimeMillis();
		// Rows whose lastUpdate is more than 3600000 ms (one hour) before now are deleted from the
		// database, whether or not they are still cached.
		Date date = new Date( time - 3600*1000L );		//删除用户活动过期时间
		
		String sql = "delete from "+UserToken.class.getName()+" as o where o.lastUpdate <?";
		long n = ejbProxy.execute(sql , new Object[]{date} );
		if ( n>0 ) {
			logger.debug("删除"+n + "条token");
		}
	}

	public String refresh(String token) {
		// The token argument is ignored; the user comes from the thread, so checkToken or
		// setUserId must have run on this thread first.
		UserToken userToken = getUserToken(threadLocal.get(), true);
		if( null == userToken  ){
			throw new MagicException("系统错误") ;
		}
		
		return userToken.usertoken ;
	}

	private String genToken(long userId) {
		// Masking with Long.MAX_VALUE clears the sign bit, so the random part is never negative
		// and adds no '-' character; the result looks like 123.1700000000000.42 before encryption.
		String str = (RANDOM.nextLong() & Long.MAX_VALUE) + "." + System.currentTimeMillis() +"."+ userId;
		byte[] encByte = Des.encrypt(ENC_KEY, str.getBytes() );
		String mac = StringUtil.bytesToHexStr(Mac.dMac(MAC_KEY , encByte));
		return StringUtil.bytesToHexStr(encByte) +"."+  mac ; 
	}
	
	/*
	 * 检测token令牌:
	 * 200 : 检测通过
	 * 701 : token 错误
	 * 700 : 参数错误 */
	public int checkToken(String token) {
		logger.debug("thread:"+Thread.currentThread().getId()  ) ;
		if (StringUtils.isEmpty(token)){
			return 700;
		}
		
		// An empty list means a wrong part count or a MAC mismatch. On success, index 0 holds the
		// token's creation time and index 1 the user id.
		ArrayList<Long> list = getUserIdFromToken( token );
		if( list.size() == 0){
			return 700;
		}
		
		Long userId = list.get(1);
		UserToken userToken = this.getUserToken( userId , false );
		
		if( null == userToken){
			return 701;
		}
		
		// A token that differs from the stored one is still accepted if the stored record was
		// updated within 10000 ms of that token's creation. For a token created at 1000 and a
		// stored time of 5000, the difference is 4000 and the token passes; at 12000 the
		// difference is 11000 and the result is 701.
		if ( !userToken.getUsertoken().equals( token ) 
				&& (userToken.getLastUpdate().getTime() - list.get(0)) > tenSeconds ){
			logger.debug("ddd:"+ userToken.getLastUpdate().getTime() +"  , "+ list.get(0));
			return 701;
		}
		
		logger.debug("Set "+ Thread.currentThread().getId() +": "+ userId );
		threadLocal.set(userId );
		return TOKEN_OK;
	}

	public ArrayList<Long> getUserIdFromToken( final String token ){
		logger.debug("checkFormat :"+  token);
		String[] strs = token.split("\\.");
		ArrayList<Long> ret = new ArrayList<Long>() ;
		if( strs.length == 2) {
			byte[] bs = StringUtil.hexStrToBytes(strs[0]);
			String mac = StringUtil.bytesToHexStr( Mac.dMac(MAC_KEY, bs) );
			// The MAC is recomputed over the hex-decoded ciphertext and compared as hex text
			// before any decryption happens.
			if( mac.equals(strs[1]) ) {
				String tmp = new String( Des.decrypt(ENC_KEY,  StringUtil.hexStrToBytes(strs[0]) ) );
				logger.debug("tmp, "+ tmp) ;
				String[] strs1 = tmp.split("\\.");
				ret.add( Long.parseLong(strs1[1]) ) ;
				// trim drops leading and trailing characters at or below space from the user id
				// field before it is parsed.
				ret.add( Long.parseLong(strs1[2].trim())  ) ;
			} 
		}
		return ret;
	}
	
	public void removeToken(){
		logger.debug("remove thread value"+ Thread.currentThread().getId() + "  , "+ threadLocal.get() ); 
		threadLocal.remove();
		merchantThreadLocal.remove();
	}

	@Override
	public void onShutdown() {
		cacheManager.shutdown();
	}


	public void setMerchantId(String orgId) {
		merchantThreadLocal.set(orgId);	
	}


	public String getMerchantNo() {
		return merchantThreadLocal.get();	
	}
	
	
}
