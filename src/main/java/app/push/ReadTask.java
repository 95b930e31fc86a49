package app.push;

import android.os.Build;

import org.json.JSONArray;

import app.helper.ApiClient;
import app.push2.PushListStore;

public final class ReadTask implements Runnable {
    public final String message;

    public ReadTask(String message) {
        this.message = message;
    }

    @Override
    public void run() {
        // put message into read push list
        JSONArray qRead = PushListStore.loadReadPushList();
        // A message already in the list is not added twice, but the status call below still runs.
        if (!PushClient.containsString(qRead, message)) {
            // With 10 or more entries the oldest is dropped first, so the list never exceeds 10.
            if (qRead.length() >= 10) {  // store the latest 10 item
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    qRead.remove(0);  // remove the oldest one
                } else {
                    // workaround to replace JSONArray.remove() which needs 4.4 (API 19) above
                    PushClient.removeAt(0, qRead);
                }
            }
            qRead.put(message);  // add the latest push
            // Saved before the network call, so the entry stays stored if every attempt fails.
            PushListStore.saveReadPushList(qRead);
            if (PushClient.debugEnabled) {
                String addLast = "readAPI, addLast: " + message;
                // show qRead
                String reads = "";
                for (int i = 0; i < qRead.length(); i++) {
                    reads += "readAPI, arrayList: " + qRead.optString(i) + "\n";
                }
            }
        }

        // call api to send message read status
        int retryTimes = 0; // try up to four times
        // Attempts run back to back with no delay. The token is re-read on each one.
        while (retryTimes <= 3) {
            String token = PushClient.getPreferences(PushClient.context).getString("registration_id", "");

            if (ApiClient.readMessage(token, message) != null) {
                // remove the specific message in list
                PushClient.removeString(qRead, message);
                PushListStore.saveReadPushList(qRead);
                break;
            } else {
                retryTimes++;
            }
        }

        if (PushClient.debugEnabled) {
            String size = "readAPI, qFirst: " + qRead.optString(0) +
                    "\nqLast: " + qRead.optString(qRead.length()) +
                    "\nqSize: " + qRead.length();
        }
    }
}
