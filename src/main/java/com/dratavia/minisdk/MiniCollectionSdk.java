/*
 * Client side of an event-collection link from an app to a separate bound service, with Messenger
 * as the transport. bindService starts an asynchronous bind, and once the connection callback
 * fires, mRemoteMessenger carries one Message per event. Each Message holds a Bundle in obj and a
 * reply Messenger. All event methods share one gate, isReady: the service must be connected, and
 * bits 0x01 (from setDataInfo) and 0x10 (from didFinishLaunched) must both be set in mClientState.
 * The working order is getInstance, bindService, wait for the bind callback, setDataInfo,
 * didFinishLaunched, then events, with exit last.
 */
package com.dratavia.minisdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide singleton. Event calls that arrive before the gate opens are dropped without any
 * queueing.
 */
public class MiniCollectionSdk {

    /**
     * Private, so every instance goes through getInstance. Field initializers such as mHandler and
     * mConnection have already run when this body starts.
     */
    private MiniCollectionSdk(Context context) {
        mContext = context;
        mClientHandler = new ClientHandler();
        mClientMessenger = new Messenger(mClientHandler); // 初始化Messenger，关联了ClientHandler
        mDataInfo = new DataInfo();
        mLaunchInfo = new LaunchInfo();
    }

    /**
     * The handler receives MSG_REMOTE_BIND_SUCCESS each time the service connects. Passing null
     * turns that notification off, because onServiceConnected checks for null.
     */
    public void setCallback(Handler handler) {
        mHandler = handler;
    }

    // setOnBindChangedListener 设置回调接口
    public void setOnBindChangedListener(OnBindChangedListener bindlistener) {
        // The listener is called on every onServiceConnected, so it fires again after each
        // reconnect, not just once.
        this.mListener = bindlistener;
    }

    /**
     * Synchronized, so concurrent first calls still create exactly one instance. The Context from
     * the first call is kept for the life of the process, and the Context passed in any later call
     * is ignored.
     */
    static public synchronized MiniCollectionSdk getInstance(Context context) {
        if (instance == null) {
            instance = new MiniCollectionSdk(context);
        }
        return instance;
    }

    public void bindService() {
        bindBuriedService();
    }

    /**
     * Each call overwrites the shared DataInfo fields and clears user_id to "". LaunchInfo keeps a
     * reference to this same object rather than a copy, so the launch bundle picks up these values
     * whenever it is built.
     */
    public void setDataInfo(String package_name, String app_version,
            String app_type) {
        if (mDataInfo == null)
            mDataInfo = new DataInfo();
        mDataInfo.Package_name = package_name;
        mDataInfo.App_version = app_version;
        mDataInfo.apptype = app_type;
        mDataInfo.user_id = "";
        mClientState |= 1;  //  mClientState  的第0 位表示是否已经保存了DataInfo 信息
        Log.d(TAG, "setDataInfo....now...mClientState = " + mClientState);
    }

    // isReady 表示是否可以做数据埋点了
    private boolean isReady() {
        // mClientState is compared for equality, not masked. For example, after only setDataInfo
        // it is 0x01, so the result is false; after both setDataInfo and a connected
        // didFinishLaunched it is 0x11, so the result is true.
        if ((mServiceConnected == false) || (mClientState != 0x11)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resetting the state to 0 means both setDataInfo and didFinishLaunched must run again after a
     * new bindService before events flow.
     */
    public void exit() {
        try {
            if (mConnection != null) {
                mContext.unbindService(mConnection);
                mServiceConnected = false;
                mClientState = 0;  //解绑远程服务后，mClientState 复位为0
            }
        } catch (IllegalArgumentException  ex) {
            ex.printStackTrace();
            mServiceConnected = false;
            mClientState = 0;
        } 
    }

    // bindBuriedService 用于绑定远程服务
    private void bindBuriedService() {
        // The target is a fixed package and class name, so the bind only succeeds on a device
        // where that component exists.
        Intent i = new Intent();
        ComponentName cn = new ComponentName("com.android.systembury",
                "com.android.systembury.SystemBuriedService");
        i.setComponent(cn);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Binding is asynchronous, and the boolean result is not checked. mServiceConnected only
        // turns true later, inside onServiceConnected.
        mContext.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }

    private static MiniCollectionSdk instance = null;
    

    public void setLogEnabled(boolean value) {
        
    }

    public void setLogPath(String path) {
    }

    public void setAppType(String type) {
    }

    public void setDeviceId(String devid) {
    }

    public void setUserId(String usrid) {
    }

    public void setChannel(String channel) {
    }

    public void setBackgroundTimeEnd(int time) {
    }

    public void reset() {
    }

    public boolean filterString(String strVal, String strMirror) {
        return false;
    }

    public void setTestServerEnabled(boolean value) {
    }

    public void networkChanged(boolean value) {
    }

    /**
     * The callback runs on the thread that delivers ServiceConnection callbacks, which is the main
     * thread.
     */
    public interface OnBindChangedListener {
        public void onBindSuccess();
    }

    public void test() {
        Log.d(TAG, "enter minisdk now...");
    }

    /**
     * Replies from the service arrive here through replyTo. Every message falls through to the
     * default Handler behaviour, so replies are currently not acted on.
     */
    private class ClientHandler extends Handler { // 内部类，必须继承Handler
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            default:
                super.handleMessage(msg);
            }
        }
    }

