package kr.ixtevio.lib.zoneplayer.gui.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.ThumbnailFileManager;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

/**
 * Clients reach the service only through the binder that onBind returns. Handler messages and the
 * AsyncTask callbacks run on the main thread, because Android creates Service instances on that
 * thread. Network and file work runs on AsyncTask worker threads and, for completion requests, on
 * a separate thread.
 */
public class DownloadService4 extends Service implements BaseInterface, IntentDataDefine, DownloadInterface {

    /**
     * These are the message codes that DownloadServiceHandler dispatches. START runs a fresh
     * DownloadAsyncTask, RESUME runs a ResumeAsyncTask, STOP cancels the running task, and
     * CALLBACK_SEND sends the completion request for a finished item.
     */
    private static final int MSG_DOWNLOAD_START = 1;
    private static final int MSG_DOWNLOAD_STOP = 2;
    private static final int MSG_DOWNLOAD_RESUME = 3;
    private static final int MSG_DOWNLOAD_CALLBACK_SEND = 4;

    /**
     * These Bundle keys carry downURL, siteID, userID and extInfo from a finished task to the
     * CALLBACK_SEND case in handleMessage. The put calls in both tasks and the get calls in the
     * handler must use the same four keys. A key that is missing arrives as null.
     */
    private static final String KEY_CALLBACK_URL = "key-callback-url";
    private static final String KEY_CALLBACK_SITE_ID = "key-callback-site-id";
    private static final String KEY_CALLBACK_USER_ID = "key-callback-user-id";
    private static final String KEY_CALLBACK_EXT_INFO = "key-callback-ext-info";

    /**
     * This is the connect timeout in milliseconds, so 5 seconds.
     * getContentDataRandomAccessTempFile doubles it to 10,000 ms. Only setConnectTimeout is called
     * with it.
     */
    private final int TIME_OUT_CONNECTION = 5000;

    /**
     * This one size, in bytes, is used for every read buffer and every BufferedOutputStream. Each
     * read moves at most 1,024 bytes, and the loops that report progress call onUpdateProgress
     * once per read. A 10 MB body therefore gives roughly ten thousand progress callbacks.
     */
    private final int SIZE_BUFFER_TEMP = 1024;

    /**
     * These header names are set on the requests that go to the DRM content address. Each request
     * sends siteID, userID, an empty password, fileName, userKey, etcInfo, the device UUID, an
     * "android/SDK/package/versionCode/model" string and Auth-Version "1".
     */
    private final String HEADER_CLIENT_ID = "Client-Id";
    private final String HEADER_USER_ID = "User-Id";
    private final String HEADER_USER_PW = "User-Pw";
    private final String HEADER_USER_KEY = "User-Key";
    private final String HEADER_FILE_NAME = "Filename";
    private final String HEADER_ETC_INFO = "Etcinfo";
    private final String HEADER_DEVICE_INFO = "Device-Info";
    private final String HEADER_APPLICATION = "Application";
    private final String HEADER_AUTH_VERSION = "Auth-Version";

    /**
     * This holds the most recently started task so that stopDownloadTask can cancel it. The field
     * is static, so every instance of the service in the process shares it. Starting a new task
     * overwrites the reference.
     */
    private static AsyncTask mDownloadTask;

    /**
     * These are the remote callbacks registered through the binder. At the end of each task,
     * castTaskComplete sends the item's downloadID and downloadResult to every entry. The list is
     * static, so registrations belong to the process and not to one service instance.
     */
    private static RemoteCallbackList<IDownloadServiceCallback> mCallbacks = new RemoteCallbackList<>();
    /**
     * This is the single item that setActiveDownload stores and that both tasks receive as
     * params[0]. castTaskComplete resets it to null, so a client has to set an item again before
     * each start or resume. onCancelled and castTaskComplete read this field, not the task's
     * parameter.
     */
    private static ActiveDownload mActiveDownload;
    /**
     * The field is volatile, so a stop handled on the main thread becomes visible to the worker
     * thread at its next read. It is true from onPreExecute until stopDownloadTask or
     * castTaskComplete clears it. While it is true, the binder's startDownload and resumeDownload
     * queue nothing.
     */
    private static volatile boolean mApproveDownload;                // 다운로드 중단/계속진행
    /**
     * The handler is created in the constructor, so its messages are handled on the thread that
     * built the service. Binder calls and finished tasks post their work here instead of acting on
     * their own threads.
     */
    private final Handler mHandler;

    /**
     * The DRM library is created in onCreate. Before onCreate runs, the field is null, so every
     * call to saveCertificate, makeCertificate, encorderToFile or lastErrorMessage relies on
     * onCreate having run first.
     */
    private LibZoneDRM mDRM;

    /**
     * This is the last toast that toast() showed. It is kept so the next call can cancel it before
     * showing a new one, which leaves at most one of this service's toasts on screen.
     */
    private Toast mToast;
    /**
     * This plain handler is bound to the constructing thread and used only by toast(), so that
     * Toast calls made from worker threads run on that thread.
     */
    private Handler mToastHandler;

    /**
     * Turns handler messages into calls on the service. Each case runs on the handler's thread, so
     * startDownloadTask, stopDownloadTask and resumeDownloadTask never run at the same moment as
     * one another.
     */
    private static class DownloadServiceHandler extends WeakHandler<DownloadService4> {
        DownloadServiceHandler(DownloadService4 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService4 service = getOwner();
            // When getOwner returns null there is no service to act on, and the message is dropped
            // without any effect.
            if (service == null) return;

            switch (msg.what) {
                case MSG_DOWNLOAD_START:
                    service.startDownloadTask();
                    break;

                case MSG_DOWNLOAD_STOP:
                    service.stopDownloadTask();
                    break;

                case MSG_DOWNLOAD_RESUME:
                    service.resumeDownloadTask();
                    break;

                case MSG_DOWNLOAD_CALLBACK_SEND:
                    // Reads the four strings from the message's Bundle with the same keys the
                    // tasks used in their put calls, and passes them to sendDownloadCallback,
                    // which does the network work on its own thread.
                    service.sendDownloadCallback(msg.getData().getString(KEY_CALLBACK_URL)
                            , msg.getData().getString(KEY_CALLBACK_SITE_ID)
                            , msg.getData().getString(KEY_CALLBACK_USER_ID)
                            , msg.getData().getString(KEY_CALLBACK_EXT_INFO)
                    );
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The constructor builds both handlers and the binder stub. The binder methods run on binder
     * threads and only store state or post messages, so all real download work starts from the
     * handler thread.
     */
    public DownloadService4() {
        mHandler = new DownloadServiceHandler(this);
        mToastHandler = new Handler();

        // mBinder is final and is assigned here, so it already exists before onBind can return it
        // to any client.
        mBinder = new IDownloadService.Stub() {

            @Override
            public boolean registerCallback(IDownloadServiceCallback callback) throws RemoteException {
                // Returns the result of RemoteCallbackList.register. When it is false, the client
                // gets no valueChanged calls from castTaskComplete.
                return mCallbacks != null && mCallbacks.register(callback);
            }

            @Override
            public boolean unregisterCallback(IDownloadServiceCallback callback) throws RemoteException {
                return mCallbacks != null && mCallbacks.unregister(callback);
            }

            @Override
            public void setActiveDownload(ActiveDownload _download) throws RemoteException {
                // Replaces the current item without any checks. A running task keeps the object it
                // received at execute time, while castTaskComplete and onCancelled read this field
                // again when the task ends. A new value set during a download is therefore what
                // they read.
                mActiveDownload = _download;
            }

            @Override
            public ActiveDownload getActiveDownload() throws RemoteException {
                return mActiveDownload;
            }

            @Override
            public void startDownload() throws RemoteException {
                // Queues a ResumeAsyncTask after 200 ms, the same as resumeDownload does, and only
                // while no task has set the flag. Removing any RESUME message still pending first
                // means several calls within 200 ms start one task. Example: calls at 0 ms and 150
                // ms leave a single message that fires at 350 ms.
                if (!mApproveDownload) {
                    mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
                    mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
                }
            }

            @Override
            public void stopDownload() throws RemoteException {
                // The stop message is sent at once with no delay. stopDownloadTask then clears the
                // flag on the handler thread and cancels the stored task.
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_STOP);
            }

            @Override
            public void resumeDownload() throws RemoteException {
                // Has the same rule as startDownload. While a task holds the flag the call does
                // nothing, so a resume can only begin after castTaskComplete or stopDownloadTask
                // has cleared it.
                if (!mApproveDownload) {
                    mHandler.removeMessages(MSG_DOWNLOAD_RESUME);
                    mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_RESUME, 200);
                }
            }

            @Override
            @Deprecated
            public boolean cancelDownload(int downloadID) throws RemoteException {
                // The deprecated methods return fixed values, false or -1, and touch no state.
                return false;
            }

            @Override
            public boolean cancelAllDownload() throws RemoteException {
                // Returns true without changing any state. Stopping a download goes through
                // stopDownload.
                return true;
            }

            @Override
            @Deprecated
            public int getDownloadCount() throws RemoteException {
                return -1;
            }

            @Override
            @Deprecated
            public long getDownloadTotalSize() throws RemoteException {
                return -1;
            }

            @Override
            public int startDownloadData(ZoneDownloadData parcel, IDownloadItemListener listener) throws RemoteException {
                // Returns -1 and ignores both the parcel and the listener. Downloads in this class
                // start from the item given to setActiveDownload.
                return -1;
            }

            @Override
            public void startDownloadReqData(ZoneDownloadReqData zoneDownloadReqData, IDownloadItemListener listener) throws RemoteException {

            }

        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The DRM object is built with the application context here and not in the constructor,
        // because a Service has its Context attached only by the time onCreate runs.
        mDRM = new LibZoneDRM(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command puts the service in the foreground again. From O on, the code
        // creates the channel first, because a notification built for a channel id needs that
        // channel to exist before it can be posted.
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            notification = new NotificationCompat.Builder(this, getString(R.string.service_channel_id))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_download)
                    .setContentTitle(getString(R.string.notification_service_title))
                    .setContentText(getString(R.string.notification_service_text))
                    .setPriority(4)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

        } else {
            // Below O there is no channel. The code uses a plain Notification, and from
            // JELLY_BEAN_MR2 on it also sets PRIORITY_HIGH on it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                notification = new Notification();
                notification.priority = Notification.PRIORITY_HIGH;
            } else {
                notification = new Notification();
            }
        }

        // startForeground needs a non-zero id. Using the same id on every call means that repeated
        // start commands update one notification instead of adding more.
        startForeground(0x1002, notification);

        // START_STICKY_COMPATIBILITY lets the system recreate the service after it is killed, but
        // it does not promise that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        CharSequence channelName = getString(R.string.app_name);
        // Calling createNotificationChannel with an id that already exists does not create a
        // second channel, so running this on every start command adds nothing new after the first
        // time.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.service_channel_id), channelName, importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground state and its notification together as the service is destroyed.
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, so all clients share the static callback list, active
        // item and flag.
        return mBinder;
    }

    private final IDownloadService.Stub mBinder;

    /**
     * Lets code in the same process read the current item without going through the binder. The
     * result is null whenever no item is set or castTaskComplete has already run.
     */
    public static ActiveDownload getActiveDownload() {
        return mActiveDownload;
    }

