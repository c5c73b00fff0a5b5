/*
 * Parses a deployed ISO8583 protocol XML file into a ProtocolDef and caches it per file name.
 * loadProtocol first reads the protocol element's settings, applying defaults and range checks. It
 * then reads the package elements, then the handler elements, whose param and return field
 * definitions come from parseDataNode and parseBasicDataNode. The XML reader and getDataTypes are
 * inherited from ISOConfig. Any error during loading, including a failed check, reaches the caller
 * as a MagicException naming the file.
 */
package com.gd.si.iso8583;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.si.BasicDataDef;
import com.gd.si.DataDef;
import com.gd.si.ISOConfig;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * ISO8583配置文件类。
 *
 */
public class ISO8583Config extends ISOConfig {

    static Logger logger = Logger.getLogger(ISO8583Config.class);
    /**
     * Keyed by protocol file name; getProtocol fills it on first use.
     */
    protected Map<String, ProtocolDef> protocols = new HashMap<String, ProtocolDef>();

    private ProtocolDef loadProtocol(String protocol) {
        try {
            File file = MagicFactory.getDeployFile(protocol);
            if ((file == null) || (!file.exists())) {
                throw new MagicException("protocol " + protocol + " not found");
            }
            logger.debug(protocol + " is loaded");
            Document configDoc = saxReader.read(file);
            Element root = configDoc.getRootElement();

            ProtocolDef pd = new ProtocolDef();

            // Without a protocol element, or without its dataRef attribute, no data types are set
            // and the check after this block rejects the file.
            Element protocolNode = (Element) root.selectSingleNode("protocol");
            String dataTypeFile = "";
            if (protocolNode != null) {
                dataTypeFile = protocolNode.attributeValue("dataRef");
                if (dataTypeFile != null) {
                    pd.setDataTypes(getDataTypes(dataTypeFile));
                }

                pd.setVerify("true".equals(protocolNode.attributeValue("verify")));
                String nomac = protocolNode.attributeValue("nomac");
                if (nomac != null) {
                    Set<String> set = new HashSet<String>();
                    // Split on commas without trimming, so spaces around names stay part of each
                    // entry.
                    set.addAll(Arrays.asList(nomac.split(",")));
                    pd.setNoMac(set);
                }

                // Unset numeric attributes fall back to the defaults given here; a non-numeric
                // value makes parseInt throw.
                pd.setErrorField(Integer.parseInt(protocolNode.attributeValue("errorField", "63")));
                pd.setRetCodeField(Integer.parseInt(protocolNode.attributeValue("retCodeField", "39")));
                pd.setPosField(Integer.parseInt(protocolNode.attributeValue("posField", "41")));
                // Only the first character is kept, and it must be 'b' or 's'; for example "bcd"
                // passes as 'b' while "x" is rejected.
                pd.setMsgIdType(protocolNode.attributeValue("msgIdType", "b").charAt(0));
                if ((pd.getMsgIdType() != 'b') && (pd.getMsgIdType() != 's')) {
                    throw new MagicException("msgIdType must be BCD or STRING");
                }
                pd.setVarLengthType(protocolNode.attributeValue("varLengthType", "b").charAt(0));
                if ((pd.getVarLengthType() != 'b') && (pd.getVarLengthType() != 's')) {
                    throw new MagicException("varLengthType must be BCD or STRING");
                }

                pd.setFieldCount(Integer.parseInt(protocolNode.attributeValue("fieldCount", "64")));
                // Must be positive and divisible by 8, so 64 or 128 pass while 60 or 0 fail.
                if ((pd.getFieldCount() <= 0) || ((pd.getFieldCount() % 8) != 0)) {
                    throw new MagicException("fieldCount must be multiple of 8");
                }

                pd.setActionField(Integer.parseInt(protocolNode.attributeValue("actionField", "3")));

                pd.setPosIdPrefix(protocolNode.attributeValue("posIdPrefix", ""));
                pd.setEncoding(protocolNode.attributeValue("encoding", "UTF-8"));
                pd.setTpdu(protocolNode.attributeValue("tpdu", "6000030000"));
                // Checked by character count, so the value must be exactly 10 characters.
                if (pd.getTpdu().length() != 10) {
                    throw new MagicException("tpdu length must be 10");
                }
                pd.setSuccessCode(protocolNode.attributeValue("successCode", "00000"));
                pd.setErrorCode(protocolNode.attributeValue("errorCode", "00001"));
                pd.setMacField(Integer.parseInt(protocolNode.attributeValue("macField", "64")));

                pd.setMacType(Integer.parseInt(protocolNode.attributeValue("macType", "2")));
                // Accepts 1 through 8 inclusive.
                if ((pd.getMacType() < 1) || (pd.getMacType() > 8)) {
                    throw new MagicException(" error macType");
                }

                String macFields = protocolNode.attributeValue("macPack");
                if (macFields != null) {
                    // Each comma-separated entry must parse as an int and is appended to the
                    // existing macPack list.
                    String[] macfield = macFields.split(",");
                    for (String aMacfield : macfield) {
                        pd.getMacPack().add(Integer.parseInt(aMacfield));
                    }

                    // macFilter is read only when macPack is present, and only its first byte in
                    // the default charset is kept.
                    String macFilter = protocolNode.attributeValue("macFilter");
                    if (macFilter != null) {
                        pd.setMacFilter(macFilter.getBytes()[0]);
                    } else {
                        pd.setMacFilter(null);
                    }
                }

            }

            if (pd.getDataTypes() == null) {
                throw new MagicException("dataType file not defined:" + dataTypeFile);
            }

            @SuppressWarnings("unchecked")
            List<Element> packageNodes = root.selectNodes("package");
            // Keyed by the name attribute; a repeated name keeps the last element.
            HashMap<String, PackageDef> packages = new HashMap<String, PackageDef>(packageNodes.size());
            for (Element packageNode : packageNodes) {
                PackageDef def = new PackageDef();
                def.name = packageNode.attributeValue("name");
                def.send = packageNode.attributeValue("send");
                def.receive = packageNode.attributeValue("receive");
                packages.put(def.name, def);
            }

            @SuppressWarnings("unchecked")
            List<Element> handlerNodes = root.selectNodes("handler");
            HashMap<String, HandlerDef> result = new HashMap<String, HandlerDef>(handlerNodes.size());
            for (Element handlerNode : handlerNodes) {
                String code = handlerNode.attributeValue("code");
                String strAction = handlerNode.attributeValue("action");
                String pack = handlerNode.attributeValue("package");
                if ((strAction == null) || (code == null)) {
                    throw new MagicException("[code、action] must be defined");
                }

                HandlerDef handlerDef = new HandlerDef();
                handlerDef.code = code;
                handlerDef.action = strAction;

                // A handler may omit package, but a named package must be defined by a package
                // element above.
                if (pack != null) {
                    handlerDef.packageDef = packages.get(pack);
                    if (handlerDef.packageDef == null) {
                        throw new MagicException("没有定义package:" + pack);
                    }
                }

                @SuppressWarnings("unchecked")
                List<Element> paramList = handlerNode.selectNodes("param");
                for (Element paramNode : paramList) {
                    handlerDef.paramDefs.add(parseDataNode(paramNode));
                }

                // The return element is optional; without it resultDef stays null.
                Element resultNode = (Element) handlerNode.selectSingleNode("return");
                if (resultNode != null) {
                    handlerDef.resultDef = parseDataNode(resultNode);
                }

                // One map holds each handler under both its code and its action, so either can
                // look it up; a key shared with an earlier entry is overwritten.
                result.put(handlerDef.code, handlerDef);
                result.put(strAction, handlerDef);
            }
            pd.handlers = result;
            return pd;
        } catch (Exception e) {
            // Wraps every failure, including the MagicExceptions thrown above, so callers see one
            // message naming the file.
            throw new MagicException("fail to to load iso8583 config file : " + protocol, e);
        }
    }