    // 当外界调用sdk 做数据收集时，必须调用此方法
    public void didFinishLaunched(String appid, String app_secret) {
        // Calling this before the bind completes sends nothing and leaves bit 0x10 clear, so
        // isReady stays false until it is called again after connection.
        if (mLaunchInfo == null)
            mLaunchInfo = new LaunchInfo();
        mLaunchInfo.mdata = mDataInfo;
        mLaunchInfo.app_id = appid;
        mLaunchInfo.app_secret = app_secret;
        // The time is epoch seconds written as a decimal string; for example, 12345678 ms becomes
        // 12345 and then "12345". The other event methods use the same conversion.
        mLaunchInfo.launch_time = (int) (System.currentTimeMillis() / 1000L)
                + "";

        Log.d(TAG, "before didFinishLaunched....mServiceConnected = "
                + mServiceConnected + ",mClientState = " + mClientState);
        // The flag is set even when mRemoteMessenger is null or the send throws, because the send
        // result is not reported back.
        if (mServiceConnected == true) {
            sendFinishLaunchedMessageToService(mLaunchInfo);
            mClientState |= 0x10; //  mClientState  的第4 位表示是否已经调用了 didFinishLaunched
        }
        Log.d(TAG, "after didFinishLaunched...now...mClientState = "
                + mClientState);
    }

    /**
     * Reads info.mdata without a null check, so mdata must already be assigned, as
     * didFinishLaunched does. Fields never set go into the Bundle as null values.
     */
    private Bundle setValuetoBundle(LaunchInfo info) {
        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("app_id", info.app_id);
        dataBundle.putCharSequence("app_secret", info.app_secret);
        dataBundle.putCharSequence("launch_time", info.launch_time);
        dataBundle.putCharSequence("Package_name", info.mdata.Package_name);
        dataBundle.putCharSequence("App_version", info.mdata.App_version);
        dataBundle.putCharSequence("apptype", info.mdata.apptype);
        dataBundle.putCharSequence("user_id", info.mdata.user_id);

        return dataBundle;
    }

