package app.push;

import android.os.Build;

import org.json.JSONArray;

import app.helper.ApiClient;
import app.push2.PushListStore;

public final class ReceiveTask implements Runnable {
    public final String message;

    public ReceiveTask(String msgRequestNumber) {
        message = msgRequestNumber;
    }

    @Override
    public void run() {
        // put message into received push list
        JSONArray qReceive = PushListStore.loadReceivePushList();
        // A message already in the list is not added twice, but the status call below still runs.
        if (!PushClient.containsString(qReceive, message)) {
            // More than 10 entries drops the oldest before appending, so the list holds at most
            // 11.
            if (qReceive.length() > 10) {  // keep the stored list bounded
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    qReceive.remove(0);  // remove the oldest one
                } else {
                    // workaround to replace JSONArray.remove() which needs 4.4 (API 19) above
                    PushClient.removeAt(0, qReceive);
                }
            }
            qReceive.put(message);  // add the latest push
            // Saved before the network call, so the entry stays stored if every attempt fails.
            PushListStore.saveReceivePushList(qReceive);
            if (PushClient.debugEnabled) {
                String addLast = "receiveAPI, addLast: " + message;
                // show qReceive
                String receives = "";
                for (int i = 0; i < qReceive.length(); i++) {
                    receives += "receiveAPI, arrayList: " + qReceive.optString(i) + "\n";
                }
            }
        }

        // call api to send message receive status
        int retryTimes = 0;  // try up to four times
        // Attempts run back to back with no delay. The token is re-read on each one.
        while (retryTimes <= 3) {
            String token = PushClient.getPreferences(PushClient.context).getString("registration_id", "");

            if (ApiClient.receiveMessage(token, message) != null) {
                // remove the specific message in list
                PushClient.removeString(qReceive, message);
                PushListStore.saveReceivePushList(qReceive);
                break;
            } else {
                retryTimes++;
            }
        }

        if (PushClient.debugEnabled) {
            String size = "receiveAPI, qFirst: " + qReceive.optString(0) +
                    "\nqLast: " + qReceive.optString(qReceive.length()) +
                    "\nqSize: " + qReceive.length();
        }
    }
}
