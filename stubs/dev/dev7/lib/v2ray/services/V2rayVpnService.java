/*
 * Stand-in for the V2ray library's VPN service: no core runs and no tunnel is made. It keeps the
 * connection state, shows the library's status notification and reports the state every second.
 */
package dev.dev7.lib.v2ray.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import dev.dev7.lib.v2ray.interfaces.StateListener;
import dev.dev7.lib.v2ray.model.V2rayConfigModel;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

public class V2rayVpnService extends Service implements StateListener {
    private NotificationService notificationService;
    private V2rayConstants.CORE_STATES coreState = V2rayConstants.CORE_STATES.IDLE;
    private V2rayConstants.CONNECTION_STATES connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            notificationService.trafficListener.onTrafficChangedEx(getUploadSpeed(), getDownloadSpeed(),
                    getUploadSpeedDirect(), getDownloadSpeedDirect(), 0, 0);
            sendState();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getSerializableExtra("V2RAY_SERVICE_COMMAND_EXTRA")
                == V2rayConstants.SERVICE_COMMANDS.STOP_SERVICE) {
            stop();
            return START_NOT_STICKY;
        }
        if (notificationService == null) notificationService = new NotificationService(this);
        notificationService.updateNotificationWithConfig(this,
                (V2rayConfigModel) intent.getSerializableExtra("V2RAY_SERVICE_CONFIG_EXTRA"));
        coreState = V2rayConstants.CORE_STATES.RUNNING;
        // CONNECTED is set straight away, with no core or tunnel started, whereas the library
        // reaches this state only once its core and tunnel are up.
        connectionState = V2rayConstants.CONNECTION_STATES.CONNECTED;
        handler.removeCallbacks(ticker);
        ticker.run();
        return START_NOT_STICKY;
    }

    private void stop() {
        handler.removeCallbacks(ticker);
        if (notificationService != null) notificationService.dismissNotification();
        coreState = V2rayConstants.CORE_STATES.STOPPED;
        connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
        sendState();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void sendState() {
        Intent intent = new Intent("V2RAY_SERVICE_STATICS_INTENT");
        intent.setPackage(getPackageName());
        intent.putExtra("STATE", connectionState);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public V2rayConstants.CORE_STATES getCoreState() {
        return coreState;
    }

    @Override
    public long getUploadSpeed() {
        // This is always 0 here because no core counts traffic, unlike the library, which reports
        // measured speed. The ticker still passes these zeros to the notification each second.
        return 0;
    }

    @Override
    public long getDownloadSpeed() {
        return 0;
    }

    @Override
    public V2rayConstants.CONNECTION_STATES getConnectionState() {
        return connectionState;
    }
}
