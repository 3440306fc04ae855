/*
 * Stand-in for the channel framework's user record (the framework that hosts the plug-in can't be had here).
 */
package prj.chameleon.channelapi;

public class UserInfo {
    public String uid;
    public String name;
    public String sessionID;
}