    /**
     * Chooses the definition by attributes. A ref gives a BasicDataDef at that reference with the
     * given format and a length defaulting to 0. Type 'o' gives an object whose children may be
     * ref, basic or at most one 'c'; type 'c' gives a collection whose children are all basic;
     * anything else is basic. A node with neither ref nor type fails on the null type.
     */
    DataDef parseDataNode(Element paramNode) {
        char type;
        String strType = paramNode.attributeValue("type");
        String ref = paramNode.attributeValue("ref");
        // '_' only marks the ref case for the branches below and is not stored.
        type = ref != null ? '_' : strType.charAt(0);
        if (ref != null) { // 自定义域。
            return new BasicDataDef(paramNode.attributeValue("name"),
                    Integer.parseInt(ref),
                    paramNode.attributeValue("format"),
                    Integer.parseInt(paramNode.attributeValue("length", "0")));
        } else if (type == 'o') {      // 对象类型。
            ComplexDataDef complex = new ComplexDataDef();
            complex.type = type;
            complex.name = paramNode.attributeValue("name");
            complex.sClass = paramNode.attributeValue("class");
            String strLength = paramNode.attributeValue("length");
            if (strLength != null) {
                // Without a length attribute the object keeps length -1.
                complex.length = Integer.parseInt(strLength);
            }
            @SuppressWarnings("unchecked")
            List<Element> localParamList = paramNode.selectNodes("param");
            int colOcc = 0;
            for (Element localParamNode : localParamList) {
                String childType = localParamNode.attributeValue("type");
                String ref1 = localParamNode.attributeValue("ref");
                char t = ref1 != null ? '_' : childType.charAt(0);
                if (ref1 != null) { // 自定义域。
                    BasicDataDef param = new BasicDataDef(localParamNode.attributeValue("name"),
                            Integer.parseInt(ref1),
                            localParamNode.attributeValue("format"),
                            Integer.parseInt(localParamNode.attributeValue("length", "0")));
                    complex.paramDefs.add(param);
                } else if (t == 'o') {
                    // Objects cannot nest other objects.
                    throw new MagicException("");
                } else if (t == 'c') {
                    // A second collection child in the same object is rejected.
                    if (++colOcc > 1) {
                        throw new MagicException("");
                    }
                    // The collection child recurses through the 'c' branch, so its own children
                    // must be basic.
                    complex.paramDefs.add(parseDataNode(localParamNode));
                } else {
                    complex.paramDefs.add(parseBasicDataNode(localParamNode));
                }
            }
            return complex;
        } else if (type == 'c') {
            ComplexDataDef complex = new ComplexDataDef();
            complex.type = type;
            complex.name = paramNode.attributeValue("name");
            complex.sClass = paramNode.attributeValue("class");
            String strLength = paramNode.attributeValue("length");
            if (strLength != null) {
                complex.length = Integer.parseInt(strLength);
            }
            @SuppressWarnings("unchecked")
            List<Element> localParamList = paramNode.selectNodes("param");
            for (Element localParamNode : localParamList) {
                // Every child is parsed as a basic field from its type and length attributes; ref
                // is not read at this level.
                complex.paramDefs.add(parseBasicDataNode(localParamNode));
            }
            return complex;
        } else {
            return parseBasicDataNode(paramNode);
        }
    }

    /**
     * Builds a plain field from name, type, length and format, with reference 0. Type 'o' or 'c'
     * is rejected, and a missing type or length attribute throws.
     */
    BasicDataDef parseBasicDataNode(Element paramNode) {
        BasicDataDef param = new BasicDataDef(paramNode.attributeValue("name"), 0, null, 0);
        param.setType(paramNode.attributeValue("type").charAt(0));
        if ((param.getType() == 'o') || (param.getType() == 'c')) {
            throw new MagicException("error  type");
        } else {
            param.setLength(Integer.parseInt(paramNode.attributeValue("length")));
            param.setFormat(paramNode.attributeValue("format"));
            return param;
        }
    }

    /**
     * Loads on a cache miss and stores the result; a failed load throws before put, so it is
     * retried on the next call.
     */
    public ProtocolDef getProtocol(String protocolFile) {
        ProtocolDef protocolDef = protocols.get(protocolFile);
        if (protocolDef == null) {
            protocolDef = loadProtocol(protocolFile);
            protocols.put(protocolFile, protocolDef);
        }
        return protocolDef;
    }
}
