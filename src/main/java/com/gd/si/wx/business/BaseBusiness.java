/*
 * Base class for the payment operations. run() first validates the request XML: it must parse,
 * appid and mch_id must be present, and the signature must match the shared key. It then has the
 * subclass parse the XML into its request type and call a named business method. Finally it stamps
 * success fields, the caller's appid and nonce_str and a key-based signature onto the result and
 * serializes it to an XML string rooted at xml. Subclasses must set both reqData and resData in
 * callGroovyService, because run() reads both right afterwards.
 */
package com.gd.si.wx.business;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.tencent.common.HttpsRequest;
import com.tencent.common.Signature;
import com.tencent.common.XMLParser;
import com.tencent.protocol.ReqData;
import com.tencent.protocol.ResData;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public abstract class BaseBusiness {
	
	//双方约定的key
	static String key;
	
	static{
		// Shared by every instance; getFirstCheck verifies request signatures with it and run()
		// passes it to setAndcalcSign for the response.
		key = "YOUR_API_KEY";		
	}

	//用于调用业务函数
	ServiceHelper  serviceHelper = MagicFactory.getService(ServiceHelper.class);
	private static Logger logger = Logger.getLogger(BaseBusiness.class);
	protected String reqStr; //请求的xml报文
	protected ResData resData;// 返回结果数据
	protected ReqData reqData;// 请求的数据
	
		
	/**
	 * Business 的构造函数
	 * @param reqStr 请求传递的xml
	 */
	BaseBusiness(String reqStr){
		this.reqStr = reqStr;
	}
	/**
	 * 根据请求的xml，作出相应的反应，并返回xml
	 * @return 返回xml，为ResData，并转换为字符串的
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	public String run() throws ParserConfigurationException, SAXException, IOException, InvocationTargetException, IllegalAccessException{
		String str = getFirstCheck(reqStr);
		//返回结果数据 
		if(!isEmpty(str)){
			resData = new ResData();
			resData.setReturn_code("FAIL");
			resData.setReturn_msg(str);
		}else{
			// Must leave reqData and resData non-null; a null result from the business method
			// makes the next line throw a NullPointerException.
			callGroovyService();
			//以下变量判断基本成功信息的设置
			resData.setReturn_code("SUCCESS");
			resData.setReturn_msg(null);
			//设置请求随机数
			resData.setAppid(reqData.getAppid());
			resData.setNonce_str(reqData.getNonce_str());
			// Runs after appid and nonce_str are copied, so both are already in place when the
			// key-based signing step runs.
			resData.setAndcalcSign(key);
		}
		return obj2xml(resData);
	}
	/**
	 * 调用业务Service,需要实现
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	abstract void callGroovyService() throws InvocationTargetException, IllegalAccessException;
	/**
	 * 判断对象是否为空或其字符串为空串
	 * @param obj
	 * @return 为空返回true，否则返回false
	 */
	static boolean isEmpty(Object obj){
		// Any object whose toString() is the empty string counts as empty, so a map value of ""
		// fails the appid and mch_id checks just like a missing one.
		if(null ==  obj || obj.toString().isEmpty()) return true;
		return false;
	}
	/**
	 * 最先执行的检查
	 * @param reqXml
	 * @return 空串,则表示没问题，否则返回错误信息
	 * @throws IOException 
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	static String getFirstCheck(String reqXml) throws IOException, SAXException, ParserConfigurationException{		
		Map<String,Object> objMap;
		try {
			// Only IllegalArgumentException is turned into a format-error message; other
			// exceptions from the parser propagate to the caller.
			objMap = XMLParser.getMapFromXML(reqXml);
		} catch (IllegalArgumentException illegalException){
			return "文件格式错误";
		}
		Object appid = objMap.get("appid");
		Object mch_id = objMap.get("mch_id");
		// The checks run in a fixed order, so a request missing both appid and mch_id reports only
		// the appid error, and the signature is checked only once both are present.
		if(isEmpty(appid)){
			logger.debug("appid 不能是空!");
			return "appid 不能是空!";
		}
		if(isEmpty(mch_id)){
			logger.debug("mch_id 不能是空!");
			return "mch_id 不能是空!";
		}
		if(!Signature.checkSign(objMap,key)){
			logger.debug("签名错误!");
			return "签名错误!";
		}
		return "";
	}
	/**
	 * 调用业务方法 
	 * @param method_str 方法字符串，
	 * 格式为 变量名_方法名
	 * @param paramsValue 调用方法所需要的参数值
	 * @return 返回方法的调用后返回值， 不然判断为void，空数据
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */

	@SuppressWarnings("unchecked")
	public <T> T  callMethod(String method_str,Object ... paramsValue) throws InvocationTargetException, IllegalAccessException{
		//调用服务
		MethodDef methodDef = serviceHelper.getMethodDef(method_str);
		// The proxy is looked up for the class that declares the method, and invoke passes
		// paramsValue positionally, so each subclass's params array must match that method's
		// parameter order and types.
		Method method = methodDef.getMethod();
		Object handler = MagicFactory.getProxy(method.getDeclaringClass());
		// The cast is unchecked because T comes from the call site, so a wrong return type
		// surfaces as a ClassCastException where the result is assigned.
		return (T) method.invoke(handler,paramsValue);
	}
	
	/**
	 * 将对象转换为根节点为xml的字符串
	 * @param data  对象
	 * @return 根据对象生成的xml字符串
	 */
	protected String obj2xml(Object data){
		// A new XStream is built on every call. The FieldDictionary with SelfFieldKeySorter fixes
		// the element order, and XmlFriendlyNameCoder("-_", "_") writes underscores in names such
		// as return_code as one underscore, not XStream's default doubled form.
		XStream xStreamForRequestPostData = new XStream(new PureJavaReflectionProvider(new FieldDictionary(new HttpsRequest.SelfFieldKeySorter())), new DomDriver("UTF-8", new XmlFriendlyNameCoder("-_", "_")));
		// Aliasing the object's class to xml makes the root element <xml>, whatever the concrete
		// response type is.
		xStreamForRequestPostData.alias("xml", data.getClass());
		return xStreamForRequestPostData.toXML(data);		
	
	}
	
	
	protected void setResData(ResData resData){
		this.resData = resData;
	}
	
	protected void setReqData(ReqData reqData){
		this.reqData = reqData;
	}
	

}
