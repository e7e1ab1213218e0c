/*
 * Builds and maintains the single foreground notification that keeps a service in the foreground.
 * The constructor creates two notification channels, a silent one and one with sound. It builds
 * the notification with an open-app tap target and a stop action, then promotes the service to the
 * foreground. updateNotificationWithConfig later applies the title, icons and channel from a
 * config. The nested traffic listener rewrites the text on every speed report until
 * dismissNotification clears isNotificationOnGoing.
 */
package dev.dev7.lib.v2ray.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import dev.dev7.lib.v2ray.interfaces.TrafficListener;
import dev.dev7.lib.v2ray.model.V2rayConfigModel;
import dev.dev7.lib.v2ray.utils.Utilities;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

public class NotificationService {

    /**
     * Checked for null before each use, since the constructor takes it from getSystemService
     * without a check.
     */
    private NotificationManager mNotificationManager;
    private final NotificationCompat.Builder notificationBuilder;
    /**
     * Shared by startForeground, every notify and cancel, so each update replaces the same
     * notification instead of adding one.
     */
    private final int NOTIFICATION_ID = 1;
    private String currentRemark = "SLK VPN";
    /**
     * Both icon fields stay zero until updateNotificationWithConfig copies them from a config.
     */
    private int iconNormal;
    private int iconActive;
    /**
     * Set true once the service is in the foreground and false by dismissNotification; the traffic
     * listener posts nothing while it is false.
     */
    public boolean isNotificationOnGoing;

