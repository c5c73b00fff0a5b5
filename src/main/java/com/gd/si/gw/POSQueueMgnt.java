/*
 * Forwards terminal requests to the remote (bank) side asynchronously through one shared instance:
 * addRequest puts a TransferRequest on an unbounded queue, and a thread started by the constructor
 * takes each one and hands it to a pool of at most 10 threads. Each pool task calls the connection
 * factory registered under the request's remote name, retrying on socket failures. It then lays
 * the returned fields over the prepared terminal response and writes the result to the request's
 * output stream. The public forwardToBank can also be called directly as a synchronous call.
 */
package com.gd.si.gw;

import com.gd.si.gw.gw8583.GW8583Util;
import com.gd.si.gw.gw8583.GWException;
import com.gd.si.gw.gw8583.GWProtocolDef;
import com.gd.si.gw.socket.GWConnectFactory;
import com.gd.si.gw.socket.GatewayConnect;
import com.gd.si.gw.socket.RemoteConnectFactoryMgnt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class POSQueueMgnt {
	
	private BlockingQueue<TransferRequest> queue = new LinkedBlockingQueue<TransferRequest>();

	Logger logger = Logger.getLogger(POSQueueMgnt.class);
	
	/**
	 * A cached pool uses a SynchronousQueue, so once 10 threads are busy a further task is run by
	 * the queue's own thread, which takes no more requests until it is done.
	 */
	ThreadPoolExecutor forwardThreadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	
	private POSQueueMgnt() {
		// Core 5 and maximum 10 cap the cached pool, which otherwise grows without limit; idle
		// threads above the core still time out.
		forwardThreadPool.setCorePoolSize(5);
		forwardThreadPool.setMaximumPoolSize(10);
		forwardThreadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		createHandleThread();
	}
	
	private static POSQueueMgnt instance = new POSQueueMgnt();
	
	public void addRequest(TransferRequest request) {
		// The queue is unbounded, so this never blocks or rejects, and the caller returns before
		// anything is sent.
		queue.add(request);
	}
	
	/**
	 * 
	 * @return POSQueueMgnt instance
	 */
	public static POSQueueMgnt getInstance() {
		return instance;
	}

	// 从队列中取出请求并交给转发线程池处理
	private void createHandleThread() {
		Thread thread = new Thread() {
			public void run() {
				while (true) {
					try {
						// Blocks until a request arrives; an interrupt is swallowed and the loop
						// waits again, so this thread never ends.
						final TransferRequest request = queue.take();
						forwardThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								forwardToBank(request);
							}
						});
				    	
					} catch (InterruptedException e) {
				    }
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 将报文转发到银行服务端
	 */
	public Map<Integer, String> forwardToBank(
			String remoteName, Map<Integer, String> req) {
		Map<Integer, String> resp = null;
		GWConnectFactory rmiConnectFactory = RemoteConnectFactoryMgnt
		.getInstance(remoteName);
		// 发生连接异常时重试
		int MAXRETRY = 3;
		int retry = 0;
		boolean success = false;
		// retry starts at 0 and the loop runs while retry <= 3, so a connection that keeps failing
		// with SocketException or EOFException is tried 4 times before null is returned.
		while (!success && retry <= MAXRETRY) {
			if (retry > 0) {
				logger.debug("[" + remoteName + "] retry " + retry + " times...");
			}
			// Set true up front so any outcome other than a retryable socket failure ends the
			// loop.
			success = true;
			
			GatewayConnect bankConnect = null;
			try {
				bankConnect = (GatewayConnect) rmiConnectFactory
						.getConnect();
				resp = bankConnect.forwardToBank(req);
			} catch (Exception oe) {
				// A bank that does not answer in time is not asked again.
				if (oe instanceof java.net.SocketTimeoutException) {
					throw new GWException("92", "金融机构或中间网络设施找不到或无法达到");
				} else if (oe instanceof java.net.SocketException
						|| oe instanceof java.io.EOFException) {
					success = false;
					retry++;
				} else {
					// Other errors are only logged; success stays true, so the loop ends and resp
					// is returned as null.
					logger.error("send bank error:", oe);
				}
			} finally {
				if (bankConnect != null) {
					try {
						// Runs on every path, including the thrown timeout, so each attempt gives
						// its connection back; close failures are ignored so they cannot replace
						// the result.
						rmiConnectFactory.closeConnect(bankConnect);
					} catch (Exception e) {
						// ignore
					}
				}
			}
		}
		return resp;
	}
	
	// 把请求转发到银行，并把应答（业务设置的posResp加上银行应答的各域）发给终端
	private void forwardToBank(TransferRequest request) {
		String remoteName = request.remoteName;
		GWProtocolDef protocol = request.getProtocol();
		Map<Integer, String> resp = new HashMap<Integer, String>();
		// The business response goes in first, so bank fields with the same number overwrite it.
		if (request.getPosResp() != null) {
			resp.putAll(request.getPosResp());
		}
		try {
			Map<Integer, String> bankResp = forwardToBank(remoteName, request.getBankRequest());
			// Null means every attempt failed or a non-socket error was logged; the terminal then
			// gets the protocol's error code in its return-code field.
			if (bankResp == null) {
				resp.put(protocol.getRetCodeField(), protocol.getErrorCode());
			} else {
				for (Map.Entry<Integer, String> field : bankResp.entrySet()) {
					// Field numbers of 0 or below and empty values are dropped; a bank reply
					// {39:"00", 4:""} adds only field 39.
					if (field.getKey() > 0 && !"".equals(field.getValue())) {
						resp.put(field.getKey(), field.getValue());
					}
				}
			}
		} catch (GWException e) {
			resp.put(protocol.getRetCodeField(), e.getErrorCode());
		}
		try {
			// A failed write to the terminal is only logged, and the request is not retried.
			GW8583Util.send8583(protocol, request.getHandlerDef(), resp, request.getOut(), null);
		} catch (IOException e) {
			logger.error("answer pos error:", e);
		}
	}
}
