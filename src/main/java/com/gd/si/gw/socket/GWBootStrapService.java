/*
 * Starts gateway connection factories for every remote listed in the comma-separated remoteDef
 * property, and reports a factory's status on request.
 */
package com.gd.si.gw.socket;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import org.apache.commons.lang.StringUtils;

public class GWBootStrapService implements Service{
	
	public GWBootStrapService() {
	}
	
	public void bootStrap(){
		String remoteDef = MagicFactory.getProperty("remoteDef");
		if (StringUtils.isNotBlank(remoteDef)){
			// Names are not trimmed, so spaces after commas become part of the name.
			for (String remoteName : remoteDef.split(",")){
				GWConnectFactory rmiConnectFactory = RemoteConnectFactoryMgnt.getInstance(remoteName);
				rmiConnectFactory.bootstrap();
			}
		}
	}
	
	public String getConnInfo(String remoteName){
		// Creates the factory if this name has none yet.
		GWConnectFactory rmiConnectFactory = RemoteConnectFactoryMgnt.getInstance(remoteName);
		return rmiConnectFactory.getInfo();
	};
	
	
}