    /**
     * Overrides both methods because the interface default of onTrafficChangedEx calls
     * onTrafficChanged; without this override the two methods would call each other endlessly.
     */
    public TrafficListener trafficListener = new TrafficListener() {
        @Override
        public void onTrafficChanged(long upVpn, long downVpn, long upTotal, long downTotal) {
            // Callers that only know VPN traffic get direct speeds of zero, so the direct line
            // still appears with zero values.
            onTrafficChangedEx(upVpn, downVpn, 0, 0, upTotal, downTotal);
        }

        @Override
        public void onTrafficChangedEx(long upVpn, long downVpn,
                                      long upDirect, long downDirect,
                                      long upTotal, long downTotal) {
            // Stops late traffic reports from re-posting a notification that dismissNotification
            // has already cancelled.
            if (mNotificationManager == null || notificationBuilder == null || !isNotificationOnGoing) {
                return;
            }

            String vpnLine = "VPN: ↓ " + Utilities.parseTraffic(downVpn, false, true)
                    + "  ↑ " + Utilities.parseTraffic(upVpn, false, true);
            String directLine = "Прямой: ↓ " + Utilities.parseTraffic(downDirect, false, true)
                    + "  ↑ " + Utilities.parseTraffic(upDirect, false, true);
            String totalLine = "Сессия: " + Utilities.parseTraffic(downTotal + upTotal, false, false);

            // Expanded view: 3 lines
            String bigText = vpnLine + "\n" + directLine + "\n" + totalLine;
            // Collapsed view: compact single line
            String shortText = "VPN: ↓" + Utilities.parseTraffic(downVpn, false, true)
                    + " | Прямой: ↓" + Utilities.parseTraffic(downDirect, false, true);

            // Any nonzero speed in either path counts as active; for example downDirect 512 with
            // all VPN speeds 0 still gives the accent color and active icon.
            if (downVpn > 0 || upVpn > 0 || downDirect > 0 || upDirect > 0) {
                notificationBuilder.setColor(Color.parseColor("#00C6FF"));
                notificationBuilder.setSmallIcon(iconActive);
            } else {
                notificationBuilder.setColor(Color.LTGRAY);
                notificationBuilder.setSmallIcon(iconNormal);
            }

            notificationBuilder.setContentTitle(currentRemark);
            notificationBuilder.setContentText(shortText);
            notificationBuilder.setStyle(
                    new NotificationCompat.BigTextStyle().bigText(bigText)
            );

            // Posting under the same ID replaces the shown notification, and setOnlyAlertOnce
            // keeps these frequent updates from alerting again.
            mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    };

    public NotificationService(Service service) {
        this.mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // 1. Intent open app
        Intent openIntent = service.getPackageManager()
                .getLaunchIntentForPackage(service.getApplicationInfo().packageName);
        // The action lets the launched activity tell that it was opened from this notification;
        // CLEAR_TASK restarts the app's task instead of resuming it.
        openIntent.setAction("APP_OPEN_FROM_V2RAY_NOTIFICATION_INTENT");
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent bringAppIntent = PendingIntent.getActivity(
                service, 0, openIntent, judgeForNotificationFlag()
        );

        // 2. Intent stop service
        Intent stopIntent = new Intent(service, service.getClass());
        // The explicit package and the STOP_SERVICE extra route the stop button back to this same
        // service class as a command.
        stopIntent.setPackage(service.getPackageName());
        stopIntent.putExtra("V2RAY_SERVICE_COMMAND_EXTRA", V2rayConstants.SERVICE_COMMANDS.STOP_SERVICE);
        PendingIntent stopServicePendingIntent = PendingIntent.getService(
                service, 0, stopIntent, judgeForNotificationFlag()
        );

        // 3. Create channels
        createNotificationChannelID(service, false);
        // Both channels exist before any config arrives, because the app cannot change a channel's
        // sound or importance after creating it. Toggling sound therefore means switching channel
        // ID.
        createNotificationChannelID(service, true);

        // 4. Builder starts on the silent channel
        notificationBuilder = new NotificationCompat.Builder(service, "SKYNET_CHANNEL_SILENT_V5");

        notificationBuilder
                .setContentTitle("SLK VPN")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentText("Подключение...")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(bringAppIntent)
                .setDefaults(0)
                // Stop button in notification
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "ОТКЛЮЧИТЬ", stopServicePendingIntent);

        // IMMEDIATE asks Android 12+ to show the notification at once rather than after its usual
        // short delay for foreground services.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        } else {
            notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFAULT);
        }

        // 5. Start foreground (with service type on API 34+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 startForeground must declare a foreground service type.
            service.startForeground(
                    NOTIFICATION_ID,
                    notificationBuilder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            );
        } else {
            service.startForeground(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Only after startForeground succeeds do traffic updates start redrawing the notification.
        isNotificationOnGoing = true;
    }

    /**
     * A null config leaves the notification as built by the constructor.
     */
    public void updateNotificationWithConfig(Service service, V2rayConfigModel config) {
        if (config == null) return;

        currentRemark = config.remark;
        iconNormal = config.applicationIcon;
        iconActive = config.applicationIconActive;

        String channelId = config.enableNotificationSound
                ? "SKYNET_CHANNEL_SOUND_V5"
                : "SKYNET_CHANNEL_SILENT_V5";
        // On Android 8+ the channel's own sound and importance decide alerting; the setSound and
        // setPriority calls below matter only on older releases.
        notificationBuilder.setChannelId(channelId);

        notificationBuilder.setContentTitle(currentRemark);
        notificationBuilder.setSmallIcon(iconNormal);
        notificationBuilder.setColor(Color.LTGRAY);

        if (config.enableNotificationSound) {
            Uri soundUri = Uri.parse("android.resource://" + service.getPackageName() + "/raw/pip");
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            notificationBuilder.setSound(null);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        // Re-posts right away, so the remark and normal icon show before the first traffic report.
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void createNotificationChannelID(Service service, boolean sound) {
        String channelId = sound ? "SKYNET_CHANNEL_SOUND_V5" : "SKYNET_CHANNEL_SILENT_V5";
        // Importance is high for the sound channel so it can play its sound, and low for the
        // silent channel.
        int importance = sound ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel = new NotificationChannel(
                channelId,
                "Статус SKYNET " + (sound ? "(звук)" : "(тихо)"),
                importance
        );

        if (sound) {
            Uri pipSound = Uri.parse("android.resource://" + service.getPackageName() + "/raw/pip");
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(pipSound, audioAttributes);
        } else {
            channel.setSound(null, null);
        }

        channel.setLightColor(Color.BLUE);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // When the manager lookup failed the channel is built but never registered.
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Only cancels the notification; it does not take the service out of the foreground.
     */
    public void dismissNotification() {
        if (this.mNotificationManager != null) {
            // Cleared before cancel so a concurrent traffic update does not post the notification
            // again.
            this.isNotificationOnGoing = false;
            this.mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Android 12+ requires a mutability flag; UPDATE_CURRENT refreshes the extras of a matching
     * existing PendingIntent.
     */
    private int judgeForNotificationFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
