/* Stand-in for the V2ray library's config model: what startV2ray hands to the service. */
package dev.dev7.lib.v2ray.model;

import java.io.Serializable;
import java.util.ArrayList;

public class V2rayConfigModel implements Serializable {
    public String remark = "";
    public int applicationIcon;
    public int applicationIconActive;
    public boolean enableNotificationSound;
    public String fullJsonConfig;
    public String email;
    public String routingJson;
    public ArrayList<String> bypassApps;
}
