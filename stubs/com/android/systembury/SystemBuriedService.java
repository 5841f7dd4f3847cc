/*
 * Stand-in for the system collection service com.android.systembury/.SystemBuriedService, which
 * can't be had here. It keeps every message it receives, in arrival order, and logs each; it sends
 * no replies.
 */
package com.android.systembury;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SystemBuriedService extends Service {

    private static final String TAG = "SystemBuriedService";

    /** Each received message: its what code, and a copy of its Bundle as obj. */
    public final List<Message> received = new ArrayList<>();

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Android recycles msg after this call, so keep a copy.
            Bundle data = new Bundle((Bundle) msg.obj);
            received.add(Message.obtain(null, msg.what, data));
            Log.d(TAG, "received what=" + msg.what + " " + data);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
