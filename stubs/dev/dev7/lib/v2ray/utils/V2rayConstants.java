/* Stand-in for the V2ray library's constants: the states and commands its callers name. */
package dev.dev7.lib.v2ray.utils;

public class V2rayConstants {
    public enum CONNECTION_STATES { CONNECTED, CONNECTING, DISCONNECTED }

    public enum CORE_STATES { RUNNING, IDLE, STOPPED }

    public enum SERVICE_COMMANDS { START_SERVICE, STOP_SERVICE }
}
