/*
 * Carries out one message action on its own thread. run opens a URL message's address in a viewer
 * activity or posts a notification message to the status bar, and does nothing for other action
 * types or a null one. The notification's icon resource, its one-line length limit and its
 * optional tap activity all come from ServiceManager.
 */
package au.com.melmeren.point.net.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import au.com.melmeren.application.model.data.NotificationMessage;
import au.com.melmeren.application.model.data.UrlMessage;
import au.com.melmeren.rules.model.action.Action;

import java.util.Random;

final class NotificationTask extends Thread {

    private static final String TAG = NotificationTask.class.getSimpleName();

    private final Context context;
    private final Action message;
    private final MessageHandler handler;

    public NotificationTask(Context context, Action message, MessageHandler handler) {
        this.context = context;
        this.message = message;
        this.handler = handler;
    }

    /**
     * An invalid URL is retried once as rewritten by URLUtil.guessUrl, if that makes it valid.
     */
    private void openUrl(final String url){
        if(URLUtil.isValidUrl(url)){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            // The activity is started from the application context rather than from an activity,
            // which requires the new-task flag.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            this.context.getApplicationContext().startActivity(intent);

        } else {
            String guessed = URLUtil.guessUrl(url);
            if (URLUtil.isValidUrl(guessed)) openUrl(guessed);
        }
    }

    private void showNotification(String title, String body, String customData, int icon) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context);

        // A null title or body becomes a single space so the builder and the length check below
        // always get a string; -1 is the no-icon sentinel also used by ServiceManager.
        if (title == null) title = " ";
        if (body == null) body = " ";
        if (icon == -1) icon = android.R.drawable.ic_notification_overlay;  //default icon

        notificationBuilder.setContentTitle(title);

        // Bodies under the one-line limit (50 characters in ServiceManager) go in the content
        // text; longer ones use the expandable big-text style so they are not cut to a single
        // line.
        if (body.length() < ServiceManager.MAX_CHARS_FOR_ONE_LINE_NOTIFICATION) {
            notificationBuilder.setContentText(body);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            notificationBuilder.setStyle(bigTextStyle);
        }
        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setAutoCancel(true);

        if (ServiceManager.getInstance(this.context).getNotificationActivity() != null) {
            Intent intent = new Intent(this.context, ServiceManager.getInstance(this.context).getNotificationActivity());

            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent for this activity intent.
            PendingIntent pi =
                    PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pi);
        }

        // every notification is shown with a different number
        // The ID is a random 0–999 plus the low 32 bits of the current time in milliseconds,
        // wrapping on overflow. For example, a time part of 5,000 and a draw of 42 give 5,042.
        int notificationID = new Random().nextInt(1000) + (int) System.currentTimeMillis();

        NotificationManager notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationID, notification);
    }

    /**
     * Uses the icon resource configured in ServiceManager, which is -1 (the default icon) unless
     * the application set one.
     */
    void handle(NotificationMessage message){
        showNotification(message.getTitle(), message.getBody(), message.getCustomData(), ServiceManager.getInstance(context).getNotificationResourceID());
    }

    @Override
    public void run() {
        if (this.message == null) {
            return;
        }

        // A URL message whose URL is null or empty is ignored.
        if (this.message instanceof UrlMessage) {
            UrlMessage urlMessage = (UrlMessage) this.message;
            if (!TextUtils.isEmpty(urlMessage.getUrl())) {
                openUrl(urlMessage.getUrl());
            }
        } else if (this.message instanceof NotificationMessage) {
            handle((NotificationMessage) this.message);
        }
    }

}
