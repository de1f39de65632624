// Stand-in for the Egret runtime's interface type, which is not served.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
