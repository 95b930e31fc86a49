/*
 * Makes a single attempt to report a message as read with the stored registration token; on a
 * non-null reply it removes the message from the given queue and saves it as the read list.
 */
package app.push;

import org.json.JSONArray;

import app.helper.ApiClient;
import app.push2.PushListStore;

public final class RetryReadTask implements Runnable {
    public final String message;
    public final JSONArray queue;

    public RetryReadTask(String message, JSONArray queue) {
        this.message = message;
        this.queue = queue;
    }

    @Override
    public void run() {
        String token = PushClient.getPreferences(PushClient.context).getString("registration_id", "");

        if (ApiClient.readMessage(token, message) != null) {
            // remove the specific message in list
            PushClient.removeString(queue, message);
            PushListStore.saveReadPushList(queue);
        }
    }
}