    private void sendFinishLaunchedMessageToService(LaunchInfo info) {
        // Takes a Message from the global pool; Messenger.send hands it over, so it is not
        // recycled here.
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_FINISH_LAUNCH;
        Bundle dataBundle = setValuetoBundle(info);
        // A Bundle is Parcelable, which is required for obj when a Messenger sends across
        // processes.
        msg.obj = dataBundle;
        // Gives the service an address for replies, which land in ClientHandler.
        msg.replyTo = mClientMessenger;
        try {
            Log.d(TAG, "sendFinishLaunchedMessageToService");
            // Null until the first onServiceConnected; in that case the event is silently dropped.
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // 返回格式为 2013-08-06 14:53:21 这样的系统时间
    private String getSystemTime() {
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }
    
    /**
     * The timestamp and app id are taken before the gate check, so a dropped call still costs a
     * clock read.
     */
    public void didEnterBackground() {
        String endtime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        // Before readiness the call does nothing and nothing is buffered for later.
        if (isReady() == true) {
            sendEnterBackgroundMessageToService(app_id, endtime);
        }
    }

    /**
     * Uses the keys "appid" and "time", which are the same keys as the foreground message; only
     * msg.what tells the two apart.
     */
    private void sendEnterBackgroundMessageToService(String app_id, String time) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_ENTER_BACKGROUND;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("time", time);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendEnterBackgroundMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Mirror of didEnterBackground with MSG_REMOTE_ENTER_FOREGROUND; the time is taken when this
     * method is called.
     */
    public void willEnterForeground() {
        String time = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendEnterForegroundMessageToService(app_id, time);
        }
    }

    private void sendEnterForegroundMessageToService(String app_id, String time) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_ENTER_FOREGROUND;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("time", time);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendEnterForegroundMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * The stage id is passed through unchecked, so a null value is sent as a null entry in the
     * Bundle.
     */
    public void levelStart(String stageid) {
        String stagestarttime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendLevelStartMessageToService(stageid, app_id, stagestarttime); 
        } 
    }

