/*
 * Writes a log message either to standard output or, at error level, to the logger named
 * "message". The choice comes from the isTest property, which is read once when the class loads.
 * The map overload flattens the entries into one line before logging it.
 */
package com.gd.si.log;

import com.gd.magic.MagicFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {
    static Logger logger = LoggerFactory.getLogger("message");
    static boolean isTest = "true".equalsIgnoreCase(MagicFactory.getProperty("isTest"));

    public static void logMessage(String msg) {
        if (isTest) {
            System.out.println(msg);
        } else {
            logger.error(msg);
        }
    }

    public static void logMessage(String head, Map request) {
        if (null == request) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        if (head != null) {
            stringBuilder.append(head);
        }
        for (Object key : request.keySet()) {
            // Each entry becomes key=value plus a trailing comma, so head "h:" with {a=1} logs
            // "h:a=1,"; entry order follows the map's key set.
            stringBuilder.append(key).append("=").append(request.get(key)).append(",");
        }
        logMessage(stringBuilder.toString());
    }
}
