/*
 * Static wrappers around Android notification-channel, notification-builder, TextView auto-size
 * and foreground-service calls, so callers reach these platform APIs in one place.
 */
package app.channel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ralledex.proxy.MainActivity;

import ui.AutofillView;

public abstract class NotificationHelper {
    public static void enableAutofill(AutofillView autofillView) {
        autofillView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Builds notifications on the VPN channel id. The channel created by createVpnChannel with
     * that id must be registered before notifications posted on it are shown.
     */
    public static Notification.Builder vpnNotificationBuilder(Context context) {
        return new Notification.Builder(context, "ralledex_vpn_active");
    }

    public static Notification.Builder dataAlertBuilder(MainActivity mainActivity) {
        return new Notification.Builder(mainActivity, "ralledex_data_alerts");
    }

    /**
     * Both channel factories only build the objects, which take effect once registered with the
     * notification manager. The data-alert channel's description is set separately by
     * setChannelDescription.
     */
    public static NotificationChannel createDataAlertChannel() {
        return new NotificationChannel("ralledex_data_alerts", "Residential data alerts", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createVpnChannel(String name) {
        return new NotificationChannel("ralledex_vpn_active", name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Alerts when residential proxy data is running low");
    }

    public static void setUniformAutoSize(TextView textView, int minSize, int maxSize, int stepGranularity) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, stepGranularity, TypedValue.COMPLEX_UNIT_PX);
    }

    public static void setFontVariation(TextView textView, String settings) {
        textView.setFontVariationSettings(settings);
    }

    public static void setUniformPresetSizes(TextView textView, int[] sizes) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(sizes, TypedValue.COMPLEX_UNIT_PX);
    }

    /**
     * After startForegroundService, the started service must call startForeground soon, or the
     * system stops it.
     */
    public static void startVpnService(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }
}
