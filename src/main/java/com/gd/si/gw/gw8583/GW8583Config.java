/*
 * Loads and caches protocol definitions read from deployed XML files. getProtocol returns the
 * cached definition for a file name or calls loadProtocol. That method parses the file with
 * external entities disabled and fills a GWProtocolDef from the protocol element's attributes,
 * with defaults and range checks. It then builds package definitions and, from those and the data
 * types, handler definitions keyed by unique id. Any error while loading, including the checks'
 * own, is rethrown as one MagicException naming the file.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.si.ISOConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GW8583Config extends ISOConfig {

    private static Logger logger = Logger.getLogger(GW8583Config.class);

    SAXReader saxReader = new SAXReader();

    protected Map<String, GWProtocolDef> protocols = new ConcurrentHashMap<String, GWProtocolDef>();

    private GW8583Config() {
        // 禁止解析外部实体
        try {
            // Turning these SAX features off stops the parser from expanding external entities; if
            // the parser rejects them, loading still proceeds with only a warning.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.warn("fail to disable external entities", e);
        }
        // SUCCESS comes from ISOConfig; these two return codes are added when the single instance
        // is built.
        SUCCESS.add("00");
        SUCCESS.add("0000");
    }

    static GW8583Config config = new GW8583Config();

    public static GW8583Config getInstance() {
        return config;
    }

    @SuppressWarnings("unchecked")
    private synchronized GWProtocolDef loadProtocol(String protocol) {
        try {

            File file = MagicFactory.getDeployFile(protocol);
            if (file == null || !file.exists())
                throw new MagicException("protocol " + protocol + " not found");
            logger.debug(protocol + " is loaded");

            Document configDoc = saxReader.read(file);
            Element root = configDoc.getRootElement();

            GWProtocolDef pd = new GWProtocolDef();

            Element protocolNode = (Element) root.selectSingleNode("protocol");
            String dataTypeFile = "";
            // Without a protocol element no data types are set, so the check after this block
            // fails the load.
            if (protocolNode != null) {
                dataTypeFile = protocolNode.attributeValue("dataRef");
                if (dataTypeFile != null) {
                    pd.setDataTypes(getDataTypes(dataTypeFile));
                }
                // Only the exact value true turns verification on; an absent or any other value
                // means false.
                pd.setVerify("true".equals(protocolNode.attributeValue("verify")));
                pd.headStr = protocolNode.attributeValue("headStr");
                pd.setHeartBitStr(protocolNode.attributeValue("heartBitStr", "0000"));
                
                String nomac = protocolNode.attributeValue("nomac");
                if(nomac != null) {
                	Set<String> set = new HashSet<String>();
                	// Split on commas without trimming, unlike macPack, so "a, b" stores "a" and "
                	// b".
                	set.addAll(Arrays.asList(nomac.split(",")));
                	pd.setNoMac(set);
                }
                
                // Absent attributes take these defaults: error field 63, return-code field 39,
                // terminal field 41; a non-numeric value fails the load.
                pd.setErrorField(Integer.parseInt(protocolNode.attributeValue("errorField", "63"))
                );
                pd.setRetCodeField(Integer.parseInt(protocolNode.attributeValue("retCodeField", "39"))
                );
                pd.setPosField(Integer.parseInt(protocolNode.attributeValue("posField", "41"))
                );
                // Only the first character is kept, so msgIdType="string" gives 's'; an empty
                // value has no first character and fails the load.
                pd.setMsgIdType(protocolNode.attributeValue("msgIdType", "b")
                        .charAt(0));
                // Synchronous unless the attribute is present and not exactly true.
                pd.isSync = (protocolNode.attributeValue("isSync", "true")
                        .equals("true"));
                if (pd.getMsgIdType() != 'b' && pd.getMsgIdType() != 's') {
                    throw new MagicException(
                            "msgIdType must be BCD or STRING");
                }

                pd.headLen = Integer.parseInt(protocolNode.attributeValue("headLen", "0"));
                // headType is taken from the same msgIdType attribute as the message id type.
                pd.headType = protocolNode.attributeValue("msgIdType", "b").charAt(0);
                pd.setVarLengthType(protocolNode.attributeValue("varLengthType", "b").charAt(0));
                pd.msgLenType = protocolNode.attributeValue("msgLenType", "i").charAt(0);

                if (pd.getVarLengthType() != 'b' && pd.getVarLengthType() != 's') {
                    throw new MagicException(
                            "varLengthType must be BCD or STRING");
                }

                pd.setFieldCount(Integer.parseInt(protocolNode.attributeValue("fieldCount", "64")));
                // Must be a positive multiple of 8: 128 passes, while 100 (remainder 4) and 0
                // fail.
                if (pd.getFieldCount() <= 0 || pd.getFieldCount() % 8 != 0) {
                    throw new MagicException(
                            "fieldCount must be multiple of 8");
                }
                pd.setActionField(Integer.parseInt(protocolNode.attributeValue("actionField", "3"))
                );
                pd.setPosIdPrefix(protocolNode.attributeValue("posIdPrefix", ""));
                pd.setEncoding(protocolNode.attributeValue("encoding", "UTF-8"));
                pd.setTpdu(protocolNode.attributeValue("tpdu",
                        "6000030000"));
                pd.hasTpdu = (protocolNode.attributeValue("hasTpdu", "true")
                        .equals("true"));

                // With hasTpdu false the TPDU length is set to 0 and the tpdu string goes
                // unchecked; otherwise it must be exactly 10 characters, like the default.
                if (!pd.hasTpdu) {
                    pd.setTpduLength(0);
                } else if (pd.getTpdu().length() != 10) {
                    throw new MagicException(
                            "tpdu length must be 10");
                }
                pd.setSuccessCode(protocolNode.attributeValue("successCode"
                        , "00"));
                pd.setErrorCode(protocolNode.attributeValue("errorCode",
                        "01"));
                pd.setMacField(Integer.parseInt(protocolNode.attributeValue("macField", "64"))
                );
                pd.setMacType(Integer.parseInt(protocolNode.attributeValue("macType", "2")));
                // macType is accepted only from 1 to 8.
                if (pd.getMacType() < 1 || pd.getMacType() > 8) {
                    throw new MagicException(" error macType");
                }

                // MAC field numbers are added directly into the set held by pd.
                parseMacFields(pd, protocolNode, pd.getMacPack());

            }
            // Also reached when the protocol element or its dataRef attribute is missing;
            // dataTypeFile is then empty or null in the message.
            if (pd.getDataTypes() == null) {
                throw new MagicException("dataType file not defined:"
                        + dataTypeFile);
            }

            List<Element> packageNodes = root.selectNodes("package");
            HashMap<String, PackageDef> packages = new HashMap<String, PackageDef>(
                    packageNodes.size());
            // All packages are collected before any handler is read, so a handler may name a
            // package defined later in the file.
            for (Element packageNode : packageNodes) {
                PackageDef def = new PackageDef();
                def.name = packageNode.attributeValue("name");
                def.send = packageNode.attributeValue("send");
                def.receive = packageNode.attributeValue("receive");

                if (packages.get(def.name) != null)
                    throw new MagicException("重复的Package名称");
                packages.put(def.name, def);
            }

            List<Element> handlerNodes = root.selectNodes("handler");
            HashMap<String, GWHandlerDef> result = new HashMap<String, GWHandlerDef>(
                    handlerNodes.size());
            for (Element handlerNode : handlerNodes) {
                String code = handlerNode.attributeValue("code");
                String strAction = handlerNode.attributeValue("action", "");
                String pack = handlerNode.attributeValue("package");
                String tradeType = handlerNode.attributeValue("tradeType",
                        "");
                String packageAction = handlerNode.attributeValue("packageAction"
                        , "");

                if (strAction == null || code == null) {
                    throw new MagicException("[code、action] must be defined");
                }
                GWHandlerDef handlerDef = new GWHandlerDef();
                handlerDef.code = code;
                handlerDef.action = strAction;
                handlerDef.tradeType = tradeType;
                handlerDef.packageAction = packageAction;

                // A handler with no package attribute leaves packageDef unset; naming an undefined
                // package fails the load.
                if (pack != null) {
                    handlerDef.packageDef = packages.get(pack);
                    if (handlerDef.packageDef == null)
                    	throw new MagicException("没有定义package:" + pack);
                }
                if (handlerNode.element("request") == null || handlerNode.element("response") == null) {
                    throw new MagicException(" no defined: "
                            + "  handler->(request|response)");
                }
                // refs is a comma list of data type numbers, each trimmed; refs="2, 3" adds types
                // 2 and 3 in that order, and a missing refs attribute fails the load.
                String refs = handlerNode.element("request").attributeValue(
                        "refs");
                for (String ref : refs.split(",")) {
                    handlerDef.paramDefs.add(pd.getDataTypes().get(
                            Integer.parseInt(ref.trim())));
                }
                refs = handlerNode.element("response").attributeValue("refs");
                for (String ref : refs.split(",")) {
                    handlerDef.resultDefs.add(pd.getDataTypes().get(
                            Integer.parseInt(ref.trim())));
                }
                // Duplicates are detected on uniqueId, so it has to be set before the lookup.
                handlerDef.setUniqueId();
                if (result.get(handlerDef.uniqueId) != null) {
                    throw new MagicException("重复的交易码");
                }
                result.put(handlerDef.uniqueId, handlerDef);
            }
            pd.handlers = result;
            return pd;
        } catch (Exception e) {
            throw new MagicException(
                    "fail to to load iso8583 config file : " + protocol, e);
        }
    }

    private void parseMacFields(GWProtocolDef pd, Element protocolNode, Set<Integer> macPack) {
        // Without macPack nothing is set here, not even macFilter.
        String macFields = protocolNode.attributeValue("macPack");
        if (macFields != null) {
            String[] macfield = macFields.split(",");
            for (String aMacfield : macfield) {
                macPack.add(Integer.parseInt(aMacfield.trim()));
            }

            String macFilter = protocolNode.attributeValue("macFilter");
            if (macFilter != null) {
                // Only the first byte of the value in the platform's default charset is kept; an
                // empty value has no byte and fails the load.
                pd.setMacFilter(macFilter.getBytes()[0]);
            } else {
            	pd.setMacFilter(null);
            }
        }
    }

    /**
     * Not synchronized: two threads that miss at once may both load the file, and the later put
     * wins.
     */
    public GWProtocolDef getProtocol(String protocolFile) {
        GWProtocolDef protocolDef = protocols
                .get(protocolFile);
        // A failed load throws before the put, so nothing is cached and the next call tries again;
        // loaded definitions are never removed here.
        if (protocolDef == null) {
        	protocolDef = loadProtocol(protocolFile);
            protocols.put(protocolFile, protocolDef);
        }
        return protocolDef;
    }
}
