/*
 * Holds the code and action lookup tables IFSFConfig builds for one protocol.
 */
package com.gd.si.ifsf;

import java.util.HashMap;

public class ProtocolDef {

    HashMap<String, String> actionToHandler = new HashMap<String, String>();
    HashMap<String, String> handlerToAction = new HashMap<String, String>();
}
