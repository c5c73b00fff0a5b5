/*
 * Process-wide registry that creates one GWConnectFactory per remote name on first request and
 * returns the same instance afterwards.
 */
package com.gd.si.gw.socket;

import com.gd.magic.MagicFactory;
import com.gd.magic.rmi.RemoteDef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteConnectFactoryMgnt {
	
	private final Map<String, GWConnectFactory> factoryMap = new ConcurrentHashMap<String, GWConnectFactory>();
	
	private static final RemoteConnectFactoryMgnt rfMgnt = new RemoteConnectFactoryMgnt();
	
	private RemoteConnectFactoryMgnt(){
		
	}
	
	public  static GWConnectFactory getInstance(String remoteName){
		return 	rfMgnt._getInstance(remoteName);
	}
	
	private GWConnectFactory _getInstance(String remoteName){
		GWConnectFactory factory = factoryMap.get(remoteName);
		if (null == factory ){
			// Double-checked creation: the unlocked get serves the common case, and the second get
			// under the lock stops two threads building factories for one name.
			synchronized(factoryMap){
				factory = factoryMap.get(remoteName);
				if (null == factory) {
					// An unknown name yields a null definition, and the factory constructor then
					// throws NullPointerException.
					RemoteDef def = MagicFactory.getRemoteDefs().get(remoteName);
					factory = new GWConnectFactory(def);
					factoryMap.put(remoteName, factory);
				}
			}
		}
		return factory;
	}

}