    /**
     * Runs on the main thread from onPostExecute or onCancelled and is synchronized on the
     * service. It sends the item's downloadID and downloadResult to every callback in the list. A
     * RemoteException from one callback is logged, and the rest are still called. beginBroadcast
     * and finishBroadcast must stay paired, so the flag and item are cleared before
     * finishBroadcast, which always runs.
     */
    private synchronized void castTaskComplete() {
        int cnt = mCallbacks.beginBroadcast();
        for (int i = 0; i < cnt; i++) {
            try {
                // If the item is already null, no callback gets a value, but the flag and the item
                // are still cleared below.
                if (mActiveDownload != null) {
                    mCallbacks.getBroadcastItem(i).valueChanged(
                            mActiveDownload.DOWNLOAD_REQ_DATA.downloadID,
                            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Clearing the flag lets the binder queue the next resume. Clearing the item means a
        // client must call setActiveDownload before the next start.
        mApproveDownload = false;
        mActiveDownload = null;
        mCallbacks.finishBroadcast();
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so this task does not wait behind other AsyncTasks in the
     * process. The previous mDownloadTask reference is overwritten without being cancelled.
     */
    private synchronized void startDownloadTask() {
        mDownloadTask = new DownloadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
    }

    private void stopDownloadTask() {
        // The flag is cleared first, so every copy loop and stage check on the worker thread sees
        // false at its next read, even where the interrupt from cancel(true) has no effect.
        mApproveDownload = false;
        // cancel(true) interrupts the worker thread. AsyncTask then calls onCancelled instead of
        // onPostExecute, which marks downloadResult 2 and broadcasts.
        if (mDownloadTask != null) mDownloadTask.cancel(true);
        // Leaves the foreground state but does not stop the service. onStartCommand puts the
        // service back in the foreground on its next start command.
        stopForeground(true);
    }

    private void resumeDownloadTask() {
        // Uses the same executor as startDownloadTask. The difference is the task class, which
        // reads existing files and the wbi list through getDRMContentDataRandomAccessFile and
        // getContentDataRandomAccessFile3.
        mDownloadTask = new ResumeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mActiveDownload);
    }

    /**
     * Runs one full download for the active item. It chooses a path by isCert, then on success
     * fetches subtitles and the course image, writes the database record and queues the completion
     * request. Each status change goes to the item's listener.
     */
    private class DownloadAsyncTask extends AsyncTask<ActiveDownload, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread before doInBackground begins, so the first flag check in each
            // stage sees true. A stop that comes earlier than this is overwritten by it.
            mApproveDownload = true;
        }

        @Override
        protected Void doInBackground(ActiveDownload... params) {
            // With no item nothing is done. onPostExecute still runs castTaskComplete, which then
            // only clears the flag.
            if (params[0] == null) return null;

            // Stays -1 unless a branch assigns it. Only 0 leads to the success steps further down.
            int result = -1;

            // isCert 1 reports the certificate lookup first, with status 1 and result 4 and a code
            // of -1, before downloadCertificate calls the DRM library.
            if(params[0].DOWNLOAD_REQ_DATA.isCert == 1) {
                {
                    try {
                        // The message is stored on the item as well as sent, so later notices
                        // reuse it until a stage replaces it.
                        params[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                1,
                                4,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                -1, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // 인증서 발급 먼저 진행
                int returnCertValue = downloadCertificate(params[0]);
                if (returnCertValue == 0) {
                    //Success
                    try {
                        // On success the listener gets result 4 with code 0. downloadStatus and
                        // downloadMsg are the values that sendCertInfo(true) set.
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                , returnCertValue, null
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Code 2007 does not end the task. downloadCertificate has already turned the
                    // item into a plain download through sendCertInfo(false), so after the notice
                    // carrying certificateMsg the code breaks out and still downloads. Any other
                    // code sends the fields that downloadCertificate set and returns.
                    switch (returnCertValue) {
                        case 2007:
                            try {
                                params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                        params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                        4,
                                        params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                        , returnCertValue, params[0].DOWNLOAD_REQ_DATA.certificateMsg
                                );
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            try {
                                params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                        params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                        params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                        params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                        , returnCertValue, params[0].DOWNLOAD_REQ_DATA.certificateMsg
                                );
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            return null;
                    }

                }

                // The fixed base address is joined to fileName inside getRedirectContentData. Its
                // return value decides whether the success steps below run.
                result = getRedirectContentData ("https://drm-api.example/service/certificate_dn/", params[0]);
            }
            else if(params[0].DOWNLOAD_REQ_DATA.isCert == 2) {
                // An interrupt from cancel(true) during this sleep is only logged and the branch
                // continues. Throwing InterruptedException also clears the thread's interrupt
                // status, so stopping depends on the flag checks in the stages.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // dirStr and the base file name come from the same site, user, course, lecture,
                // fileName and quality values. That places the .tmp and the .mp4 in the same
                // directory.
                String dirStr = ContentFileManager.getInstance(getApplicationContext())
                        .getFullDirString(params[0].DOWNLOAD_REQ_DATA.siteID, params[0].DOWNLOAD_REQ_DATA.userID, params[0].DOWNLOAD_REQ_DATA.courseID);
                String fileNameStr = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(params[0].DOWNLOAD_REQ_DATA.lectureID, params[0].DOWNLOAD_REQ_DATA.fileName, params[0].DOWNLOAD_REQ_DATA.videoQuality, false);
                // Both names share one base. Example: a base of "L1_v" gives "L1_v.tmp" for the
                // download and "L1_v.mp4" for the encoded output and for the certificate's file
                // name.
                String tempFileNameStr = fileNameStr + ".tmp";
                String mp4FileNameStr = fileNameStr + ".mp4";

                // The certificate for the .mp4 name is written before any content is fetched. A
                // non-zero value sends the fields set by makeCertificate and ends the task without
                // a download.
                int makeCertValue = makeCertificate(params[0], dirStr, mp4FileNameStr);
                if (makeCertValue != 0) {
                    try {
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                , makeCertValue, params[0].DOWNLOAD_REQ_DATA.certificateMsg
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                try {
                    // After the certificate is written, the listener gets result 4 with code 0,
                    // while downloadStatus still holds the value that sendCertInfo(true) set.
                    params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                            params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                            4,
                            params[0].DOWNLOAD_REQ_DATA.downloadMsg
                            , makeCertValue, null
                    );
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // createTime is in whole seconds, so 12,345 ms since the epoch becomes 12. Status
                // 3 and result 4 are sent through onGetFileInformation before the download, with
                // every size given as -1.
                params[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                params[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
                params[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (params[0].DOWNLOAD_LISTENER != null) {
                    try {
                        params[0].DOWNLOAD_LISTENER.onGetFileInformation(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                -1,
                                params[0].DOWNLOAD_REQ_DATA.createTime,
                                -1,
                                -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // The directory is made again here even though makeCertificate made the
                // certificate directory earlier, because this one is the content directory named
                // by dirStr.
                File dir = ContentFileManager.getInstance(DownloadService4.this).makeDirs(dirStr);
                File file = ContentFileManager.getInstance(DownloadService4.this).makeFile(dir,
                        tempFileNameStr,
                        true);
                // Passing -1 and a null URL makes getContentDataRandomAccessTempFile fetch
                // fileName itself. Its progress reports use the counts 1 and 1 unless wbiArrayList
                // has items.
                result = getContentDataRandomAccessTempFile(params[0], -1, null, file);

                // The certificate path built here must match where makeCertificate wrote it:
                // SAVE_CERT_FOLDER + "/zcertificate" + dirStr, with the file name mp4FileNameStr.
                // dirStr is appended with no separator, so a dirStr of /a/b gives
                // .../zcertificate/a/b/X.mp4. If one side changes alone, the two paths no longer
                // agree.
                if (result == 0) {
                    // tmp를 실제 파일로 저장한다.
                    result = mDRM.encorderToFile(LibZoneDRM.SAVE_CERT_FOLDER + "/zcertificate" + dirStr + "/" + mp4FileNameStr, dirStr + "/" + tempFileNameStr, dirStr + "/" + mp4FileNameStr);

                    // Both branches store the .mp4 path and delete the .tmp. result keeps the
                    // encoder's value, though, so a non-zero encode still skips the database step
                    // and reaches the failure notice.
                    if (result == 0) {
                        params[0].DOWNLOAD_REQ_DATA.filePath = dirStr + "/" + mp4FileNameStr;

                        // 임시파일을 삭제한다.
                        ContentFileManager.getInstance(DownloadService4.this).deleteFile(file.getPath());
                    } else {
                        params[0].DOWNLOAD_REQ_DATA.filePath = dirStr + "/" + mp4FileNameStr;

                        // 임시파일을 삭제한다.
                        ContentFileManager.getInstance(DownloadService4.this).deleteFile(file.getPath());
                    }
                }
            }
            else {
                // Plain download: the item is reported as status 3 and result 4 with a fresh
                // createTime, and then the file is fetched with resume support.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // These values are overwritten by getContentDataRandomAccessFile, which sets its
                // own status and result on every return.
                params[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                params[0].DOWNLOAD_REQ_DATA.downloadResult = 4;
                params[0].DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (params[0].DOWNLOAD_LISTENER != null) {
                    try {
                        params[0].DOWNLOAD_LISTENER.onGetFileInformation(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                -1,
                                params[0].DOWNLOAD_REQ_DATA.createTime,
                                -1,
                                -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // This method stores filePath itself, from the file it opens, before it connects.
                result = getContentDataRandomAccessFile (params[0]);
            }

            // Subtitles and the course image are fetched only after the main file succeeds. Their
            // failures do not change result and do not stop the database step.
            if (result == 0) {
                getSubtitlesData(params[0]);
                getCourseImageBitmap(params[0]);

                // 다운로드 완료된 데이터를 DB에 저장한다.
                ContentsDatabase2 contentsDatabase = ContentsDatabase2.getInstance(getApplicationContext());
                int dbResult;
                // Looks the record up by filePath. An index below 0 means there is no record, so a
                // row is added and the value addFileInfo returns becomes both fileID and the
                // success test. Otherwise the row is updated and the fileID found is kept. lmsID
                // is read right after either call.
                int fileID = contentsDatabase.getFileIndexByFilePath(params[0].DOWNLOAD_REQ_DATA.filePath);
                if (fileID < 0) {
                    dbResult = contentsDatabase.addFileInfo(params[0].DOWNLOAD_REQ_DATA);
                    params[0].DOWNLOAD_REQ_DATA.fileID = dbResult;
                    params[0].DOWNLOAD_REQ_DATA.lmsID = contentsDatabase.getLMSIDofCurrentFileID();
                } else {
                    dbResult = contentsDatabase.updateFileInfo(fileID, params[0].DOWNLOAD_REQ_DATA);
                    params[0].DOWNLOAD_REQ_DATA.fileID = fileID;
                    params[0].DOWNLOAD_REQ_DATA.lmsID = contentsDatabase.getLMSIDofCurrentFileID();
                }

                // A negative dbResult means the write failed. The item keeps the status and result
                // the download stage set, and Lib.toaster gets a message that starts with result,
                // which is always 0 here, for example "0 :…".
                if (dbResult < 0) {
                    Lib.toaster(getApplicationContext(), result + " :데이터베이스 저장에 실패하였습니다. 고객센터에 문의바랍니다.");
                } else {
                    // 다운로드 완료
                    params[0].DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    // Status 3 with result 3 is reached only when the database call returned 0 or
                    // more.
                    params[0].DOWNLOAD_REQ_DATA.downloadResult = 3;
                }

                try {
                    params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                            params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                            params[0].DOWNLOAD_REQ_DATA.downloadResult,
                            params[0].DOWNLOAD_REQ_DATA.downloadMsg
                            , result, null
                    );
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // A completion request is sent only for a non-blank downURL. The message carries
                // copies of the four strings, so sendDownloadCallback does not read the item,
                // which castTaskComplete may already have cleared.
                if (StringUtil.isNotBlank(params[0].DOWNLOAD_REQ_DATA.downURL)) {
                    // 다운로드 완료시 전송이 필요한 경우 전송하도록 한다.
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_CALLBACK_URL, params[0].DOWNLOAD_REQ_DATA.downURL);
                    bundle.putString(KEY_CALLBACK_SITE_ID, params[0].DOWNLOAD_REQ_DATA.siteID);
                    bundle.putString(KEY_CALLBACK_USER_ID, params[0].DOWNLOAD_REQ_DATA.userID);
                    bundle.putString(KEY_CALLBACK_EXT_INFO, params[0].DOWNLOAD_REQ_DATA.extInfo);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } else {
                // The failure notice is sent only while the flag is set. After stopDownloadTask
                // the client gets no notice here. The cancellation reaches it through onCancelled
                // and castTaskComplete instead.
                if (mApproveDownload) {
                    try {
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                , result, null
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread once doInBackground returns, which includes the early
            // returns, so the broadcast and the clearing of the flag happen on every normal end.
            castTaskComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Sets result 2 on the item in the static field, not on the task's parameter, and then
            // broadcasts and clears the state just as a normal end does.
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            castTaskComplete();
        }
    }

    /**
     * Does the same job as DownloadAsyncTask for an item that may be partly downloaded. isCert 1
     * resumes through getDRMContentDataRandomAccessFile. Every other value goes through
     * getContentDataRandomAccessFile3, which handles the wbi list and checks isCert again inside.
     */
    private class ResumeAsyncTask extends AsyncTask<ActiveDownload, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mApproveDownload = true;
        }

        @Override
        protected Void doInBackground(ActiveDownload... params) {
            if (params[0] == null) return null;

            int result = -1;

            if(params[0].DOWNLOAD_REQ_DATA.isCert == 1) {
                {
                    try {
                        params[0].DOWNLOAD_REQ_DATA.downloadMsg = "인증서 조회";
                        // Unlike DownloadAsyncTask, which passes -1 here, this notice passes 0 as
                        // its code.
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                1,
                                4,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg,
                                0, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // 인증서 발급 먼저 진행
                int returnCertValue = downloadCertificate(params[0]);
                if (returnCertValue == 0) {
                    //Success
                    try {
                        // On success the notice uses the item's current downloadResult instead of
                        // a fixed 4.
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                , returnCertValue, null
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } else {
                    switch (returnCertValue) {
                        // Code 2007 here sends a null certificateMsg and then falls through to the
                        // download, because sendCertInfo(false) has already cleared isCert.
                        case 2007:
                            try {
                                params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                        params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                        params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                        params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                        , returnCertValue, null
                                );
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            try {
                                params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                        params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                        params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                        params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                        , returnCertValue, params[0].DOWNLOAD_REQ_DATA.certificateMsg
                                );
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            return null;
                    }

                }

                // Resumes from the bytes already on disk with a Range request to the fixed base
                // address joined to fileName.
                result = getDRMContentDataRandomAccessFile ("https://drm-api.example/service/certificate_dn/", params[0]);
            }
            else if(params[0].DOWNLOAD_REQ_DATA.isCert == 2) {
                // isCert 2 and the default branch do the same thing.
                // getContentDataRandomAccessFile3 checks isCert again to decide whether to make a
                // certificate and encode.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = getContentDataRandomAccessFile3 (params[0]);
            }
            else {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = getContentDataRandomAccessFile3 (params[0]);
            }

            // On success the subtitles and image come first, then a "saved" notice with result 3,
            // and then the database write.
            if (result == 0) {
                getSubtitlesData(params[0]);
                getCourseImageBitmap(params[0]);

                // 다운로드 완료
                params[0].DOWNLOAD_REQ_DATA.downloadResult = 3;

                // The notice goes out before the database call, so the listener can see result 3
                // even when the write that follows fails. Status is left as the download stage set
                // it.
                try {
                    params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                            params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                            params[0].DOWNLOAD_REQ_DATA.downloadResult,
                            "콘텐츠 저장 완료"
                            , result, null
                    );
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // 다운로드 완료된 데이터를 DB에 저장한다.
                ContentsDatabase2 contentsDatabase = ContentsDatabase2.getInstance(getApplicationContext());

                // With a wbi list, filePath ends up as the .mp4 of the last item handled, so the
                // record is looked up by site, user, course and lecture instead of by path.
                // Example: items 0 to 2 leave filePath at item 2's file.
                if (params[0].DOWNLOAD_REQ_DATA.wbiArrayList != null && params[0].DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {
                    int fileID = contentsDatabase.getFileIndex(
                            params[0].DOWNLOAD_REQ_DATA.siteID,
                            params[0].DOWNLOAD_REQ_DATA.userID,
                            params[0].DOWNLOAD_REQ_DATA.courseID,
                            params[0].DOWNLOAD_REQ_DATA.lectureID);

                    if (fileID < 0) {
                        fileID = contentsDatabase.addFileInfo(params[0].DOWNLOAD_REQ_DATA);
                        params[0].DOWNLOAD_REQ_DATA.fileID = fileID;
                        params[0].DOWNLOAD_REQ_DATA.lmsID = contentsDatabase.getLMSIDofCurrentFileID();
                    } else {
                        contentsDatabase.updateFileInfo(fileID, params[0].DOWNLOAD_REQ_DATA);
                        params[0].DOWNLOAD_REQ_DATA.fileID = fileID;
                        params[0].DOWNLOAD_REQ_DATA.lmsID = contentsDatabase.getLMSIDofCurrentFileID();
                    }
                } else {
                    // Without wbi items the record is keyed by filePath, as in DownloadAsyncTask.
                    // The values returned by addFileInfo and updateFileInfo are not checked in
                    // this task.
                    int fileID = contentsDatabase.getFileIndexByFilePath(params[0].DOWNLOAD_REQ_DATA.filePath);
                    if (fileID < 0) {
                        fileID = contentsDatabase.addFileInfo(params[0].DOWNLOAD_REQ_DATA);
                        params[0].DOWNLOAD_REQ_DATA.fileID = fileID;
                        params[0].DOWNLOAD_REQ_DATA.lmsID = contentsDatabase.getLMSIDofCurrentFileID();
                    } else {
                        contentsDatabase.updateFileInfo(fileID, params[0].DOWNLOAD_REQ_DATA);
                        params[0].DOWNLOAD_REQ_DATA.fileID = fileID;
                        params[0].DOWNLOAD_REQ_DATA.lmsID = contentsDatabase.getLMSIDofCurrentFileID();
                    }
                }

                // The completion request is queued the same way as in DownloadAsyncTask, with
                // copies of the four strings.
                if (StringUtil.isNotBlank(params[0].DOWNLOAD_REQ_DATA.downURL)) {
                    // 다운로드 완료시 전송이 필요한 경우 전송하도록 한다.
                    Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_CALLBACK_SEND);
                    Bundle bundle = new Bundle();
                    bundle.putString(KEY_CALLBACK_URL, params[0].DOWNLOAD_REQ_DATA.downURL);
                    bundle.putString(KEY_CALLBACK_SITE_ID, params[0].DOWNLOAD_REQ_DATA.siteID);
                    bundle.putString(KEY_CALLBACK_USER_ID, params[0].DOWNLOAD_REQ_DATA.userID);
                    bundle.putString(KEY_CALLBACK_EXT_INFO, params[0].DOWNLOAD_REQ_DATA.extInfo);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } else {
                // As in DownloadAsyncTask, a failure after a stop sends no notice here.
                // onCancelled reports the stop instead.
                if (mApproveDownload) {
                    try {
                        params[0].DOWNLOAD_LISTENER.onNotifyStatus(params[0].DOWNLOAD_REQ_DATA.downloadID,
                                params[0].DOWNLOAD_REQ_DATA.downloadStatus,
                                params[0].DOWNLOAD_REQ_DATA.downloadResult,
                                params[0].DOWNLOAD_REQ_DATA.downloadMsg
                                , result, null
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            castTaskComplete();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Reads the static item, so it records result 2 on whatever item is stored at the
            // moment of cancellation.
            mActiveDownload.DOWNLOAD_REQ_DATA.downloadResult = 2;
            castTaskComplete();
        }
    }

    /**
     * Returns -1 with status 2 and result 2 after a stop. Otherwise it returns the code from
     * saveCertificate. 0 calls sendCertInfo(true), 2007 calls sendCertInfo(false), and the other
     * codes set status 2, result 1, certificateCode and a message. Only 3070 also copies
     * lastErrorMessage into certificateMsg.
     */
    private int downloadCertificate(ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // filePath is set to the certificate file name before the DRM call, and saveCertificate
        // receives it as its last argument. With code 2007, sendCertInfo(false) adds ".mp4" to
        // this same value.
        _downloadItem.DOWNLOAD_REQ_DATA.filePath = ContentFileManager.getInstance(getApplicationContext()).parseCertificateFileName(
                _downloadItem.DOWNLOAD_REQ_DATA.siteID,
                _downloadItem.DOWNLOAD_REQ_DATA.userID,
                _downloadItem.DOWNLOAD_REQ_DATA.courseID,
                _downloadItem.DOWNLOAD_REQ_DATA.lectureID,
                _downloadItem.DOWNLOAD_REQ_DATA.fileName,
                _downloadItem.DOWNLOAD_REQ_DATA.videoQuality,
                true);

        // If the package lookup fails, userAgent stays null and null is passed to saveCertificate.
        // Otherwise it has the form "android/<SDK>/<package>/<versionCode>/<model>", the same as
        // the Application header.
        String userAgent = null;
        try {
            userAgent = "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/"
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"
                    + Lib.getModelName();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The empty string in the third position matches the empty User-Pw header that the HTTP
        // requests send.
        int returnCertValue = mDRM.saveCertificate(_downloadItem.DOWNLOAD_REQ_DATA.siteID,
                _downloadItem.DOWNLOAD_REQ_DATA.userID,
                "",
                _downloadItem.DOWNLOAD_REQ_DATA.userKey,
                _downloadItem.DOWNLOAD_REQ_DATA.etcInfo,
                Lib.getDeviceUUID(getApplicationContext()),
                userAgent,
                _downloadItem.DOWNLOAD_REQ_DATA.fileName,
                _downloadItem.DOWNLOAD_REQ_DATA.filePath);

        if (returnCertValue != 0) {
            // Every code except 0 and 2007 leaves the item at status 2 and result 1 with
            // certificateCode set, and the task then returns. Example: 3060 gives a message ending
            // "(3060)", and certificateMsg is left as it was.
            switch (returnCertValue) {
                case 2007:
                    sendCertInfo(_downloadItem, false);
                    break;
                case 3060: //미인증 기기
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.certificateCode = returnCertValue;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "미인증 기기: (" + returnCertValue + ")";
                    break;
                case 3070: //센터오류
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.certificateCode = returnCertValue;
                    // lastErrorMessage is read right after saveCertificate, so it describes this
                    // call and not some later one.
                    _downloadItem.DOWNLOAD_REQ_DATA.certificateMsg = mDRM.lastErrorMessage();
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "센터오류: (" + returnCertValue + ")";
                    break;
                default: //기타 오류
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.certificateCode = returnCertValue;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "인증오류: (" + returnCertValue + ")";
                    break;
            }
        } else {
            //Success
            sendCertInfo(_downloadItem, true);
        }

        return returnCertValue;

    }

    /**
     * Returns -1 with status 2 and result 2 after a stop. Otherwise it asks the DRM library for a
     * certificate string and writes it to SAVE_CERT_FOLDER + "/zcertificate" + _dirStr, with
     * _fileName as the file name. It returns 0 only when a non-blank string was written. A later
     * encorderToFile call reads the certificate from this same path.
     */
    private int makeCertificate(ActiveDownload _downloadItem, String _dirStr, String _fileName) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // The path given to the DRM library is the .mp4 path that encorderToFile writes later, so
        // the certificate and the encoded file name the same target.
        String strCertificate = mDRM.makeCertificate (_downloadItem.DOWNLOAD_REQ_DATA.siteID,
                _downloadItem.DOWNLOAD_REQ_DATA.userID, _dirStr + "/" + _fileName);

        int returnCertValue = -1;

        // A blank string writes nothing and leaves returnCertValue at -1, which the check further
        // down turns into an "인증오류: (-1)" failure.
        if (StringUtil.isNotBlank(strCertificate)) {
            File dir = ContentFileManager.getInstance(DownloadService4.this)
                    .makeDirs(LibZoneDRM.SAVE_CERT_FOLDER+"/zcertificate" + _dirStr);

            FileOutputStream outFile = null;

            try {
                File tempFile = ContentFileManager.getInstance(DownloadService4.this).makeFile(dir, _fileName, true);
                outFile = new FileOutputStream(tempFile, false);
                // getBytes() uses the platform's default charset. The stream was opened with
                // append false, so any earlier certificate at this path is replaced, not added to.
                outFile.write(strCertificate.getBytes());
                outFile.flush();
                outFile.close();

                // Setting the stream to null after a clean close keeps finally from closing it
                // twice. After an exception the stream is still set, so finally closes it.
                outFile = null;
                returnCertValue = 0;
            } catch (IOException e) {
                e.printStackTrace();
                // These values do not survive. returnCertValue stays -1, so the check below
                // rewrites the item to status 2 and result 1, or to status 3 and result 2 if the
                // flag was cleared in the meantime.
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            } finally {
                if (outFile != null) {
                    try {
                        outFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        // Checked again after the write. A stop during the write returns -1 even when the file was
        // written in full.
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // On failure the item gets status 2, result 1, certificateCode -1 and a message ending
        // "(-1)". On success sendCertInfo(true) sets status 2 and result 4 and calls the listener.
        if (returnCertValue != 0) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.certificateCode = returnCertValue;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "인증오류: (" + returnCertValue + ")";
        } else {
            //Success
            sendCertInfo(_downloadItem, true);
        }

        return returnCertValue;

    }


    /**
     * With _result false (code 2007) the item becomes a non-certificate download: isCert becomes 0
     * and ".mp4" is added to filePath, so ".../X" becomes ".../X.mp4".
     */
    private void sendCertInfo(final ActiveDownload _downloadItem, boolean _result) {
        // A null item returns before any field is touched. The success branch calls the listener
        // without a null check, while the 2007 branch checks it.
        if (_downloadItem == null)
            return;

        // On success the listener gets status 2 and result 4, with every size and the time given
        // as -1.
        if (_result) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 2;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;

            try {
                _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                        -1,
                        -1,
                        -1,
                        -1);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;

            _downloadItem.DOWNLOAD_REQ_DATA.isCert = 0;
            _downloadItem.DOWNLOAD_REQ_DATA.filePath = _downloadItem.DOWNLOAD_REQ_DATA.filePath + ".mp4";
            _downloadItem.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;

            if (_downloadItem.DOWNLOAD_LISTENER != null) {
                try {
                    _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                            -1,
                            _downloadItem.DOWNLOAD_REQ_DATA.createTime,
                            -1,
                            -1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes one plain GET to fileName with no Range and no headers, and writes the body from the
     * start of the file, so any bytes already there are replaced. It stores filePath. It returns 0
     * only when the bytes received equal Content-Length, so a missing length, which gives -1,
     * always fails.
     */
    private int getDirectContentsData(ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(_downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

            return -1;
        }
        if (conn == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            // Only this second assignment survives. The listener sees the coded message with the
            // URL instead of the general network-error text. The same pattern repeats in the
            // methods below.
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-1 : " + url.toString();

            return -1;
        }

        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-2 : " + e.getMessage();

            return -1;
        }

        // 전체 사이즈 조회
        final long totalSize = getContentsLength(conn);
        // fileSize becomes -1 when the server sends no usable Content-Length. Reading that header
        // sends the request, so the timeout and method must already be set.
        _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                    totalSize,
                    -1,
                    -1,
                    -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        long downloadedLength = 0;

        File dir = ContentFileManager.getInstance(this)
                .makeSubDirectory(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        byte data[] = new byte[SIZE_BUFFER_TEMP];
        File file;
        try {
            file = ContentFileManager.getInstance(this)
                    .makeFile(dir, _downloadItem.DOWNLOAD_REQ_DATA.lectureID, ContentFileManager.getInstance(this).parseFileName(_downloadItem.DOWNLOAD_REQ_DATA.fileName, false), _downloadItem.DOWNLOAD_REQ_DATA.videoQuality,true);
            _downloadItem.DOWNLOAD_REQ_DATA.filePath = file.getPath();

            // append false truncates the file as it opens, so this method always starts from zero
            // bytes.
            fos = new FileOutputStream(file, false);

            is = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            int bytes;

            // Reads up to 1,024 bytes at a time and stops at end of stream or when the flag
            // clears. The finally block flushes and closes whatever was written.
            while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                    && mApproveDownload) {
                if (mApproveDownload) {
                    bos.write(data, 0, bytes);
                    downloadedLength += bytes;
                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                1,
                                1,
                                totalSize,
                                downloadedLength
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A stop leaves the partial file on disk and returns status 3 and result 2, which the
        // tasks do not report as a failure.
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // The byte count must match exactly. Example: Content-Length 10,240 and 10,240 bytes
        // received passes, while 10,000 received fails with the coded message and the URL.
        if (totalSize != downloadedLength) {

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-3 : " + url.toString();

            return -1;
        }
        return 0;

    }

    /**
     * Returns the final URL of _url + fileName after the request is sent with the header set,
     * using conn.getURL(), which reflects any redirect that HttpURLConnection followed. It returns
     * null after a stop, for a bad address, or for a status of 400 or more.
     */
    private String getRealContentsURL(String _url, ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return null;
        }

        URL url;
        HttpURLConnection conn;
        try {
            // _url is joined to fileName with no separator, so any '/' between them must come from
            // the base itself.
            url = new URL(_url + _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

            return null;
        }
        if (conn == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-4 : " + url.toString();

            return null;
        }

        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
            conn.setRequestProperty(HEADER_CLIENT_ID, _downloadItem.DOWNLOAD_REQ_DATA.siteID);
            conn.setRequestProperty(HEADER_USER_ID, _downloadItem.DOWNLOAD_REQ_DATA.userID);
            conn.setRequestProperty(HEADER_USER_PW, "");
            conn.setRequestProperty(HEADER_FILE_NAME, _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn.setRequestProperty(HEADER_USER_KEY, _downloadItem.DOWNLOAD_REQ_DATA.userKey);
            conn.setRequestProperty(HEADER_ETC_INFO, _downloadItem.DOWNLOAD_REQ_DATA.etcInfo);
            conn.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
            try {
                // If the package lookup fails, the Application header is left out and the request
                // goes on without it.
                conn.setRequestProperty(HEADER_APPLICATION, "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/"
                        + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"
                        + Lib.getModelName());
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            conn.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-5 : " + url.toString();

            return null;
        }

        String returnValue = null;
        int responseCode = 0;

        try {
            // An IOException leaves responseCode at 0, which is below 400, so the method then
            // returns conn.getURL() as well.
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Example: 404 returns null, and 200 or 302 returns conn.getURL().
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) { //400 이상
            returnValue = null;
        } else {
            returnValue = conn.getURL().toString();
        }

        return returnValue;
    }

    /**
     * Parses Content-Length as a long. It returns -1 for a null connection or for a header that is
     * absent, blank or not a number, so "2000000" gives 2,000,000 and "abc" gives -1. Reading the
     * header sends the request, so every request property must be set before the call.
     */
    private long getContentsLength(HttpURLConnection _conn) {
        long returnDataSize = -1;
        if (_conn != null) {
            String dataSize = _conn.getHeaderField("Content-Length");
            if (StringUtil.isNotBlank(dataSize)) {
                try {
                    returnDataSize = Long.parseLong(dataSize);
                } catch (NumberFormatException e) {
                }
            }
        }
        return returnDataSize;

    }

    /**
     * A server that ignores the Range header answers 200 with the whole body. The file is then
     * emptied, so that body replaces it, and 0 is returned as the length to append from.
     * Otherwise downloadedLength is returned as it is.
     */
    private long restartIfRangeIgnored(HttpURLConnection _conn, RandomAccessFile _file, long downloadedLength) {
        try {
            // getResponseCode sends the request and waits for the status, so this must run after
            // the Range header is set and before any length is read. With nothing on disk, 200 is
            // the normal answer and nothing is truncated. Example: 3,000,000 on disk and a 206
            // keep 3,000,000, while a 200 empties the file and returns 0.
            if (downloadedLength > 0 && _conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Emptying the file also matters because the write position stays at the old end
                // after setLength(0). The next write then starts past the new end, and the
                // RandomAccessFile spec leaves the bytes in that gap undefined.
                _file.setLength(0);
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return downloadedLength;
    }

    /**
     * Parses the header the same way as getContentsLength, but for an HttpsURLConnection and with
     * the header name in lower case.
     */
    private long getContentsLength2(HttpsURLConnection _conn) {
        long returnDataSize = -1;
        if (_conn != null) {
            String dataSize = _conn.getHeaderField("content-length");
            if (StringUtil.isNotBlank(dataSize)) {
                try {
                    returnDataSize = Long.parseLong(dataSize);
                } catch (NumberFormatException e) {
                }
            }
        }
        return returnDataSize;

    }


    /**
     * Resumes a DRM download from the fixed base address joined to fileName. It reopens the file
     * named from the lecture, the parsed fileName and the quality, seeks to its end, sends the
     * header set with a Range, and appends the rest. It returns 0 only when the final length
     * equals the remaining length plus what was on disk. It does not set filePath.
     */
    private int getDRMContentDataRandomAccessFile(String _url, ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File dir = ContentFileManager.getInstance(DownloadService4.this)
                .makeSubDirectory(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
        File file = ContentFileManager.getInstance(DownloadService4.this)
                .makeFile(dir, _downloadItem.DOWNLOAD_REQ_DATA.lectureID, ContentFileManager.getInstance(DownloadService4.this).parseFileName(_downloadItem.DOWNLOAD_REQ_DATA.fileName, true),
                        _downloadItem.DOWNLOAD_REQ_DATA.videoQuality, false);
        // 파일이 없는 경우 실패처리
        if (file == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        long downloadedLength = 0;

        RandomAccessFile outputFile = null;
        try {
            outputFile = new RandomAccessFile(file, "rw");
            // Seeking to the end makes each write go after the bytes kept from an earlier attempt.
            // A new or empty file gives 0 and "bytes=0-".
            downloadedLength = outputFile.length(); // 현재까지 다운로드된 파일size
            outputFile.seek(downloadedLength);
        } catch (IOException e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url;
        HttpURLConnection conn;
        String downUrl = _url + _downloadItem.DOWNLOAD_REQ_DATA.fileName;

        // url 값 replace 처리
        downUrl = downUrl.replaceAll(" ", "%20");
        // Only spaces have been replaced, with %20. Every other character goes into the URL as it
        // is.
        try {
            url = new URL(downUrl);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

            return -1;
        }
        if (conn == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-6 : " + url.toString();

            return -1;
        }
        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
            conn.setRequestProperty(HEADER_CLIENT_ID, _downloadItem.DOWNLOAD_REQ_DATA.siteID);
            conn.setRequestProperty(HEADER_USER_ID, _downloadItem.DOWNLOAD_REQ_DATA.userID);
            conn.setRequestProperty(HEADER_USER_PW, "");
            conn.setRequestProperty(HEADER_FILE_NAME, _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn.setRequestProperty(HEADER_USER_KEY, _downloadItem.DOWNLOAD_REQ_DATA.userKey);
            conn.setRequestProperty(HEADER_ETC_INFO, _downloadItem.DOWNLOAD_REQ_DATA.etcInfo);
            conn.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
            try {
                conn.setRequestProperty(HEADER_APPLICATION, "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/"
                        + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"
                        + Lib.getModelName());
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            conn.setRequestProperty(HEADER_AUTH_VERSION, "1");
            // "bytes=N-" asks for everything from offset N to the end. Example: 3,000,000 bytes on
            // disk send "bytes=3000000-".
            conn.setRequestProperty("Range", "bytes=" + String.valueOf(downloadedLength) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-7 : " + e.getMessage();

            return -1;
        }

        // This must come before getContentsLength, so that totalSize adds the remainder to 0 and
        // not to the old length when the server answered 200.
        downloadedLength = restartIfRangeIgnored(conn, outputFile, downloadedLength);
        final long connectionSize = getContentsLength(conn);
        // The server answers the Range request with the length of the remainder, so the full size
        // is that plus what is on disk. For example, 3,000,000 on disk plus a Content-Length of
        // 2,000,000 gives 5,000,000. The listener gets only the remainder (connectionSize), while
        // fileSize and totalSize hold the sum.
        final long totalSize = connectionSize + downloadedLength;

        _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.totalSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                    connectionSize,
                    -1,
                    -1,
                    -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // The body is read only when the remaining length is known and above zero. Otherwise the
        // file is closed and only the length check runs.
        if (connectionSize > 0) {
            InputStream is = null;

            byte data[] = new byte[SIZE_BUFFER_TEMP];

            try {
                is = new BufferedInputStream(conn.getInputStream());

                int bytes;

                // Writes go to the position set by seek, and progress reports totalSize with a
                // downloadedLength that counts the earlier bytes. Example: a resume reports
                // 3,001,024 of 5,000,000 after the first read.
                while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                        && mApproveDownload) {
                    if (mApproveDownload) {
                        outputFile.write(data, 0, bytes);
                        downloadedLength += bytes;
                        try {
                            _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                    1,
                                    1,
                                    totalSize,
                                    downloadedLength
                            );
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (IOException e) {
                // The file is closed and -1 is returned, but the bytes written so far stay on
                // disk, so the next call resumes from them.
                try {
                    outputFile.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }

                e.printStackTrace();
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-8 : " + url.toString();

                return -1;
            }

            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // A stop during the loop also ends up here, because no flag check follows the loop.
            // The task then sends no failure notice, since the flag is already false.
            if (totalSize != downloadedLength) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";

                return -1;
            }

        }
        else {
            // This branch runs when getContentsLength gave 0 or -1, and no body is read. With a
            // Content-Length of 0, totalSize equals the bytes on disk and the check passes. With
            // no Content-Length, the body is not read, so the call fails with 2023-9.
            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 길이 정보가 없으면(-1) totalSize 는 downloadedLength - 1 이 된다.
            if (totalSize != downloadedLength) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-9 : " + url.toString();

                return -1;
            }

            // The file on disk is accepted as complete: status 3, result 4 and the message
            // cleared.
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "";
        }

        return 0;

    }

    /**
     * Downloads into a file the caller has already made, resuming from its length. The URL is _url
     * when that is not blank, and otherwise fileName with the extra hostname check for https.
     * _totalItem is used only in progress reports when wbiArrayList has items. Callers, not this
     * method, set filePath.
     */
    private int getContentDataRandomAccessTempFile(ActiveDownload _downloadItem, int _totalItem, String _url, File _file) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // 파일이 없는 경우 실패처리
        if (_file == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        long downloadedLength = 0;

        RandomAccessFile outputFile = null;
        try {
            // Opening with "rw" creates the file if it is missing. Seeking to its length means
            // that the next Range request asks only for the rest.
            outputFile = new RandomAccessFile(_file, "rw");
            downloadedLength = outputFile.length(); // 현재까지 다운로드된 파일size
            outputFile.seek(downloadedLength);
        } catch (IOException e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // For fileName URLs, a host passes the TLS host check when HttpUrlUtil.isHostnameVerifier
        // accepts its name and the session's certificate was issued for it.
        HostnameVerifier hv = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The two checks are joined with &&, so the default verifier runs only for
                // hostnames that HttpUrlUtil accepts.
                return HttpUrlUtil.isHostnameVerifier(hostname)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };

        URL url;
        HttpURLConnection conn;
        String downUrl = null;
        boolean isHttps = false;


        try {
            // When _url is given, the connection keeps its default hostname verifier. Only
            // fileName addresses get hv.
            if (StringUtil.isNotBlank(_url)) {
                downUrl = _url;
                url = new URL(downUrl);
                conn = (HttpURLConnection) url.openConnection();
            } else {
                downUrl = _downloadItem.DOWNLOAD_REQ_DATA.fileName;
                isHttps = downUrl.indexOf("https://") == 0;
                url = new URL(downUrl);
                conn = (HttpURLConnection) url.openConnection();
                if(isHttps){
                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                    httpsConn.setHostnameVerifier(hv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

            return -1;
        }
        if (conn == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-10 : " + url.toString();

            return -1;
        }
        try {
            // This gives a connect timeout of 10,000 ms, twice the value the other methods use.
            conn.setConnectTimeout(TIME_OUT_CONNECTION * 2);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Range", "bytes=" + String.valueOf(downloadedLength) + "-"); //바이트의 범위
        } catch (ProtocolException e) {
            e.printStackTrace();

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-11 : " + url.toString();

            return -1;
        }

        try {
            // The status code is only logged here. For a status of 400 or more, getInputStream
            // below throws, which ends in the catch with 2023-12.
            int responseCode = conn.getResponseCode();
            // The status is only logged. restartIfRangeIgnored below reads the same cached status
            // to decide whether to empty the file.
            Lib.log("code:" + responseCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This runs before getContentLength, so the total for a 200 answer is built on 0 bytes on
        // disk.
        downloadedLength = restartIfRangeIgnored(conn, outputFile, downloadedLength);

        // getContentLength returns an int, and -1 when the length is unknown. It is widened to
        // long here, so a -1 carries into totalSize.
        long contentLength = conn.getContentLength();

        // contentLength is the length of the remainder only. For example, 3,000,000 bytes in the
        // file and an answer of 2,000,000 for "bytes=3000000-" give a totalSize of 5,000,000.
        // Progress then counts up from 3,000,000. When contentLength is -1, totalSize ends up one
        // below the bytes on disk.
        final long totalSize = contentLength + downloadedLength;
        _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.totalSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                    contentLength,
                    -1,
                    -1,
                    -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }


        // The body is read only for a positive length. A length of 0 or -1 goes to the branch that
        // checks the file as it is.
        if (contentLength > 0) {
            InputStream is = null;

            byte data[] = new byte[SIZE_BUFFER_TEMP];
            try {
                is = new BufferedInputStream(conn.getInputStream());
                int bytes;

                while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                        && mApproveDownload) {
                    if (mApproveDownload) {
                        outputFile.write(data, 0, bytes);
                        downloadedLength += bytes;
                        try {
                            // With wbi items, the second and third progress values are the list
                            // size and _totalItem. getContentDataRandomAccessFile3 passes i + 1,
                            // so the second of five items reports 5 and 2. Without wbi items both
                            // values are 1.
                            if(_downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList != null && _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {
                                _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                        _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size(),
                                        _totalItem ,
                                        totalSize,
                                        downloadedLength
                                );
                            }
                            else {
                                _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                        1,
                                        1,
                                        totalSize,
                                        downloadedLength
                                );
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (IOException e) {
                // The partial file is kept after closing, so a later run can resume from its
                // length.
                try {
                    outputFile.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }

                e.printStackTrace();
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-12 : " + url.toString();

                return -1;
            }

            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This must match exactly. A stop during the loop leaves it short, so it returns "파일
            // 저장 오류" with result 1, and the task skips the notice because the flag is false.
            if (totalSize != downloadedLength) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";

                return -1;
            }

        } else {
            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Here contentLength is the int from getContentLength(), so the same rule holds. A
            // length of 0 passes with the file as it is. A missing header, or a body over about 2
            // GiB, makes totalSize one less than the bytes on disk and fails with 2023-13.
            if (totalSize != downloadedLength) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-13 : " + url.toString();

                return -1;
            }

            // No body was read, and the file counts as complete with status 3 and result 4.
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "";
        }

        return 0;

    }


    /**
     * Resumes a plain download of the fileName address into the file named from the lecture, the
     * parsed fileName and the quality. It appends after the bytes on disk using a Range request.
     * It stores filePath before connecting and disconnects after reading. It returns 0 only when
     * the final size equals what was on disk plus the remaining length.
     */
    private int getContentDataRandomAccessFile(ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File dir = ContentFileManager.getInstance(DownloadService4.this)
                .makeSubDirectory(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
        File file = ContentFileManager.getInstance(DownloadService4.this)
                .makeFile(dir, _downloadItem.DOWNLOAD_REQ_DATA.lectureID,
                        ContentFileManager.getInstance(DownloadService4.this).parseFileName(_downloadItem.DOWNLOAD_REQ_DATA.fileName, false),
                        _downloadItem.DOWNLOAD_REQ_DATA.videoQuality,
                        false);
        // 파일이 없는 경우 실패처리
        if (file == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        // filePath is set before any network step, so even a failed attempt leaves the item
        // pointing at the partial file.
        _downloadItem.DOWNLOAD_REQ_DATA.filePath = file.getPath();

        long downloadedLength = 0;

        RandomAccessFile outputFile = null;
        try {
            outputFile = new RandomAccessFile(file, "rw");
            downloadedLength = outputFile.length(); // 현재까지 다운로드된 파일size
            outputFile.seek(downloadedLength);
        } catch (IOException e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
            return -1;
        }

        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(_downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

            return -1;
        }
        if (conn == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-14 : " + url.toString();

            return -1;
        }
        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
            // No header set is sent here. Only the Range for the bytes still missing is added.
            conn.setRequestProperty("Range", "bytes=" + String.valueOf(downloadedLength) + "-");
        } catch (ProtocolException e) {
            e.printStackTrace();

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-15 : " + e.getMessage();

            return -1;
        }

        downloadedLength = restartIfRangeIgnored(conn, outputFile, downloadedLength);
        // 전체 사이즈 조회
        final long connectionSize = getContentsLength(conn);
        // Example: 1,000 bytes on disk and 4,096 remaining give a totalSize of 5,096.
        final long totalSize = connectionSize + downloadedLength;

        _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.totalSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                    connectionSize,
                    -1,
                    -1,
                    -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (connectionSize > 0) {
            InputStream is = null;

            byte data[] = new byte[SIZE_BUFFER_TEMP];

            try {
                is = new BufferedInputStream(conn.getInputStream());
                int bytes;

                while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                        && mApproveDownload) {
                    if (mApproveDownload) {
                        outputFile.write(data, 0, bytes);
                        downloadedLength += bytes;
                        try {
                            _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                    1,
                                    1,
                                    totalSize,
                                    downloadedLength
                            );
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (IOException e) {
                try {
                    outputFile.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }

                // The connection is dropped on error, after the file is closed, so its resources
                // are released before -1 is returned.
                conn.disconnect();
                e.printStackTrace();
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-16 : " + url.toString();

                return -1;
            }
            // Disconnecting after a full read releases the connection. The length check comes
            // after the file is closed.
            conn.disconnect();

            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This must match exactly. A stop during the loop also ends here with result 1, and
            // the task sends no notice.
            if (totalSize != downloadedLength) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";

                return -1;
            }

        } else {
            try {
                outputFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This check passes only when the server reported 0 bytes left. For example, 5,000 on
            // disk and 0 remaining gives 5,000 == 5,000. A missing header gives totalSize 4,999
            // against 5,000 and fails with 2023-17.
            if (totalSize != downloadedLength) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-17 : " + url.toString();

                return -1;
            }

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "";

        }

        return 0;

    }

    /**
     * With a wbi list, it downloads every item from wbiCurrentItem to the end, each into its own
     * file from makeFileFullPath, resuming by Range. Otherwise it handles a single file the same
     * way as getContentDataRandomAccessFile. The first failure returns -1 and leaves earlier files
     * in place. This method does not advance wbiCurrentItem or set filePath for wbi items.
     */
    private int getContentDataRandomAccessFile2(ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        File dir = ContentFileManager.getInstance(DownloadService4.this)
                .makeSubDirectory(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        if(_downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList != null && _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0){
            // wbi 파일들이 있는 경우는 하나씩 처리하도록 한다.
            for(int i=_downloadItem.DOWNLOAD_REQ_DATA.wbiCurrentItem; i < _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size(); i++) {
                // The loop starts at wbiCurrentItem, so a value of 2 with five items handles items
                // 2, 3 and 4.
                Wbi wbiData = _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.get(i);
                try {
                    // Waits 600 ms before each item. An interrupt here is only logged, so stopping
                    // relies on the flag checks that follow.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
                File file = null;
                try {
                    // makeFileFullPath gets isCert == 1 as a flag. An IOException leaves file
                    // null, which returns the file error below.
                    file = ContentFileManager.getInstance(DownloadService4.this)
                            .makeFileFullPath(dir, _downloadItem.DOWNLOAD_REQ_DATA.lectureID, wbiData.id, _downloadItem.DOWNLOAD_REQ_DATA.isCert == 1, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 파일이 없는 경우 실패처리
                if (file == null) {
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                    return -1;
                }

                // wbi의 path 정보 저장
                wbiData.path = file.getPath();

                long downloadedLength = 0;

                RandomAccessFile outputFile = null;
                try {
                    outputFile = new RandomAccessFile(file, "rw");
                    downloadedLength = outputFile.length(); // 현재까지 다운로드된 파일size
                    outputFile.seek(downloadedLength);
                } catch (IOException e) {
                    e.printStackTrace();
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                    return -1;
                }

                if (!mApproveDownload) {
                    // 중간에 다운로드가 중단된 경우
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
                    return -1;
                }

                URL url;
                HttpURLConnection conn;
                try {
                    url = new URL(wbiData.url);
                    conn = (HttpURLConnection) url.openConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

                    return -1;
                }
                // A null connection goes to the else branch, which returns the coded network error
                // with the URL.
                if (conn != null) {
                    try {
                        conn.setConnectTimeout(TIME_OUT_CONNECTION);
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                    } catch (ProtocolException e) {
                        e.printStackTrace();

                        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-19 : " + url.toString();

                        return -1;
                    }

                    // 전체 사이즈 조회
                    final long connectionSize = getContentsLength(conn);
                    // Each item has its own total. fileSize and totalSize on the item are
                    // overwritten by every wbi file, so after the loop they describe only the last
                    // one.
                    final long totalSize = connectionSize + downloadedLength;

                    _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

                    _downloadItem.DOWNLOAD_REQ_DATA.totalSize = totalSize;

                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                                connectionSize,
                                -1,
                                -1,
                                -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    if (connectionSize > 0) {
                        InputStream is = null;

                        byte data[] = new byte[SIZE_BUFFER_TEMP];

                        try {
                            is = new BufferedInputStream(conn.getInputStream());
                            int bytes;

                            while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                                    && mApproveDownload) {
                                if (mApproveDownload) {
                                    outputFile.write(data, 0, bytes);
                                    downloadedLength += bytes;
                                    try {
                                        // Progress reports the list size and i, which is
                                        // zero-based here. The third of five items reports 5 and
                                        // 2.
                                        _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                                _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size(),
                                                i,
                                                totalSize,
                                                downloadedLength
                                        );
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        } catch (IOException e) {
                            try {
                                outputFile.close();
                            } catch (IOException io) {
                                io.printStackTrace();
                            }

                            e.printStackTrace();
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-20 : " + url.toString();

                            return -1;
                        }

                        try {
                            outputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // This must match exactly for each item. A short file returns at once, and
                        // the items after it are not tried.
                        if (totalSize != downloadedLength) {
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";

                            return -1;
                        }

                    } else {
                        try {
                            outputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (totalSize != downloadedLength) {
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-21 : " + url.toString();

                            return -1;
                        }

                        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "";

                    }
                } else {
                    // This branch is reached only when openConnection returned null.
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-18 : " + url.toString();

                    return -1;
                }
            }

            // Every item from wbiCurrentItem onward passed. filePath is not changed in this
            // branch, while wbiData.path holds each item's file.
            return 0;
        }
        else {
            // The non-wbi branch does the same as getContentDataRandomAccessFile, except that it
            // does not disconnect after reading.
            File file = ContentFileManager.getInstance(DownloadService4.this)
                    .makeFile(dir, _downloadItem.DOWNLOAD_REQ_DATA.lectureID,
                            ContentFileManager.getInstance(DownloadService4.this).parseFileName(_downloadItem.DOWNLOAD_REQ_DATA.fileName, false),
                            _downloadItem.DOWNLOAD_REQ_DATA.videoQuality,
                            false);
            // 파일이 없는 경우 실패처리
            if (file == null) {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                return -1;
            }

            // filePath is stored before connecting, so a failed attempt still points at the
            // partial file.
            _downloadItem.DOWNLOAD_REQ_DATA.filePath = file.getPath();

            long downloadedLength = 0;

            RandomAccessFile outputFile = null;
            try {
                outputFile = new RandomAccessFile(file, "rw");
                downloadedLength = outputFile.length(); // 현재까지 다운로드된 파일size
                outputFile.seek(downloadedLength);
            } catch (IOException e) {
                e.printStackTrace();
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 생성 오류";
                return -1;
            }

            if (!mApproveDownload) {
                // 중간에 다운로드가 중단된 경우
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
                return -1;
            }

            URL url;
            HttpURLConnection conn;
            try {
                url = new URL(_downloadItem.DOWNLOAD_REQ_DATA.fileName);
                conn = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                e.printStackTrace();
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

                return -1;
            }
            if (conn != null) {
                try {
                    conn.setConnectTimeout(TIME_OUT_CONNECTION);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Range", "bytes=" + String.valueOf(downloadedLength) + "-");
                } catch (ProtocolException e) {
                    e.printStackTrace();

                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-23 : " + e.getMessage();

                    return -1;
                }

                // 전체 사이즈 조회
                final long connectionSize = getContentsLength(conn);
                final long totalSize = connectionSize + downloadedLength;

                _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

                _downloadItem.DOWNLOAD_REQ_DATA.totalSize = totalSize;

                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
                try {
                    _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                            connectionSize,
                            -1,
                            -1,
                            -1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                if (connectionSize > 0) {
                    InputStream is = null;

                    byte data[] = new byte[SIZE_BUFFER_TEMP];

                    try {
                        is = new BufferedInputStream(conn.getInputStream());
                        int bytes;

                        while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                                && mApproveDownload) {
                            if (mApproveDownload) {
                                outputFile.write(data, 0, bytes);
                                downloadedLength += bytes;
                                try {
                                    _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                            1,
                                            1,
                                            totalSize,
                                            downloadedLength
                                    );
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (IOException e) {
                        try {
                            outputFile.close();
                        } catch (IOException io) {
                            io.printStackTrace();
                        }

                        e.printStackTrace();
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-24 : " + url.toString();

                        return -1;
                    }

                    try {
                        outputFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (totalSize != downloadedLength) {
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "파일 저장 오류";

                        return -1;
                    }

                } else {
                    try {
                        outputFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (totalSize != downloadedLength) {
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                        _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-25 : " + url.toString();

                        return -1;
                    }

                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "";

                }
            } else {
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-22 : " + url.toString();

                return -1;
            }

        }

        return 0;

    }

    /**
     * Downloads into dirStr with names from getFileNameString. With a wbi list, each item from
     * wbiCurrentItem has its url fetched. With isCert 2 it also gets its own certificate, a .tmp
     * download and encoding to .mp4, and otherwise it is written straight to .mp4. Without wbi
     * items the same two paths are applied to fileName. filePath ends as the last .mp4 written,
     * and the first failure returns -1.
     */
    private int getContentDataRandomAccessFile3(ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        String dirStr = ContentFileManager.getInstance(getApplicationContext())
                .getFullDirString(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        // The wbi branch names each file by the lecture and the item's id with a null quality. The
        // single-file branch uses fileName and videoQuality.
        if(_downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList != null && _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size() > 0) {
            // wbi 파일들이 있는 경우는 하나씩 처리하도록 한다.
            for (int i = _downloadItem.DOWNLOAD_REQ_DATA.wbiCurrentItem; i < _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.size(); i++) {
                Wbi wbiData = _downloadItem.DOWNLOAD_REQ_DATA.wbiArrayList.get(i);
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The true flag in the wbi branch and false in the single-file branch are passed
                // to getFileNameString as they stand.
                String fileNameStr = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(_downloadItem.DOWNLOAD_REQ_DATA.lectureID, wbiData.id, null, true);

                String tempFileNameStr = fileNameStr + ".tmp";
                String mp4FileNameStr = fileNameStr + ".mp4";

                // 폴더가 없으면 생성하도록 한다.
                File dir = ContentFileManager.getInstance(DownloadService4.this).makeDirs(dirStr);

                // With isCert 2 each item gets its own certificate, written for its own .mp4 name
                // before that item is downloaded.
                if(_downloadItem.DOWNLOAD_REQ_DATA.isCert == 2) {
                    int makeCertValue = makeCertificate(_downloadItem, dirStr, mp4FileNameStr);
                    if (makeCertValue != 0) {
                        try {
                            _downloadItem.DOWNLOAD_LISTENER.onNotifyStatus(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                                    _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg
                                    , makeCertValue, _downloadItem.DOWNLOAD_REQ_DATA.certificateMsg
                            );
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return -1;
                    }

                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onNotifyStatus(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                                4,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg
                                , makeCertValue, null
                        );

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Before each item, the listener gets status 3, result 4 and a new createTime in
                // seconds.
                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
                _downloadItem.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (_downloadItem.DOWNLOAD_LISTENER != null) {
                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                                -1,
                                _downloadItem.DOWNLOAD_REQ_DATA.createTime,
                                -1,
                                -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // isCert is checked again here to decide whether the item goes through a .tmp file
                // and encoding.
                if(_downloadItem.DOWNLOAD_REQ_DATA.isCert == 2) {
                    // 임시파일
                    File file = ContentFileManager.getInstance(DownloadService4.this).makeFile(dir,
                            tempFileNameStr,
                            true);

                    // i + 1 makes the progress count 1-based, so the first item reports 1 against
                    // the list size.
                    int result = getContentDataRandomAccessTempFile(_downloadItem, i + 1, wbiData.url, file);

                    if (result == 0) {
                        // tmp를 실제 파일로 저장한다.
                        result = mDRM.encorderToFile(LibZoneDRM.SAVE_CERT_FOLDER+"/zcertificate" + dirStr + "/" + mp4FileNameStr, dirStr + "/" + tempFileNameStr, dirStr + "/" + mp4FileNameStr);

                        // Waits 600 ms after encoding. An interrupt here is only logged.
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // On success the .tmp is deleted, and filePath and the item's path point
                        // to the .mp4. A failed encode returns -1 and leaves the .tmp in place.
                        if (result == 0) {
                            _downloadItem.DOWNLOAD_REQ_DATA.filePath = dirStr + "/" + mp4FileNameStr;
                            wbiData.path = _downloadItem.DOWNLOAD_REQ_DATA.filePath;

                            // 임시파일을 삭제한다.
                            ContentFileManager.getInstance(DownloadService4.this).deleteFile(file.getPath());
                        } else {
                            return -1;
                        }

                    } else {
                        return -1;
                    }
                }
                else {
                    // Without a certificate the download goes straight into the .mp4 name, so a
                    // partial .mp4 stays on disk after a failure.
                    File file = ContentFileManager.getInstance(DownloadService4.this).makeFile(dir,
                            mp4FileNameStr,
                            true);
                    // The item's url is passed as _url, so the fileName address and the extra
                    // hostname check are not used for wbi items.
                    int result = getContentDataRandomAccessTempFile(_downloadItem, i+1, wbiData.url, file);
                    if (result == 0) {
                        _downloadItem.DOWNLOAD_REQ_DATA.filePath = dirStr + "/" + mp4FileNameStr;
                        wbiData.path = _downloadItem.DOWNLOAD_REQ_DATA.filePath;
                    }
                    else {
                        return -1;
                    }
                }


            }
        }
        else {
            // 파일리스트로 받은 ID 값의 데이터를 다운로드 받는다.

            if(_downloadItem.DOWNLOAD_REQ_DATA.isCert == 2) {
                // The single-file cert path matches DownloadAsyncTask's isCert 2 branch, except
                // that a failed encode here returns -1 and keeps the .tmp instead of deleting it.
                String fileNameStr = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(_downloadItem.DOWNLOAD_REQ_DATA.lectureID, _downloadItem.DOWNLOAD_REQ_DATA.fileName, _downloadItem.DOWNLOAD_REQ_DATA.videoQuality, false);
                String tempFileNameStr = fileNameStr + ".tmp";
                String mp4FileNameStr = fileNameStr + ".mp4";

                int makeCertValue = makeCertificate(_downloadItem, dirStr, mp4FileNameStr);
                if (makeCertValue != 0) {
                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onNotifyStatus(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg
                                , makeCertValue, _downloadItem.DOWNLOAD_REQ_DATA.certificateMsg
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                try {
                    _downloadItem.DOWNLOAD_LISTENER.onNotifyStatus(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                            4,
                            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg
                            , makeCertValue, null
                    );
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;

                _downloadItem.DOWNLOAD_REQ_DATA.createTime = System.currentTimeMillis() / 1000;
                if (_downloadItem.DOWNLOAD_LISTENER != null) {
                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                                _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                                -1,
                                _downloadItem.DOWNLOAD_REQ_DATA.createTime,
                                -1,
                                -1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                File dir = ContentFileManager.getInstance(DownloadService4.this).makeDirs(dirStr);
                File file = ContentFileManager.getInstance(DownloadService4.this).makeFile(dir,
                        tempFileNameStr,
                        true);
                // -1 and a null URL make the download fetch fileName, with progress counts of 1
                // and 1.
                int result = getContentDataRandomAccessTempFile(_downloadItem, -1, null, file);

                if (result == 0) {
                    // tmp를 실제 파일로 저장한다.

                    result = mDRM.encorderToFile(LibZoneDRM.SAVE_CERT_FOLDER+"/zcertificate" + dirStr + "/" + mp4FileNameStr, dirStr + "/" + tempFileNameStr, dirStr + "/" + mp4FileNameStr);

                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (result == 0) {
                        _downloadItem.DOWNLOAD_REQ_DATA.filePath = dirStr + "/" + mp4FileNameStr;

                        // 임시파일을 삭제한다.
                        ContentFileManager.getInstance(DownloadService4.this).deleteFile(file.getPath());
                    } else {
                        // A failed encode returns -1 without deleting the .tmp and without
                        // changing filePath.
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
            else{
                // A single file without a certificate is written straight to the .mp4 name in
                // dirStr.
                String fileNameStr = ContentFileManager.getInstance(getApplicationContext())
                        .getFileNameString(_downloadItem.DOWNLOAD_REQ_DATA.lectureID, _downloadItem.DOWNLOAD_REQ_DATA.fileName, _downloadItem.DOWNLOAD_REQ_DATA.videoQuality, false);

                String mp4FileNameStr = fileNameStr + ".mp4";
                File dir = ContentFileManager.getInstance(DownloadService4.this).makeDirs(dirStr);
                File file = ContentFileManager.getInstance(DownloadService4.this).makeFile(dir,
                        mp4FileNameStr,
                        true);
                int result = getContentDataRandomAccessTempFile(_downloadItem, -1, null, file);
                if (result == 0) {
                    _downloadItem.DOWNLOAD_REQ_DATA.filePath = dirStr + "/" + mp4FileNameStr;
                }
                else {
                    return -1;
                }
            }
        }

        return 0;

    }


    /**
     * Fetches _url joined to fileName with the header set. It writes the whole body from the start
     * of a file named from the lecture, the parsed fileName and the quality, with no Range, so any
     * earlier bytes are replaced. It does not set filePath, so the item keeps the path that
     * downloadCertificate or sendCertInfo set. It returns 0 only when the bytes received equal
     * Content-Length.
     */
    private int getRedirectContentData(String _url, ActiveDownload _downloadItem) {
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        URL url;
        HttpURLConnection conn;
        try {
            // As in getRealContentsURL, the base is joined to fileName with no separator.
            url = new URL(_url + _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "콘텐츠 주소 오류";

            return -1;
        }
        if (conn == null) {
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-26 : " + url.toString();

            return -1;
        }

        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
            conn.setRequestProperty(HEADER_CLIENT_ID, _downloadItem.DOWNLOAD_REQ_DATA.siteID);
            conn.setRequestProperty(HEADER_USER_ID, _downloadItem.DOWNLOAD_REQ_DATA.userID);
            conn.setRequestProperty(HEADER_USER_PW, "");
            conn.setRequestProperty(HEADER_FILE_NAME, _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn.setRequestProperty(HEADER_USER_KEY, _downloadItem.DOWNLOAD_REQ_DATA.userKey);
            conn.setRequestProperty(HEADER_ETC_INFO, _downloadItem.DOWNLOAD_REQ_DATA.etcInfo);
            conn.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
            try {
                conn.setRequestProperty(HEADER_APPLICATION, "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/"
                        + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"
                        + Lib.getModelName());
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            conn.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-27 : " + e.getMessage();

            return -1;
        }

        // 전체 사이즈 조회
        final long totalSize = getContentsLength(conn);
        // Reading the length sends the request. A missing header gives -1, which can never equal
        // the bytes received, so the method fails after reading the body.
        _downloadItem.DOWNLOAD_REQ_DATA.fileSize = totalSize;

        _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
        _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 4;
        try {
            _downloadItem.DOWNLOAD_LISTENER.onGetFileInformation(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus,
                    _downloadItem.DOWNLOAD_REQ_DATA.downloadResult,
                    totalSize,
                    -1,
                    -1,
                    -1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        long downloadedLength = 0;

        File dir = ContentFileManager.getInstance(this)
                .makeSubDirectory(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        byte data[] = new byte[SIZE_BUFFER_TEMP];
        File file;
        try {
            // append false empties the file as it opens, so every call writes the body from byte
            // 0.
            file = ContentFileManager.getInstance(this)
                    .makeFile(dir, _downloadItem.DOWNLOAD_REQ_DATA.lectureID, ContentFileManager.getInstance(this).parseFileName(_downloadItem.DOWNLOAD_REQ_DATA.fileName, true), _downloadItem.DOWNLOAD_REQ_DATA.videoQuality,true);

            fos = new FileOutputStream(file, false);

            is = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            int bytes;

            while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                    && mApproveDownload) {
                if (mApproveDownload) {
                    bos.write(data, 0, bytes);
                    downloadedLength += bytes;
                    try {
                        _downloadItem.DOWNLOAD_LISTENER.onUpdateProgress(_downloadItem.DOWNLOAD_REQ_DATA.downloadID,
                                1,
                                1,
                                totalSize,
                                downloadedLength
                        );
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A stop leaves a partial file and returns status 3 and result 2, with no failure notice
        // from the task.
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 2;
            return -1;
        }

        // Example: Content-Length 8,192 with 8,192 received returns 0. Any other count returns the
        // coded network error with the URL.
        if (totalSize != downloadedLength) {

            _downloadItem.DOWNLOAD_REQ_DATA.downloadStatus = 3;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadResult = 1;
            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "네트워크 오류";

            _downloadItem.DOWNLOAD_REQ_DATA.downloadMsg = "2023-28 : " + url.toString();

            return -1;
        }
        return 0;

    }


    /**
     * 자막 데이터를 가져와서 보여줄 준비를 해두기 위한 부분
     *
     */
    private void getSubtitlesData(ActiveDownload pActiveDownload) {
        // For each subtitle, fetches its URL into the course directory under the URL's last path
        // segment and stores the local path. A bad address, a protocol error or an unknown length
        // skips the entry and keeps it. A write failure removes the entry. The flag is checked at
        // the start and in each read loop.
        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            return;
        }

        // The size is read on every pass, so removing an entry in the loop changes the bound.
        // arrayListSubtitles must not be null.
        for (int i = 0; i < pActiveDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.size(); i++) {
            URL url;
            HttpURLConnection conn = null;
            try {
                url = new URL(pActiveDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesURL);
                conn = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            if (conn == null) {
                continue;
            }

            try {
                conn.setConnectTimeout(TIME_OUT_CONNECTION);
                conn.setRequestMethod("GET");
            } catch (ProtocolException e) {
                e.printStackTrace();
                continue;
            }

            // 전체 사이즈 조회
            final long totalSize = conn.getContentLength();

            // getContentLength returns -1 for an unknown length, so a subtitle served without
            // Content-Length is skipped and left without a path.
            if (totalSize < 0) {
                continue;
            }

            // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
            File dir = ContentFileManager.getInstance(this)
                    .makeSubDirectory(pActiveDownload.DOWNLOAD_REQ_DATA.siteID, pActiveDownload.DOWNLOAD_REQ_DATA.userID, pActiveDownload.DOWNLOAD_REQ_DATA.courseID);
            File file;
            InputStream is = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            byte data[] = new byte[SIZE_BUFFER_TEMP];
            try {
                // resolveFileInDir throws IOException for a segment that leads outside the
                // directory. The catch below then removes the entry, just as for a write failure.
                file = resolveFileInDir(dir, Uri.parse(pActiveDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesURL).getLastPathSegment());
                // The path is stored before the download starts, so an entry that is cut short by
                // a stop keeps a path to a partial file.
                pActiveDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.get(i).subtitlesPath = file.getPath();

                fos = new FileOutputStream(file, false);

                is = new BufferedInputStream(conn.getInputStream());
                bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
                int bytes;

                while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                        && mApproveDownload) {

                    if (mApproveDownload) {
                        bos.write(data, 0, bytes);
                    } else {
                        if (Thread.interrupted()) {
                            break;
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
                // Example: with three entries, a failure at index 1 removes it and sets i to 0.
                // The loop's i++ then visits the former index 2, which is now at 1.
                pActiveDownload.DOWNLOAD_REQ_DATA.arrayListSubtitles.remove(i);
                // 삭제된 위치의 다음 항목을 건너뛰지 않도록 인덱스를 되돌린다.
                i--;
                continue;
            }

            // Closing bos also flushes it. On this success path, a stop during the read still
            // lands here and keeps the partial file and its path.
            try {
                bos.flush();
                bos.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fetches the course image into the course directory under the URL's last path segment and
     * stores that path. It returns quietly on a blank URL, a stop, a bad address, a protocol error
     * or an unknown length. courseImagePath is set before writing, so a failed write leaves it
     * pointing at a partial or empty file.
     */
    private void getCourseImageBitmap(ActiveDownload _downloadItem) {
        if (StringUtil.isBlank(_downloadItem.DOWNLOAD_REQ_DATA.courseImageURL)) {
            return;
        }


        if (!mApproveDownload) {
            // 중간에 다운로드가 중단된 경우
            return;
        }

        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(_downloadItem.DOWNLOAD_REQ_DATA.courseImageURL);
            conn = (HttpURLConnection) url.openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (conn == null) {
            return;
        }

        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();

            return;
        }

        // 전체 사이즈 조회
        final long totalSize = conn.getContentLength();

        // An image served without Content-Length is skipped, and courseImagePath is left
        // unchanged.
        if (totalSize < 0) {
            return;
        }

        // DIRECTORY 만들어졌는지 확인을 하고 그 하위에 파일을 다운로드 받도록 구성한다.
        File dir = ContentFileManager.getInstance(this)
                .makeSubDirectory(_downloadItem.DOWNLOAD_REQ_DATA.siteID, _downloadItem.DOWNLOAD_REQ_DATA.userID, _downloadItem.DOWNLOAD_REQ_DATA.courseID);

        File file;
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        byte data[] = new byte[SIZE_BUFFER_TEMP];
        try {
            // A segment that leads outside the directory throws IOException, which is logged, and
            // the path is not set.
            file = resolveFileInDir(dir, Uri.parse(_downloadItem.DOWNLOAD_REQ_DATA.courseImageURL).getLastPathSegment());
            _downloadItem.DOWNLOAD_REQ_DATA.courseImagePath = file.getPath();

            fos = new FileOutputStream(file, false);

            is = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            int bytes;

            while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1
                    && mApproveDownload) {
                if (mApproveDownload) {
                    bos.write(data, 0, bytes);
                } else {
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the File for name inside dir. It throws IOException when the canonical target does
     * not lie under dir's canonical path. Example: dir /d/c with "a.srt" gives /d/c/a.srt, while
     * "../x" resolves to /d/x and is rejected.
     */
    private File resolveFileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // A null dir makes new File(dir, name) resolve against the working directory, and base
        // becomes that directory's canonical path.
        String base = (dir != null ? dir : new File("")).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The added separator stops a sibling folder from matching. /d/course2/x does not start
        // with "/d/course/". A name of "." resolves to dir itself and is also rejected.
        if (!target.startsWith(base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Fetches _url joined to fileName with the header set and stores the body in a file from
     * ThumbnailFileManager, named using the final URL after any redirect. A failed copy deletes
     * that file. It does not check the flag.
     */
    private void getThumbnailFile(String _url, ActiveDownload _downloadItem) {
        URL url;
        HttpURLConnection conn;
        try {
            url = new URL(_url + _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();

            return;
        }

        if (conn == null) {
            return;
        }

        // This first block sets only the timeout and GET. The second block sets them again along
        // with the headers, before anything connects.
        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();

            return;
        }


        try {
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
            conn.setRequestProperty(HEADER_CLIENT_ID, _downloadItem.DOWNLOAD_REQ_DATA.siteID);
            conn.setRequestProperty(HEADER_USER_ID, _downloadItem.DOWNLOAD_REQ_DATA.userID);
            conn.setRequestProperty(HEADER_USER_PW, "");
            conn.setRequestProperty(HEADER_FILE_NAME, _downloadItem.DOWNLOAD_REQ_DATA.fileName);
            conn.setRequestProperty(HEADER_USER_KEY, _downloadItem.DOWNLOAD_REQ_DATA.userKey);
            conn.setRequestProperty(HEADER_ETC_INFO, _downloadItem.DOWNLOAD_REQ_DATA.etcInfo);
            conn.setRequestProperty(HEADER_DEVICE_INFO, Lib.getDeviceUUID(getApplicationContext()));
            try {
                conn.setRequestProperty(HEADER_APPLICATION, "android" + "/" + Build.VERSION.SDK_INT + "/" + getPackageName() + "/"
                        + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "/"
                        + Lib.getModelName());
            } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            conn.setRequestProperty(HEADER_AUTH_VERSION, "1");
        } catch (ProtocolException e) {
            e.printStackTrace();

            return;
        }

        // 전체 사이즈 조회
        final long totalSize = conn.getContentLength();

        // An unknown length, -1, returns before any file is made. getContentLength also sends the
        // request, so conn.getURL() afterwards reflects any redirect.
        if (totalSize < 0) {
            return;
        }

        // 저장할 파일 생성
        File file = ThumbnailFileManager.createThumbnailFile(getApplicationContext(), _downloadItem.DOWNLOAD_REQ_DATA.siteID, conn.getURL().toString());

        InputStream is;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        byte data[] = new byte[SIZE_BUFFER_TEMP];
        try {
            // append false replaces any earlier file for the same URL.
            fos = new FileOutputStream(file, false);

            is = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(fos, SIZE_BUFFER_TEMP);
            int bytes;

            while ((bytes = is.read(data, 0, SIZE_BUFFER_TEMP)) != -1) {
                bos.write(data, 0, bytes);
            }

        } catch (IOException e) {
            // A failed copy deletes the thumbnail file so that no partial image is left.
            e.printStackTrace();
            ThumbnailFileManager.deleteThumbnailFile(file);
        } finally {
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a "yyyyMMddHH" string in the device's default time zone.
     */
    private String getFormatDateTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Calendar.MONTH is zero-based, so index 2 becomes "03". Example: day 5 at hour 9 of that
        // month gives …030509.
        return String.format("%04d%02d%02d%02d", year, month + 1, day, hour);
    }

    /**
     * Each call starts a new thread, so the caller, the main-thread handler, does not block on the
     * network. It sends a GET to callbackURL with site, user, encoded extInfo and device details,
     * and only logs the response.
     */
    private void sendDownloadCallback(final String callbackURL, final String siteID, final String userID, final String extInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> nameValuePair = new HashMap<>();
                nameValuePair.put("site-id", siteID);
                nameValuePair.put("user-id", userID);

                try {
                    // extInfo is URL-encoded here, with a blank value sent as "". UTF-8 is a
                    // charset every Java platform must support.
                    nameValuePair.put("ext-info", URLEncoder.encode(StringUtil.isNotBlank(extInfo) ? extInfo : "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                nameValuePair.put("device-id", Lib.getDeviceUUID(getApplicationContext()));
                nameValuePair.put("device-model", Lib.getModelName());
                nameValuePair.put("device-os", "Android");
                nameValuePair.put("os-version", Lib.getOsName());
                nameValuePair.put("app-version", Lib.getAppVersionName(getApplicationContext()));

                // Up to API 22 (LOLLIPOP_MR1) the request goes through HttpUrlUtil, and on later
                // versions through HttpUtil. Both use the same arguments and the same logging of
                // the response.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    OkHttpResponse response = HttpUrlUtil.with().get2(callbackURL, null, nameValuePair);
                    if (response != null && response.getHttpResponseBody() != null) {
                        if (StringUtil.isNotBlank(new String(response.getHttpResponseBody()))) {
                            Lib.log("download ok");
                        } else {
                            Lib.log("download");
                        }
                    }
                } else {
                    OkHttpResponse response = HttpUtil.with().get2(callbackURL, null, nameValuePair);
                    if (response != null && response.getHttpResponseBody() != null) {
                        if (StringUtil.isNotBlank(new String(response.getHttpResponseBody()))) {
                            Lib.log("download ok");
                        } else {
                            Lib.log("download");
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Adds the parameters to _url after "?", or after "&" when _url already has a "?". The values
     * are added as given. It returns null when _url or extInfo is blank.
     */
    private String makeDownURL(String _url, String siteID, String userID, String extInfo) {
        if (StringUtil.isNotBlank(_url) && StringUtil.isNotBlank(extInfo)) {
            // Example: a base with no "?" gains "?site-id=S&user-id=U&ext-info=E&device-id=D", and
            // one that has "?" gains the same text after "&".
            _url = _url + (StringUtil.contains(_url, "?") ? "&" : "?") + "site-id=" + siteID + "&user-id=" + userID + "&ext-info=" + extInfo + "&device-id=" + Lib.getDeviceUUID(getApplicationContext());
            return _url;
        }

        return null;

    }

    /**
     * Posts to mToastHandler, so it can be called from worker threads. The Toast itself is created
     * and shown on the handler's thread.
     */
    private void toast(final String message) {
        mToastHandler.post(new Runnable() {
            @Override
            public void run() {
                // The previous toast is cancelled before the new one, so a quick series of calls
                // leaves only the latest message on screen.
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }

                mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }
}
