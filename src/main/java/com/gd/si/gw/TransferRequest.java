/*
 * Carries one forwarding job to POSQueueMgnt. The remote name and the map bound for the bank are
 * fixed at construction. The prepared terminal response, handler definition, protocol and output
 * stream are set afterwards, and the pool task reads them when it answers the terminal.
 */
package com.gd.si.gw;

import com.gd.si.gw.gw8583.GWHandlerDef;
import com.gd.si.gw.gw8583.GWProtocolDef;

import java.io.OutputStream;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * TransferRequest：消息转发到银行服务端的请求类
 * 
 */
public class TransferRequest {
	
	/** 公共应答报文*/
	private Map<Integer, String> posResp;

	/** 发往银行服务端的报文*/
	private Map<Integer, String> bankRequest;

	/** 远程连接名称*/
	String remoteName;
	
	/** 网关处理类 */
	private GWHandlerDef handlerDef;
	
	/** 网络IO会话*/
	private IoSession session;
	
	/** 输出流*/
	private OutputStream out;

	/** 终端的协议，应答终端时使用 */
	private GWProtocolDef protocol;
	
	/**
	 * Returns the stored map itself; POSQueueMgnt passes it straight to the bank connection.
	 */
	public Map<Integer, String> getBankRequest() {
		return bankRequest;
	}

	/**
	 * 
	 * @param remoteName 远程连接名称 
	 * @param bankRequest 发往银行服务端的报文
	 */
	public TransferRequest(String remoteName, Map<Integer, String> bankRequest) {
		// posResp, handlerDef, session, out and protocol stay null until their setters are called.
		this.remoteName = remoteName;
		this.bankRequest = bankRequest;
	}

	public Map<Integer, String> getPosResp() {
		return posResp;
	}

	public void setPosResp(Map<Integer, String> posResp) {
		this.posResp = posResp;
	}

	public OutputStream getOut() {
		return out;
	}

	public void setOut(OutputStream out) {
		this.out = out;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public GWHandlerDef getHandlerDef() {
		return handlerDef;
	}

	public void setHandlerDef(GWHandlerDef handlerDef) {
		this.handlerDef = handlerDef;
	}

	public GWProtocolDef getProtocol() {
		return protocol;
	}

	/**
	 * The pool task reads the return-code field and error code from this and passes it on to
	 * encode the reply.
	 */
	public void setProtocol(GWProtocolDef protocol) {
		this.protocol = protocol;
	}

	public IoSession getSession() {
		return session;
	}

	public void setSession(IoSession session) {
		this.session = session;
	}
}
