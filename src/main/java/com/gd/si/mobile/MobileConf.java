/*
 * Loads the handler protocols from /conf/mobileHttpConf.xml once, when the class is initialised,
 * and keeps them in a static map keyed by serviceType. If the file is missing, the map stays empty
 * and every lookup returns null. A parse error throws MagicException out of the static
 * initialiser.
 */
package com.gd.si.mobile;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/** 
 * 调用协议配置类
 * 读取mobileHttpConf.xml文件存入到内存
 * */
public class MobileConf{
	static Logger logger = Logger.getLogger(MobileConf.class);
	
	static Map<String,MobileProtocol> protocolMap = new HashMap<String,MobileProtocol>();
	
	static{
		innerGetProtocol();
	}
	
	private static synchronized void innerGetProtocol(){
		logger.debug("load httpConf begin" );

		String CONF = "/conf/mobileHttpConf.xml" ;
		File file = MagicFactory.getDeployFile(CONF);
		if ( null == file  || !file.exists()  ) {
			logger.debug("no mobileHttpConf file.");
			return; 
		}
		
		SAXReader saxReader = new SAXReader();
		Document document = null;
		try {
			document = saxReader.read(file);
		} catch (DocumentException e) {
			logger.error(e);
			throw new MagicException("解析配置文件出错") ;
		}
		
		Element rootElement = document.getRootElement();
		List<Node> handlerList = rootElement.selectNodes("handler");
		
		// The map is replaced rather than cleared. When two handlers share a serviceType, the
		// later one overwrites the earlier.
		protocolMap = new HashMap<String,MobileProtocol>( handlerList.size());
		
		
		for( Node _node : handlerList ){
			
			Element _element = (Element) _node  ;
			
			MobileProtocol protocol = new MobileProtocol();
			protocol.serviceType =  _element.attributeValue("serviceType");   			
			protocol.service =  _element.attributeValue("action");   
			// returnToken defaults to true when the attribute is absent, and it matches "true"
			// case-sensitively, so "TRUE" gives false. The other flags compare case-insensitively.
			protocol.returnToken = _element.attributeValue("returnToken","true").equals("true");
			
			// These checks only run when the JVM has assertions enabled; otherwise an empty
			// serviceType or action is stored as is.
			assert (!StringUtils.isEmpty(protocol.serviceType)) : " serviceType is null。" ;
			assert (!StringUtils.isEmpty(protocol.service))  : " action is null。 " ;
			
			String paramNames = _element.attributeValue("request",""); 
			if( StringUtils.isEmpty(paramNames)){
				protocol.paramsNames =  new ArrayList<String>(0) ;
			}else{
				// Each name is trimmed, so request="a, b" gives [a, b]; an empty middle item, as
				// in "a,,b", stays in the list as an empty string.
				String[] strs = paramNames.split(",") ;
				protocol.paramsNames =  new ArrayList<String>(strs.length) ;
				
				for(String str : strs){
					protocol.paramsNames .add(str.trim());
				}
			}
			
			protocol.isCheckUser = "true".equalsIgnoreCase(  _element.attributeValue("checkUser") ) ;
			
			protocol.isOut = "true".equalsIgnoreCase(_element.attributeValue("isOut")) ;
			protocol.noTx = "true".equalsIgnoreCase(  _element.attributeValue("noTx") ) ;
			
			protocolMap.put( protocol.serviceType, protocol );
		}
		
		logger.debug("load httpConf end!" );
	}
	
	/**
	 * 获取协议类
	 * 
	 * @param serviceType
	 */
	public static  MobileProtocol getProtocol(String serviceType){
		return protocolMap.get( serviceType );
	}
}
