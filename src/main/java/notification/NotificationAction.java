/*
 * Notification action built with a fixed resource icon, a length-limited title, the given intent
 * and empty extras, with generated replies allowed and the action enabled.
 */
package notification;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

public final class NotificationAction {
    public final boolean allowGeneratedReplies;
    public final PendingIntent actionIntent;
    public boolean enabled;
    public IconCompat icon;
    public int iconResource;
    public final Bundle extras;
    public final CharSequence title;

    public NotificationAction(String title, PendingIntent actionIntent) {
        IconCompat icon = IconCompat.createWithResource(2131230853);
        Bundle extras = new Bundle();
        this.enabled = true;
        this.icon = icon;
        // iconResource is filled only when the icon is a resource icon; otherwise it keeps its
        // default 0.
        if (icon.getType() == IconCompat.TYPE_RESOURCE) {
            this.iconResource = icon.getResId();
        }
        // The title is stored after NotificationBuilder's length limit, not as passed.
        this.title = NotificationBuilder.limitCharSequenceLength(title);
        this.actionIntent = actionIntent;
        this.extras = extras;
        this.allowGeneratedReplies = true;
        this.enabled = true;
    }
}
