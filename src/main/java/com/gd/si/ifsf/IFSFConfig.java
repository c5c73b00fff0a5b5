/*
 * Reads a deployed protocol XML file, turns its handler elements into two lookup tables held in a
 * ProtocolDef, and caches one ProtocolDef per file name. getProtocol is the entry point and calls
 * loadProtocol only on a cache miss. Because getProtocol is synchronized, concurrent first
 * requests for one file load it once. Any problem while loading, including a missing file or
 * missing handler attributes, surfaces as a MagicException naming the protocol.
 */
package com.gd.si.ifsf;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.ServiceHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * IFSF协议配置类。
 *
 */
public class IFSFConfig {

    static Logger logger = Logger.getLogger(IFSFConfig.class);

    SAXReader saxReader = new SAXReader();

    /**
     * Keyed by protocol file name and filled only by getProtocol.
     */
    protected Map protocols = new HashMap();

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

            @SuppressWarnings("unchecked")
            List<Element> handlerNodes = root.selectNodes("handler");
            HashMap result = new HashMap(handlerNodes.size());
            HashMap result2 = new HashMap(handlerNodes.size());

            ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
            for (Element handlerNode : handlerNodes) {
                String code = handlerNode.attributeValue("code");
                String strAction = handlerNode.attributeValue("action");
                // Both attributes are required, and a single incomplete element fails the whole
                // file.
                if ((strAction == null) || (code == null)) {
                    throw new MagicException("[code、action] must be defined");
                }
                // Keyed by the code, storing the action name that ServiceHelper resolves for the
                // action string; a repeated code keeps the last entry.
                result.put(code, serviceHelper.getMethodDef(strAction).getActionName());
                // Reverse table from the raw action string to its code.
                result2.put(strAction, code);
            }
            pd.actionToHandler = result;
            pd.handlerToAction = result2;
            return pd;
        } catch (Exception e) {
            throw new MagicException("fail to to load ifsf config file : " + protocol, e);
        }
    }

    /**
     * Loads a protocol once and caches it by file name.
     */
    public synchronized ProtocolDef getProtocol(String protocolFile) {
        ProtocolDef protocolDef = (ProtocolDef) this.protocols.get(protocolFile);
        if (protocolDef == null) {
            // A failed load throws before put, so nothing is cached and the next call retries.
            protocolDef = loadProtocol(protocolFile);
            this.protocols.put(protocolFile, protocolDef);
        }
        return protocolDef;
    }
}
