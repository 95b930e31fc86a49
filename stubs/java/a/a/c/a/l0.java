// Stand-in for the support library's NotificationCompat (obfuscated a.a.c.a.l0): the builder c_2 and the big
// text style b_2 hand the work on to android.app.Notification.Builder and Notification.BigTextStyle.
package a.a.c.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class l0 {

    public static class c_2 {
        final Notification.Builder builder;
        /** Large icon. */
        public Bitmap g;
        /** Holds the small icon (M.icon). */
        public Notification M = new Notification();
        /** Content intent. */
        public PendingIntent d;
        /** Group key. */
        public String s;

        public c_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** setContentTitle. */
        public c_2 b(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText. */
        public c_2 c(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setStyle. */
        public c_2 a(b_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        /** setAutoCancel. */
        public c_2 a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setSound. */
        public c_2 a(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        /** setTicker. */
        public c_2 a(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** build. */
        public Notification a() {
            return builder.setLargeIcon(g).setSmallIcon(M.icon).setContentIntent(d).setGroup(s).build();
        }
    }

    public static class b_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText. */
        public b_2 a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
