/*
 * Subclass that reuses the parent's request handling unchanged. It adds its own logger, a helper
 * field the inherited methods do not read, and an empty shutdown hook.
 */
package com.gd.si.gw.gw8583;

import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;

import org.apache.log4j.Logger;

public class GWCache8583Service extends GW8583Service {
    public GWCache8583Service() {
    }

    static Logger logger = Logger.getLogger(GWCache8583Service.class);

    MagicHelper helper = MagicFactory.getHelper();

    public void onShutdown() {

    }
}
