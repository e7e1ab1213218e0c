/*
 * Stand-in for the V2ray library's controller: the library is served by no registry here and its
 * core can't run. It keeps the connection state and drives V2rayVpnService, which makes no tunnel.
 */
package dev.dev7.lib.v2ray;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;

import dev.dev7.lib.v2ray.model.V2rayConfigModel;
import dev.dev7.lib.v2ray.services.V2rayVpnService;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

public class V2rayController {
    private static int iconNormal = android.R.drawable.sym_def_app_icon;
    private static int iconActive = android.R.drawable.sym_def_app_icon;
    private static String defaultRemark = "";
    private static volatile V2rayConstants.CONNECTION_STATES connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    private static Context receiverContext;

    public static void init(Context context, int iconNormal, int iconActive, String remark) {
        V2rayController.iconNormal = iconNormal;
        V2rayController.iconActive = iconActive;
        defaultRemark = remark;
    }

    /** Keeps the state in step with the service's status broadcasts; once per application. */
    public static synchronized void registerReceivers(Context context) {
        Context app = context.getApplicationContext();
        if (app == receiverContext) return;
        receiverContext = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Object state = intent.getSerializableExtra("STATE");
                if (state != null) connectionState = (V2rayConstants.CONNECTION_STATES) state;
            }
        }, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startV2ray(Context context, String remark, String config, String email,
                                  String routingJson, ArrayList<String> bypassApps) {
        V2rayConfigModel model = new V2rayConfigModel();
        model.remark = remark == null || remark.isEmpty() ? defaultRemark : remark;
        model.applicationIcon = iconNormal;
        model.applicationIconActive = iconActive;
        model.fullJsonConfig = config;
        model.email = email;
        model.routingJson = routingJson;
        model.bypassApps = bypassApps;
        connectionState = V2rayConstants.CONNECTION_STATES.CONNECTING;
        Intent intent = new Intent(context, V2rayVpnService.class);
        intent.putExtra("V2RAY_SERVICE_COMMAND_EXTRA", V2rayConstants.SERVICE_COMMANDS.START_SERVICE);
        intent.putExtra("V2RAY_SERVICE_CONFIG_EXTRA", model);
        context.startForegroundService(intent);
    }

    public static void stopV2ray(Context context) {
        Intent intent = new Intent(context, V2rayVpnService.class);
        intent.putExtra("V2RAY_SERVICE_COMMAND_EXTRA", V2rayConstants.SERVICE_COMMANDS.STOP_SERVICE);
        context.startService(intent);
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return connectionState;
    }

    /** No tunnel exists to measure through: TCP connect time in ms to the link's host and port, -1 on failure. */
    public static long getV2rayServerDelay(String config) {
        try (Socket socket = new Socket()) {
            URI uri = new URI(config.trim());
            long start = System.nanoTime();
            // The config is read as a link URI and only its host and port are used for a direct
            // connection, unlike the library, which measures delay by running the config in its
            // core. A full JSON config has no URI form, so it always gives -1 here.
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }
}
