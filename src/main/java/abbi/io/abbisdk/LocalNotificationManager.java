/*
 * Turns promotion content into system notifications; tapping one launches the app with the
 * promotion id and the trigger as extras. setPromotions() walks an object that maps ids to content
 * and skips ids already in the in-memory shown set. It builds each remaining notification and
 * posts it under its id. One instance holds the application context and that set, so the once-only
 * rule lasts until the process ends.
 */
package abbi.io.abbisdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds and shows the local notifications of notification promotions (type 3): the content's
 * "title" and "text", opening the app when tapped. Each promotion is shown once per process.
 */
public class LocalNotificationManager {

    private static final String CHANNEL_ID = "abbi_local_notifications";
    private static LocalNotificationManager instance;

    private final Context context;
    private final Set<String> shown = new HashSet<>();

    private LocalNotificationManager(Context context) {
        // Keeps the application context, so the singleton holds no activity; the context from the
        // first getInstance call is the one used afterwards.
        this.context = context.getApplicationContext();
    }

    public static synchronized LocalNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalNotificationManager(context);
        }
        return instance;
    }

    /**
     * Shows the promotions (id to content) not shown yet.
     */
    public synchronized void setPromotions(JSONObject promotions) {
        Iterator<String> ids = promotions.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject content = promotions.optJSONObject(id);
            // add() returns false for an id seen before. An entry that is not an object is skipped
            // and is not marked as shown.
            if (content != null && shown.add(id)) {
                // Ids must be numeric text, or Long.parseLong throws out of this method.
                showNotification(Long.parseLong(id), buildNotification(id, content, PromotionKey.Callback.DEFAULT));
            }
        }
    }

    public Notification buildNotification(String promotionId, JSONObject content, PromotionKey.Callback callback) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent();
        }
        launch.putExtra("promotion_id", promotionId);
        launch.putExtra("trigger", callback.value);
        // The request code is the id's hash, which gives each promotion its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent open = PendingIntent.getActivity(context, promotionId.hashCode(), launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists with these values does nothing, so this can
            // run on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(content.optString("title"))
                .setContentText(content.optString("text"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
    }

    public void showNotification(long promotionId, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is narrowed to int, and posting again with the same id replaces the earlier
        // notification.
        manager.notify((int) promotionId, notification);
    }
}
