/*
 * Stand-in for the channel framework's result callback (the framework that hosts the plug-in can't be had here).
 */
package prj.chameleon.channelapi;

import org.json.JSONObject;

public interface IDispatcherCb {
    void onFinished(int retCode, JSONObject data);
}
