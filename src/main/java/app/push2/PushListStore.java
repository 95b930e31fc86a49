/*
 * Stores two JSON arrays, the read push list and the received push list, as strings in
 * PushClient's preferences under read_push_list and receive_push_list. Each list has its own
 * read-write lock, so several loads of one list can run at once while a save of that list waits
 * for them and blocks other access. Loads always return an array, never null, so callers can
 * append and save it back directly.
 */
package app.push2;

import android.text.TextUtils;

import app.push.PushClient;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;

public class PushListStore {
    /**
     * Guards only the read_push_list preference; receivePushLock guards receive_push_list on its
     * own, so work on one list never waits for the other.
     */
    public static ReadWriteLock readPushLock = new ReentrantReadWriteLock();
    public static ReadWriteLock receivePushLock = new ReentrantReadWriteLock();

    public static JSONArray loadReadPushList() {
        JSONArray readMsgSet = new JSONArray();
        PushListStore.readPushLock.readLock().lock();
        try {
            String readMsg = PushClient.getPreferences(PushClient.context).getString("read_push_list", null);
            // A missing key gives null and a stored empty string is treated the same way, both
            // yielding an empty array.
            if (readMsg != null && !TextUtils.isEmpty(readMsg)) {
                readMsgSet = new JSONArray(readMsg);
            } else {
                readMsgSet = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            PushListStore.readPushLock.readLock().unlock();
        }
        return readMsgSet;
    }

    public static void saveReadPushList(JSONArray readMsgSet) {
        PushListStore.readPushLock.writeLock().lock();
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the write lock covers only the in-memory update.
            PushClient.getPreferences(PushClient.context).edit().putString("read_push_list", readMsgSet.toString()).apply();
        } finally {
            PushListStore.readPushLock.writeLock().unlock();
        }
    }

    public static JSONArray loadReceivePushList() {
        JSONArray receiveMsgSet = new JSONArray();
        PushListStore.receivePushLock.readLock().lock();
        try {
            String receiveMsg = PushClient.getPreferences(PushClient.context).getString("receive_push_list", null);
            // Same handling as the read list: null, empty or unparsable stored text yields an
            // empty array.
            if (receiveMsg != null && !TextUtils.isEmpty(receiveMsg)) {
                receiveMsgSet = new JSONArray(receiveMsg);
            } else {
                receiveMsgSet = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            PushListStore.receivePushLock.readLock().unlock();
        }
        return receiveMsgSet;
    }

    public static void saveReceivePushList(JSONArray receiveMsgSet) {
        PushListStore.receivePushLock.writeLock().lock();
        try {
            PushClient.getPreferences(PushClient.context).edit().putString("receive_push_list", receiveMsgSet.toString()).apply();
        } finally {
            PushListStore.receivePushLock.writeLock().unlock();
        }
    }
}
