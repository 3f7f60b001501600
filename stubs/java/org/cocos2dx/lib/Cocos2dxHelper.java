// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxHelper: only the launch mode the
// activity hands to the engine before it starts.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /** LaunchMode of the launch intent (1 standalone, 2 platform); the engine logs it at start. */
    public static int sLaunchMode = 1;
}
