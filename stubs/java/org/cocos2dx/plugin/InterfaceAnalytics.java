// Stand-in for Cocos plugin-x's org.cocos2dx.plugin.InterfaceAnalytics: the analytics plugin's
// interface, with the one call the app's analytics plugin serves (MCAgent hands one out).
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceAnalytics {
    void logEvent(String eventId, Hashtable<String, String> paramMap);
}