    private void sendLevelStartMessageToService(String level_id, String app_id, String start_time) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_LEVEL_START;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("stageid", level_id);
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("stagestarttime", start_time);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendLevelStartMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * The end time and the outcome flag travel together in one message with MSG_REMOTE_LEVEL_END.
     */
    public void levelOver(String stageid, boolean isSuccess) {
        String stageendtime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendLevelEndMessageToService(stageid, app_id, stageendtime, isSuccess);
        }
    }

    private void sendLevelEndMessageToService(String level_id, String app_id, String end_time, boolean isSuccess) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_LEVEL_END;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("stageid", level_id);
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("stageendtime", end_time);
        // This is the only non-text entry among all the event bundles; the service reads it as a
        // boolean.
        dataBundle.putBoolean("isSuccess", isSuccess);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendLevelEndMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }            
    }    
    
    /**
     * The start and end of a page are separate messages; any pairing by pagename is left to the
     * service.
     */
    public void startPage(String pagename) {
        String pagestartTime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendStartPageMessageToService(pagename, app_id, pagestartTime); 
        }        
    }
    
    private void sendStartPageMessageToService(String page_name, String app_id, String start_time) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_START_PAGE;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("pagename", page_name);
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("pagestartTime", start_time);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendStartPageMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }         
    }
    
    public void endPage(String pagename) {
        String pageendTime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendEndPageMessageToService(pagename, app_id, pageendTime); 
        }        
    }

    private void sendEndPageMessageToService(String page_name, String app_id, String end_time) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_END_PAGE;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("pagename", page_name);
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("pageendTime", end_time);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendEndPageMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }         
    }
    
    /**
     * Logs the connection and state before the gate, which helps when events seem to vanish
     * because the state is not 0x11.
     */
    public void catchEvent(String eventid, String eventname, String eventparam) {
        String eventtime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        Log.d(TAG, "catchEvent now ...mServiceConnected = "
                + mServiceConnected + ",mClientState = " + mClientState);
        if (isReady() == true) {
            sendCatchEventMessageToService(eventid, eventname, app_id, eventtime, eventparam);
        }
    }

    private void sendCatchEventMessageToService(String eventid, String eventname, String app_id, String eventtime, String eventparam) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_CATCH_EVENT;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("eventid", eventid);
        dataBundle.putCharSequence("eventname", eventname);
        dataBundle.putCharSequence("eventparam", eventparam);
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("eventtime", eventtime);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendCatchEventMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Unlike most events, no timestamp is added; the JSON string is forwarded as given.
     */
    public void addSLSInfo(String strjson) {
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        Log.d(TAG, "addSLSInfo now ...mServiceConnected = "
                + mServiceConnected + ",mClientState = " + mClientState);
        if (isReady() == true) {
            sendAddSLSInfoMessageToService(app_id, strjson);
        }        
    }
    
    private void sendAddSLSInfoMessageToService(String app_id, String strjson) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_ADD_SLS_INFO;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("strjson", strjson);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendAddSLSInfoMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }    
    
    /**
     * The time is sent under the key "storetime", which addOpenInfo also uses.
     */
    public void recordStoreInfo(String store_table) {
        String storetime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendRecordStoreInfoMessageToService(store_table, app_id, storetime);
        }        
    }

    private void sendRecordStoreInfoMessageToService(String store_table, String appid, String storetime) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_RECORD_STORE_INFO;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("store_table", store_table);
        dataBundle.putCharSequence("appid", appid);
        dataBundle.putCharSequence("storetime", storetime);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendRecordStoreInfoMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Reuses the "storetime" key for its own event time.
     */
    public void addOpenInfo(String opendata) {
        String storetime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendAddOpenInfoMessageToService(opendata, app_id, storetime);
        }        
    }

    private void sendAddOpenInfoMessageToService(String opendata, String appid, String storetime) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_ADD_OPEN_INFO;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("opendata", opendata);
        dataBundle.putCharSequence("appid", appid);
        dataBundle.putCharSequence("storetime", storetime);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendAddOpenInfoMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * The timestamp is sent under the key "startTime", next to the caller's log type.
     */
    public void addExtInfo(String json, String logType) {
        String startTime = (int) (System.currentTimeMillis() / 1000L) + "";
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendAddExtInfoMessageToService(json, app_id, logType, startTime);
        }
    }

    /**
     * No timestamp is added here; timing values come from the caller through startKey and
     * startValue.
     */
    public void startLoad(String json, String logType, String packageName, String startKey, String startValue) {
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendStartLoadMessageToService(json, logType, app_id, packageName, startKey, startValue);
        }            
    }
    
    /**
     * Carries only the caller's end key and value plus the app id, without json or logType.
     */
    public void endLoad(String packageName, String endKey, String endValue) {
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendEndLoadMessageToService(app_id, packageName, endKey, endValue);
        }        
    }

    private void sendEndLoadMessageToService(String app_id, String packageName, String endKey, String endValue) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_END_LOAD_INFO;

        Bundle dataBundle = new Bundle();

        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("packageName", packageName);
        dataBundle.putCharSequence("endKey", endKey);
        dataBundle.putCharSequence("endValue", endValue);        
        msg.obj = dataBundle; 

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendEndLoadMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }    
    
    private void sendStartLoadMessageToService(String json, String logType, String app_id, String packageName, String startKey, String startValue) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_START_LOAD_INFO;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("json", json);
        dataBundle.putCharSequence("logType", logType);
        dataBundle.putCharSequence("appid", app_id);
        dataBundle.putCharSequence("packageName", packageName);
        dataBundle.putCharSequence("startKey", startKey);
        dataBundle.putCharSequence("startValue", startValue);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendStartLoadMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }
    
    private void sendAddExtInfoMessageToService(String json, String appid, String logType , String startTime) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_ADD_EXT_INFO;

        Bundle dataBundle = new Bundle();
        dataBundle.putCharSequence("json", json);
        dataBundle.putCharSequence("appid", appid);
        dataBundle.putCharSequence("logType", logType);
        dataBundle.putCharSequence("startTime", startTime);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendAddExtInfoMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }        
    }    
    
    /**
     * The end time is logged before the gate, so it appears in the log even when nothing is sent.
     */
    public void endApp() {
        String endtime = (int) (System.currentTimeMillis() / 1000L) + "";
        Log.d(TAG, "endtime = " + endtime);
        String app_id = "";
        if (mLaunchInfo != null) {
            app_id = mLaunchInfo.app_id;
        }
        
        if (isReady() == true) {
            sendEndAppMessageToService(app_id, endtime);
        }
    }

    private void sendEndAppMessageToService(String app_id, String end_time) {
        Message msg = Message.obtain();
        msg.what = MSG_REMOTE_END_APP;

        Bundle dataBundle = new Bundle();
        // This message uses the key "app_id", as the launch bundle does, while the other event
        // messages use "appid".
        dataBundle.putCharSequence("app_id", app_id);
        dataBundle.putCharSequence("endtime", end_time);
        msg.obj = dataBundle;

        msg.replyTo = mClientMessenger;

        try {
            Log.d(TAG, "sendEndAppMessageToService");
            if (mRemoteMessenger != null)
                mRemoteMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }    

    /**
     * Holds the app description set by setDataInfo. It is an inner class and is reached only
     * through mDataInfo and LaunchInfo.mdata.
     */
    private class DataInfo {
        public String Package_name;
        public String App_version;
        public String apptype;
        public String user_id;
    }

    /**
     * Filled by didFinishLaunched; its app_id is read by every event method to tag messages.
     */
    private class LaunchInfo {
        public DataInfo mdata;
        public String app_id;
        public String app_secret;
        public String launch_time;
    }

    /**
     * These values form the protocol with the remote service, which tells events apart by msg.what
     * alone, so the service side must use the same numbers.
     */
    private static final int MSG_REMOTE_FINISH_LAUNCH = 0;
    private static final int MSG_REMOTE_END_APP = 1;
    private static final int MSG_REMOTE_START_PAGE = 2;
    private static final int MSG_REMOTE_END_PAGE = 3;
    private static final int MSG_REMOTE_LEVEL_START = 4;
    private static final int MSG_REMOTE_LEVEL_END = 5;
    private static final int MSG_REMOTE_CATCH_EVENT = 6;
    private static final int MSG_REMOTE_RECORD_STORE_INFO = 7;
    private static final int MSG_REMOTE_ADD_OPEN_INFO = 8;
    private static final int MSG_REMOTE_ENTER_BACKGROUND = 9;
    private static final int MSG_REMOTE_ENTER_FOREGROUND = 10;
    /**
     * Numbering jumps after 10; only the listed values are sent from here.
     */
    private static final int MSG_REMOTE_ADD_EXT_INFO = 19;
    private static final int MSG_REMOTE_START_LOAD_INFO = 20;
    private static final int MSG_REMOTE_END_LOAD_INFO = 21;
    private static final int MSG_REMOTE_ADD_SLS_INFO = 1001;

    // 当远程服务绑定成功后，通过mRemoteMessenger 就可以给远程服务的handler 发消息了
    private Messenger mRemoteMessenger;
    
    // 此Messenger 关联ClientHandler，每条消息都会通过replyTo 把它的引用传给远程服务，
    // 这样服务端就可以给客户端的mClientHandler 发送消息了
    private Messenger mClientMessenger;

    private Context mContext = null;
    private OnBindChangedListener mListener;
    
    /**
     * A Handler built without a Looper binds to the current thread's Looper. Construction must
     * therefore happen on a thread with a Looper, unless setCallback replaces this handler first.
     */
    private Handler mHandler = new Handler();

    private DataInfo mDataInfo = null;
    private LaunchInfo mLaunchInfo = null;
    
    /**
     * Set by the connection callbacks and cleared by exit; it is one of the two conditions in
     * isReady.
     */
    private boolean mServiceConnected = false;
    /**
     * A bit set: 0x01 means data info has been stored and 0x10 means launch was reported. It is
     * reset to 0 only by exit.
     */
    private int mClientState = 0;

    private ClientHandler mClientHandler;
    
    public static String TAG = "MiniCollectionSdk";

    /**
     * This field is initialized at construction and passed both to bindService and unbindService,
     * so the same object must be used for both calls.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the service's binder; from this point the send methods can deliver messages.
            mRemoteMessenger = new Messenger(service);
            mServiceConnected = true;

            // arg1 is set to 1 as the success marker for the caller's handler. The message code is
            // local to this client and is not part of the remote protocol.
            Message msg = Message.obtain(null, MSG_REMOTE_BIND_SUCCESS, 1, 0);
            if (mHandler != null) {
                // A zero delay queues the message on the caller's handler rather than handling it
                // inside this callback.
                mHandler.sendMessageDelayed(msg, 0);
            }

            if (mListener != null) {
                mListener.onBindSuccess();
            }

            Log.d(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // mClientState is kept here, so when the system reconnects the bound service, isReady
            // becomes true again without repeating setDataInfo or didFinishLaunched.
            mServiceConnected = false;
        }
    };
    /**
     * This code only goes to the app's own handler and never to the service.
     */
    private static final int MSG_REMOTE_BIND_SUCCESS = 101;
}
