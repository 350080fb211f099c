/*
 * Connects cocos2d-x native code to Firebase Analytics, Realtime Database and Storage through
 * static methods. The constructor stores the activity and setUpFirebase then creates the Firebase
 * handles; every other method uses them, so that order is required. Each load method starts an
 * asynchronous read or download, and its callback converts the result into arrays or primitives
 * and hands them to a native got* method, mostly via runOnGLThread. Shared static state links some
 * calls: listenerMap holds pending map reads so removeAllObserver can cancel them, and isConnected
 * is written by checkConnected's listener and read by getIsConnected.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FireBaseBridge {
    private static final String LOG_TAG = "Firebase_Test";
    /**
     * The three Firebase handles stay null until setUpFirebase runs; any load or analytics call
     * made before that dereferences null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static FirebaseDatabase mDatabase;
    /**
     * Root Storage reference; getURL, downloadFile and the icon loader resolve their file names as
     * children of it.
     */
    private static StorageReference mStorage;
    private static Cocos2dxActivity mActivity;    //cpp関数を実行するために必要
    /**
     * Last connection state reported by the .info/connected listener; false until that listener
     * first fires.
     */
    private static boolean isConnected;
    /**
     * Shared mutable counter used only by loadingIconHouseAd, set to 0 as each load starts
     * counting. Overlapping icon loads would share it.
     */
    static int iconCount = 0;
    /**
     * Pending single-value listeners from loadingMapValue, keyed by database path, so
     * removeAllObserver can detach one before it delivers.
     */
    private static Map<String, ValueEventListener> listenerMap = new HashMap<>();

    /**
     * Stores the activity in a static field, so the latest constructed bridge's activity serves
     * all static calls.
     */
    public FireBaseBridge(Cocos2dxActivity activity) {
        mActivity = activity;
    }

    //firebaseの始まりに必要なメソッド後にfirebaseの中身を選択させる
    public static void setUpFirebase(String strURL) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        mDatabase = FirebaseDatabase.getInstance();
        // The URL is the Storage bucket root; all later file names are resolved relative to it.
        mStorage = FirebaseStorage.getInstance().getReferenceFromUrl(strURL);
    }

    //アラート広告を読み込む(自分のゲーム以外なら)
    public static void loadingAlertHouseAd() {
        Log.d(LOG_TAG, "アラートロード開始");
        // A single-value listener reads the node once and is then detached by Firebase, so the
        // alert list is not updated live.
        mDatabase
                .getReference("Alerts")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Arrays are sized for every child but filled only with kept entries, so
                        // their tail may stay empty.
                        int count = (int) dataSnapshot.getChildrenCount();

                        String[] messages = new String[count];
                        String[] urls = new String[count];
                        boolean[] isNews = new boolean[count];
                        String messageKey;
                        Locale lc = Locale.getDefault();
                        // Locale.equals compares language, country and variant, so only exactly
                        // ja_JP picks "message"; a plain "ja" locale or any other falls back to
                        // "message_en".
                        if (Locale.JAPAN.equals(lc)) {
                            messageKey = "message";
                        } else {
                            messageKey = "message_en";
                        }

                        // i counts kept alerts. A child is skipped when it has no androidUrl or no
                        // text under the chosen message key, or when its bundleID equals this
                        // app's package name.
                        int i = 0;
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            String androidUrl = data.child("androidUrl").getValue(String.class);
                            if (androidUrl != null) {
                                String message = data.child(messageKey).getValue(String.class);
                                if (message != null) {
                                    String bundleID = data.child("bundleID").getValue(String.class);
                                    if (!bundleID.equals(mActivity.getPackageName())) {
                                        messages[i] = message;
                                        urls[i] = androidUrl;
                                        isNews[i] = data.child("isNew").getValue(boolean.class);
                                        i++;
                                    }
                                }
                            }
                        }

                        // Copies the first i entries into exact-size arrays so native code gets no
                        // null slots; for example 5 children with 3 kept give three arrays of
                        // length 3.
                        String[] _messages = new String[i];
                        String[] _urls = new String[i];
                        boolean[] _isNews = new boolean[i];
                        for (int y = 0; y < i; y++) {
                            _messages[y] = messages[y];
                            _urls[y] = urls[y];
                            _isNews[y] = isNews[y];
                        }

                        // Database callbacks arrive on the Android main thread, so the result is
                        // posted to the GL thread where the cocos2d-x code runs.
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The three arrays share indexes: entry y of each describes the
                                // same alert.
                                gotAlerts(_urls, _messages, _isNews);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.w(LOG_TAG, "Failed to read value.", error.toException());
                    }
                });
    }

    //アラートを出す
    public static void showHouseAlert(String message) {
        // Android dialogs must be built and shown on the UI thread, so the whole construction is
        // posted there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle("");
                alert.setMessage(message);
                // With cancel disabled, back presses and outside taps cannot close the dialog, so
                // each display ends in exactly one clickHouseAlertUrl call.
                alert.setCancelable(false);

                alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickHouseAlertUrl(true);
                    }
                });

                alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickHouseAlertUrl(false);
                    }
                });

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        });
    }

    //アイコン広告を読み込む(自分のゲーム以外のアイコンなら&utilタイプ以外)
    public static void loadingIconHouseAd() {
        Log.d(LOG_TAG, "アイコンロード開始");
        mDatabase
                .getReference("Icons")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Same filtering pattern as the alert loader, plus icons whose type is
                        // "util" are excluded; kept entries are packed at the front.
                        int count = (int) dataSnapshot.getChildrenCount();

                        String[] fileNames = new String[count];
                        String[] urls = new String[count];
                        boolean[] isNews = new boolean[count];
                        iconCount = 0;
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            String androidUrl = data.child("androidUrl").getValue(String.class);
                            if (androidUrl != null) {
                                String fileName = data.child("fileName").getValue(String.class);
                                String bundleID = data.child("bundleID").getValue(String.class);
                                if (!bundleID.equals(mActivity.getPackageName())) {
                                    String iconType = data.child("type").getValue(String.class);
                                    if (!iconType.equals("util")) {
                                        fileNames[iconCount] = fileName;
                                        urls[iconCount] = androidUrl;
                                        isNews[iconCount] = data.child("isNew").getValue(boolean.class);
                                        iconCount++;
                                    }
                                }
                            }
                        }

                        // Exact-size copies of the kept entries; _bytes gets one slot per kept
                        // icon, filled later by index.
                        final String[] _fileNames = new String[iconCount];
                        final String[] _urls = new String[iconCount];
                        final boolean[] _isNews = new boolean[iconCount];
                        int y = 0;
                        final byte[][] _bytes = new byte[iconCount][];
                        for (; y < iconCount; y++) {
                            _fileNames[y] = fileNames[y];
                            _urls[y] = urls[y];
                            _isNews[y] = isNews[y];
                            Log.d(LOG_TAG, _fileNames[y]);
                        }
                        // iconCount is reused from here on as the number of downloads that have
                        // succeeded.
                        iconCount = 0;
                        for (int i = 0; i < y; i++) {
                            final int _i = i;
                            Log.d(LOG_TAG, "ファイルを読み込みます。" + i);
                            // fileNames[i] equals _fileNames[i] for every i below y, since the
                            // first y entries were copied unchanged.
                            StorageReference filePathRef = mStorage.child(fileNames[i]);
                            filePathRef
                                    .getBytes(1024 * 1024)
                                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                        @Override
                                        public void onSuccess(byte[] bytes) {
                                            Log.d(LOG_TAG, fileNames[_i] + "Success");
                                            // Each download writes its own slot, so bytes stay
                                            // aligned with _urls and _isNews even when downloads
                                            // finish out of order.
                                            _bytes[_i] = bytes;
                                            iconCount++;

                                            // Fires when the success count reaches the icon count:
                                            // with 4 icons, the fourth success makes iconCount 4,
                                            // equal to _bytes.length, and gotIcons is posted once.
                                            // With no kept icons no download starts and gotIcons
                                            // is not called.
                                            if (_bytes.length == iconCount) {
                                                Log.d(LOG_TAG, "格納終了");
                                                mActivity.runOnGLThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        gotIcons(_urls, _bytes, _isNews);
                                                    }
                                                });
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // A failed download is only logged; it does not raise
                                    // iconCount.
                                    Log.d(LOG_TAG, fileNames[_i] + "Failed download");
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read is only logged and no native callback follows.
                        Log.d(LOG_TAG, "アイコン取得失敗");
                    }
                });
    }

    //アナリティクス イベント保存
    public static void analyticsWithName(String eventName) {
        // Passing null parameters logs the event with no extra data.
        mFirebaseAnalytics.logEvent(eventName, null);
        Log.d(LOG_TAG, "イベント登録" + eventName);
    }

    //アナリティクス イベントとパラメータ保存
    public static void analyticsWithParameters(String eventName, String[] keys, String[] values) {
        Bundle params = new Bundle();
        // keys and values are read in step, so values needs at least keys.length entries; keys
        // {"stage","score"} with values {"3","120"} give a Bundle of two string parameters.
        for (int i = 0; i < keys.length; i++) {
            params.putString(keys[i], values[i]);
            Log.d(LOG_TAG, eventName + "イベント登録パラメータ" + eventName + keys[i] + ":" + values[i]);
        }
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    //string型の値を取得する
    public static void loadingStringValue(final String key) {
        Log.d(LOG_TAG, "string型とるで" + key);
        mDatabase
                .getReference(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Any stored type is turned into text, for example the number 42 becomes
                        // "42". An absent value becomes "".
                        final String string = dataSnapshot.getValue() == null ? "" : dataSnapshot.getValue().toString();
                        Log.d(LOG_TAG, "string型取得" + string);
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                gotStringValue(string, key);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Cancellation reports an empty string, the same value as a missing node,
                        // so native code cannot tell the two apart.
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                gotStringValue("", key);
                            }
                        });
                    }
                });
    }

    //firebase接続状態を取得する
    public static void checkConnected() {
        // ".info/connected" is a Realtime Database location holding a boolean that reflects
        // whether this client is connected to the server.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // A persistent listener fires on every change and is never removed; calling this method
        // again adds another listener.
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    System.out.println("connected");
                } else {
                    System.out.println("not connected");
                }
                log("firebaseの接続する状態が変更しました。connected:::" + connected);
                // Stored for getIsConnected, which reads it synchronously.
                isConnected = connected;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    //firebase接続状態を調べる
    public static boolean getIsConnected() {
        // Returns the last value pushed by the checkConnected listener, or false if that listener
        // was never added or has not yet fired.
        log("firebase接続状況" + isConnected);
        return isConnected;
    }

    //int型の値を取得する
    public static void loadingIntValue(final String key) {
        Log.d(LOG_TAG, "int型とるで" + key);
        mDatabase
                .getReference(key)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // 値が存在しない場合は0を渡す
                        Integer value = dataSnapshot.getValue(int.class);
                        // getValue(int.class) yields null for a missing node, which becomes 0
                        // here.
                        final int intValue = value == null ? 0 : value;
                        Log.d(LOG_TAG, "int型取得" + intValue);
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The exists flag lets native code tell a stored 0 from a missing
                                // node, since both send intValue 0.
                                gotIntValue(intValue, key, dataSnapshot.getValue() != null);
                            }
                        });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(LOG_TAG, "int型取");
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cancellation sends 0 with exists false, the same as a missing
                                // node.
                                gotIntValue(0, key, false);
                            }
                        });
                    }
                });
    }

    //マップの値を取得する
    public static void loadingMapValue(final String key) {
        // The listener is built as a variable so the same object can be registered and stored in
        // listenerMap for later removal.
        final ValueEventListener valueEvent = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                log("読み取りマップは" + listenerMap);
                // The entry is dropped once the read delivers, so listenerMap only holds reads
                // still pending.
                if (listenerMap.containsKey(key)) {
                    listenerMap.remove(key);
                }
                int count = (int) dataSnapshot.getChildrenCount();
                String[] _keys = new String[count];
                int[] _values = new int[count];
                int i = 0;
                // Each child's key and integer value share an index; a node {a: 3, b: 5} gives
                // keys ["a","b"] and values [3,5].
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    log("チャイルド" + data.getKey() + "バリュー" + data.getValue(int.class));
                    _keys[i] = data.getKey();
                    _values[i++] = data.getValue(int.class);
                }

                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing node gives empty arrays and exists false.
                        gotMapValue(_keys, _values, key, dataSnapshot.getValue() != null);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Cancellation sends empty arrays with exists false, matching a missing node.
                String[] _keys = new String[0];
                int[] _values = new int[0];
                log("読み取りキャンセルマップは" + listenerMap);
                if (listenerMap.containsKey(key)) {
                    listenerMap.remove(key);
                }
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        gotMapValue(_keys, _values, key, false);
                    }
                });
            }
        };
        mDatabase
                .getReference(key)
                .addListenerForSingleValueEvent(valueEvent);
        // A repeated call for the same key replaces the stored listener; the earlier one still
        // delivers but can no longer be removed through removeAllObserver.
        if (listenerMap.containsKey(key)) {
            log("すでに存在しているリスナーを再度保持している！！！！");
        }
        listenerMap.put(key, valueEvent);
        log("追加時マップは" + listenerMap);
    }

    // トランザクションで指定キーの値を増減させる書き込みメソッド
    public static void transactionPost(final String childKey, final String[] incrementKeys, final String[] decrementKeys, final String callbackKey) {
        log("アップデートメソッド" + childKey);
        mDatabase
                .getReference(childKey)
                .runTransaction(new Transaction.Handler() {

                    @Override
                    public Transaction.Result doTransaction(MutableData currentData) {
                        log("現在のデータ" + currentData);
                        Map<String, Object> currentMap = new HashMap<String, Object>();
                        // Copies every direct child so keys outside both lists are written back
                        // unchanged.
                        for (MutableData mutable : currentData.getChildren()) {
                            currentMap.put(mutable.getKey(), mutable.getValue());
                        }
                        log("現在のマップ" + currentMap);
                        for (String key : incrementKeys
                                ) {
                            log("キーは" + key + "ゲットバリュー" + currentData.getValue());
                            Object incrementObj = currentMap.get(key);
                            // A missing key counts from 0: a stored 7 becomes 8, and an absent key
                            // becomes 1. A key listed twice is incremented twice.
                            int increment = incrementObj == null ? 0 : new Integer(incrementObj.toString());
                            currentMap.put(key, ++increment);
                        }

                        for (String key : decrementKeys
                                ) {
                            Object decrementObj = currentMap.get(key);
                            // Decrements by one per listing; an absent key becomes -1.
                            int decrement = decrementObj == null ? 0 : new Integer(decrementObj.toString());
                            currentMap.put(key, --decrement);
                        }

                        log("書き換え後のマップデータ" + currentMap);
                        // Replaces the whole node with the rebuilt map, so only the listed keys
                        // differ from what was read.
                        currentData.setValue(currentMap);

                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError firebaseError, boolean committed,
                                           DataSnapshot currentData) {
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // committed is false when the transaction was aborted or failed;
                                // the DatabaseError itself is not passed to native code.
                                finishedTransaction(callbackKey, committed);
                            }
                        });
                    }

                });
    }

    //URLもらってきて
    public static void getURL(final String downloadFile) {
        Log.d(LOG_TAG, "urlをとるで" + downloadFile);
        // The file name is resolved relative to the Storage root given to setUpFirebase.
        StorageReference filePathRef = mStorage.child(downloadFile);
        filePathRef
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(final Uri uri) {
                        log("url取得完了" + uri);
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null URI is reported like a failure: an empty string with
                                // successed false.
                                if (uri != null) {
                                    gotURL(uri.toString(), downloadFile, true);
                                } else {
                                    gotURL("", downloadFile, false);
                                }
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // The Storage error code is logged with the message for diagnosis; native
                        // code receives only the failure flag.
                        int errorCode = ((StorageException) exception).getErrorCode();
                        log(errorCode + "url取得失敗" + exception.getMessage() + "全てのエラーは" + exception);
                        mActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every failure reaches native code the same way, as an empty URL
                                // with successed false.
                                gotURL("", downloadFile, false);
                            }
                        });
                    }
                });
    }

    //キーに対応する今読み取っているデータを読み取らないようにする
    public static void removeAllObserver(String keyName) {
        log(keyName + "の全ての読み取りを停止させる" + listenerMap.containsKey(keyName));
        // Removing the listener stops a pending loadingMapValue read, so no gotMapValue call
        // follows for it. A key with no pending read does nothing.
        if (listenerMap.containsKey(keyName)) {
            log(keyName + "の読み取りを停止させる" + listenerMap.get(keyName));
            mDatabase.getReference(keyName).removeEventListener(listenerMap.get(keyName));
            listenerMap.remove(keyName);
        }
    }

    //ファイルをダウンロードする
    public static void downloadFile(final String downloadFile) {
        log("DLは開始" + downloadFile);
        mStorage
                .child(downloadFile)
                .getBytes(50 * 1024 * 1024)
                .addOnCompleteListener(new OnCompleteListener<byte[]>() {
                    @Override
                    public void onComplete(@NonNull Task<byte[]> task) {
                        boolean successed = task.isSuccessful();
                        // 失敗したタスクの結果は取得できないため空配列にする
                        byte[] bytes = successed ? task.getResult() : new byte[0];
                        log("DLはダウンロードしたバイトは" + bytes + "長さは" + bytes.length);
                        // A zero-length file is reported as a failure, the same as an unsuccessful
                        // task.
                        if (bytes.length > 0 && successed) {
                            // Unlike the other loaders, gotFile is called directly from the
                            // completion callback, on the callback's thread, not through
                            // runOnGLThread.
                            gotFile(bytes, downloadFile, true);
                        } else {
                            gotFile(new byte[0], downloadFile, false);
                        }
                    }
                });
    }

    /**
     * Writes a debug line under LOG_TAG, the tag shared by all logging in this class.
     */
    public static void log(String logStr) {
        Log.d(LOG_TAG, logStr);
    }

    /**
     * The native methods are bound through JNI to the app's native library; each receives results
     * produced by the asynchronous methods above.
     */
    public static native void gotAlerts(String[] urls, String[] message, boolean[] isNews);

    /**
     * Receives true for YES and false for NO from the house alert dialog.
     */
    public static native void clickHouseAlertUrl(boolean isYes);

    public static native void gotIcons(String[] urls, byte[][] bytes, boolean[] isNews);

    public static native void gotURL(String url, String fileName, boolean successed);

    public static native void gotFile(byte[] bytes, String fileName, boolean successed);

    public static native void gotStringValue(String value, String key);

    /**
     * exists is true only when the node had a value.
     */
    public static native void gotIntValue(int value, String key, boolean exists);

    public static native void gotMapValue(String[] keys, int[] values, String key, boolean exists);

    public static native void finishedTransaction(String callBackKey, boolean isSusessed);
}
