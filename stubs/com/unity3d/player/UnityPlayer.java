// Stand-in for Unity's player, the host that loads this plugin; Unity itself is not rebuilt.
// It has the one member the plugin calls, by reflection, and prints each delivered call as a line.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only prints; Unity calls the named GameObject's method.
        System.out.println("UnitySendMessage\t" + gameObject + "\t" + methodName + "\t" + message);
    }
}
