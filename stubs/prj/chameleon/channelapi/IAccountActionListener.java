/*
 * Stand-in for the channel framework's account listener (the framework that hosts the plug-in can't be had here).
 */
package prj.chameleon.channelapi;

public interface IAccountActionListener {
    void onAccountLogout();
}
