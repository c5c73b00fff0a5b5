/*
 * Loads partner settings and action-to-service mappings from /conf/httpConf.xml into an
 * HttpProtocol, and provides the pieces of a partner call: building form strings, DES encryption
 * to hex, MD5 signing and a form POST. post is the one network path; _send wraps it and accepts
 * only status 200. Partner data is kept in package fields, which loadConf fills directly.
 */
package com.gd.si.http;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.encrypt.Des;
import com.gd.magic.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * http调用工具：读取/conf/httpConf.xml，加密、签名及发送请求。
 */
public class HttpServiceUtils {

	private static Logger logger = Logger.getLogger(HttpServiceUtils.class);

	/**
	 * 读取伙伴定义及request对应的服务编码，如
	 * {@code <partner id="" charset="" desKey="" signKey=""/>} 和 {@code <request action="" serviceType=""/>}
	 */
	@SuppressWarnings("unchecked")
	public static HttpProtocol loadConf() {
		File file = MagicFactory.getDeployFile("/conf/httpConf.xml");
		HttpProtocol protocol = new HttpProtocol();
		try {
			Element root = new SAXReader().read(file).getRootElement();
			// Partners are keyed by id, so a repeated id replaces the earlier entry; desKey and
			// signKey stay null when absent, while charset falls back to UTF-8.
			for (Element e : (List<Element>) root.selectNodes("partner")) {
				PartnerInfo info = new PartnerInfo();
				info.charset = e.attributeValue("charset", "UTF-8");
				info.desKey = e.attributeValue("desKey");
				info.signKey = e.attributeValue("signKey");
				protocol.partnerInfo.put(e.attributeValue("id"), info);
			}
			for (Element e : (List<Element>) root.selectNodes("request")) {
				// A repeated action overwrites the earlier serviceType.
				protocol.requests.put(e.attributeValue("action"), e.attributeValue("serviceType"));
			}
		} catch (Exception e) {
			// Any read or parse failure stops loading; no partly filled protocol is returned.
			throw new MagicException("fail to load " + file, e);
		}
		return protocol;
	}

	/** 用十六进制DES密钥加密，返回十六进制密文 */
	public static String encrypt(String desKey, String text, String charset) throws UnsupportedEncodingException {
		// The hex key is decoded to bytes, the text is encoded in the given charset, and the
		// cipher bytes come back as a hex string.
		return StringUtil.bytesToHexStr(Des.encrypt(StringUtil.hexStrToBytes(desKey), text.getBytes(charset)));
	}

	/**
	 * 拼接成k=v&k=v，sort为true时按参数名排序，charset不为空时对值做url编码
	 */
	public static String getUrlStr(Map<String, String> params, boolean sort, String charset)
			throws UnsupportedEncodingException {
		// Copies the keys so that sorting does not depend on or change the map's own order.
		List<String> keys = new ArrayList<String>(params.keySet());
		if (sort) {
			Collections.sort(keys);
		}
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			// A null value is written as an empty value, giving "k=".
			String value = params.get(key) == null ? "" : params.get(key);
			// Example: {b=" x", a=null} with sort true and charset null gives "a=&b= x"; with
			// UTF-8 it gives "a=&b=+x".
			sb.append(sb.length() > 0 ? "&" : "").append(key).append('=')
					.append(charset == null ? value : URLEncoder.encode(value, charset));
		}
		return sb.toString();
	}

	/** md5(数据+密钥) */
	public static String md5Sign(String data, String key, String charset) throws UnsupportedEncodingException {
		// The key is appended after the data, so data "a=1" with key "k" hashes the bytes of
		// "a=1k".
		return DigestUtils.md5Hex((data + key).getBytes(charset));
	}

	/** 以表单方式post请求，返回应答内容 */
	public static String _send(Map<String, String> params, String url, String charset) throws IOException {
		StringBuilder body = new StringBuilder();
		int status = post(url, params, charset, body);
		// Any status other than 200, even another 2xx, is an error, and the response body is
		// discarded.
		if (status != HttpURLConnection.HTTP_OK) {
			throw new MagicException("http status " + status + " from " + url);
		}
		return body.toString();
	}

	/** 以表单方式post请求，应答内容放入body，返回http状态码 */
	public static int post(String url, Map<String, String> params, String charset, StringBuilder body)
			throws IOException {
		logger.debug("post " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The same charset is declared in the header and used to encode the body and to decode
			// the response.
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			// Parameters are sent in map order, URL-encoded.
			out.write(getUrlStr(params, false, charset).getBytes(charset));
			out.close();
			int status = conn.getResponseCode();
			// Responses with status 400 and above come from the error stream, which can be null
			// when there is no body, hence the null check.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
				in.close();
				body.append(new String(bytes.toByteArray(), charset));
			}
			return status;
		} finally {
			// Runs even when writing or reading throws, so the connection is always released.
			conn.disconnect();
		}
	}
}
