/*
 * Swaps between a home view and a fragment container by toggling their visibility. When a deep
 * link with the download host arrives, the stored request is parsed on a thread-pool AsyncTask and
 * its items are queued. startDownloads starts and binds the service. onServiceConnected registers
 * the completion callback and starts the first item. Each completion then posts back to the main
 * looper to take the next one. The two gates are mDownloading and mDownloadService:
 * runNextDownload does nothing while an item runs or before the service is connected. Parser and
 * service callbacks come from other threads, so they post to the main looper before touching
 * views.
 */
package com.pridabex.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pridabex.player.fragments.SettingsFragment;
import com.pridabex.player.interfaces.IBackPressedListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

/**
 * The main screen. It hosts the app's fragments over the home view and runs the download requests
 * that DownloadRequestActivity hands on through the host_download_working deep link: the stored
 * request is parsed off the main thread, then each lecture goes through DownloadService4, one
 * after another.
 */
public class MainActivity extends AppCompatActivity implements IntentDataParserListener {

    /**
     * The settings button in onCreate also passes this index to switchFragment; switchFragment
     * ignores any other value.
     */
    public static final int FRAGMENT_SETTINGS = 1;

    private View layoutHome;
    private View layoutFragment;
    private TextView tvDownloadStatus;
    private ProgressBar pbDownload;

    /**
     * Bound to the main looper so that posts from binder and parser threads run where views, the
     * queue and the flags may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Items waiting their turn: onPostExecute appends whole batches and runNextDownload takes one
     * at a time. ArrayDeque is not thread-safe, and here it is only used on the main thread.
     */
    private final Queue<ZoneDownloadReqData> mDownloadQueue = new ArrayDeque<>();
    private IDownloadService mDownloadService;
    /**
     * Set once bindService succeeds. Later batches skip binding, and onDestroy uses it to decide
     * whether to unbind.
     */
    private boolean mBound;
    /**
     * True from a successful start until the completion callback or a disconnect. It stops
     * runNextDownload from starting a second item while one runs.
     */
    private boolean mDownloading;
    /**
     * Pre-incremented per item, so the first item in this activity's life gets 1, the next 2, and
     * so on.
     */
    private int mLastDownloadID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutHome = findViewById(R.id.layout_home);
        layoutFragment = findViewById(R.id.layout_fragment);
        tvDownloadStatus = findViewById(R.id.tv_download_status);
        pbDownload = findViewById(R.id.pb_download);
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(FRAGMENT_SETTINGS, null);
            }
        });

        // Only a fresh start reads the launch intent; a recreated activity would otherwise parse
        // and queue the same request again.
        if (savedInstanceState == null) {
            handleDeepLink(getIntent());
        } else if (getSupportFragmentManager().findFragmentById(R.id.layout_fragment) != null) {
            // A fragment restored after recreation goes back into the hidden container.
            layoutFragment.setVisibility(View.VISIBLE);
            layoutHome.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest link, as a later recreation would read it.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered before the reference is dropped, so the service has no
        // route back into this finished activity; a RemoteException only means the service is
        // already gone.
        if (mDownloadService != null) {
            try {
                mDownloadService.unregisterCallback(mServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mDownloadService = null;
        }
        // unbindService throws for a connection that was never bound, hence the flag check.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        super.onDestroy();
    }

    /**
     * Shows the fragment for index over the home view: 1 is SettingsFragment.
     */
    public void switchFragment(int index, Bundle args) {
        Fragment fragment;
        // Any other index returns before a transaction, leaving both views as they were.
        if (index == FRAGMENT_SETTINGS) {
            fragment = new SettingsFragment();
        } else {
            return;
        }
        fragment.setArguments(args);
        // The replace is not added to the back stack, so Back is left to onBackPressed below
        // rather than restoring the previous fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_fragment, fragment).commit();
        layoutFragment.setVisibility(View.VISIBLE);
        layoutHome.setVisibility(View.GONE);
    }

    /**
     * Leaves the shown fragment and shows the home view again.
     */
    public void goHomeProcess() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        // The views switch at once even though the removal is committed asynchronously.
        layoutFragment.setVisibility(View.GONE);
        layoutHome.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        // A fragment that implements IBackPressedListener takes Back entirely; with any other
        // fragment, or none, the default behaviour runs.
        if (fragment instanceof IBackPressedListener) {
            ((IBackPressedListener) fragment).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void handleDeepLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // Any other host, a link without data, or a plain launch leaves the queue untouched.
        if (data == null || !getString(R.string.host_download_working).equals(data.getHost())) {
            return;
        }
        // The link only signals; the request itself is read from what DownloadRequestActivity
        // stored, and an empty string means nothing is waiting.
        String request = DownloadRequestActivity.getDownloadReq(getApplicationContext());
        if (request.isEmpty()) {
            return;
        }
        tvDownloadStatus.setText(R.string.download_parsing);
        // The stored string is wrapped back into an ACTION_VIEW intent because the parser takes an
        // Intent. THREAD_POOL_EXECUTOR keeps it out of the serial AsyncTask queue.
        new ParseAsyncTask(new Intent(Intent.ACTION_VIEW, Uri.parse(request)))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The parser reports from the worker thread; the message is shown on the main thread.
     */
    @Override
    public void onParseMessage(final int code, final String message) {
        // The code is not looked at; only the text reaches the status line.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvDownloadStatus.setText(message);
            }
        });
    }

    private class ParseAsyncTask extends AsyncTask<Void, Void, Object> {
        private final Intent mRequest;

        ParseAsyncTask(Intent request) {
            mRequest = request;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs on the worker thread; progress and errors come back through onParseMessage on
            // this activity.
            return new IntentDataParser(getApplicationContext(), mRequest, MainActivity.this).parseIntentData();
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            // Only an ArrayList counts as a batch; null or any other result queues nothing and
            // starts nothing.
            if (result instanceof ArrayList) {
                mDownloadQueue.addAll((ArrayList<ZoneDownloadReqData>) result);
                startDownloads();
            }
        }
    }

    private void startDownloads() {
        Intent intent = new Intent(this, DownloadService4.class);
        // The service is started on every batch. When already bound, the new items go straight to
        // runNextDownload, which waits if an item is running; the completion callback then picks
        // them up.
        ContextCompat.startForegroundService(this, intent);
        if (mBound) {
            runNextDownload();
            return;
        }
        // On false, mBound stays false, so the next batch tries to bind again.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void runNextDownload() {
        if (mDownloading || mDownloadService == null) {
            return;
        }
        // poll gives null on an empty queue, which is the stop case below.
        ZoneDownloadReqData item = mDownloadQueue.poll();
        try {
            if (item == null) {
                // Nothing left: the stop takes the service's notification down.
                mDownloadService.stopDownload();
                return;
            }
            item.downloadID = ++mLastDownloadID;
            mDownloadService.setActiveDownload(new ActiveDownload(item, mItemListener));
            mDownloadService.startDownload();
            // Set only after both calls return; a RemoteException leaves it false.
            mDownloading = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = IDownloadService.Stub.asInterface(service);
            try {
                // The callback is registered before the first item starts, so that item's
                // completion is heard.
                mDownloadService.registerCallback(mServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // On the first batch, startDownloads only binds, so the first item starts here.
            runNextDownload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
            // mBound stays true because the binding is kept. When the service connects again,
            // onServiceConnected resumes with the next queued item.
            mDownloading = false;
        }
    };

    /**
     * The service calls this while it still holds the finished item, so the next one starts from a
     * post, after the service has let it go.
     */
    private final IDownloadServiceCallback.Stub mServiceCallback = new IDownloadServiceCallback.Stub() {
        @Override
        public void valueChanged(int downloadID, int downloadResult) {
            // Neither argument is examined: any result, failures included, moves on to the next
            // item.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloading = false;
                    runNextDownload();
                }
            });
        }
    };

    private final IDownloadItemListener.Stub mItemListener = new IDownloadItemListener.Stub() {
        @Override
        public void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String downloadMsg,
                                   int resultCode, String certificateMsg) {
            // A certificate text is joined with one space: "Saved" and "valid" give "Saved valid";
            // a null certificate text leaves the message alone.
            final String message = certificateMsg != null ? downloadMsg + " " + certificateMsg : downloadMsg;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    tvDownloadStatus.setText(message);
                }
            });
        }

        @Override
        public void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize,
                                         long createTime, long startTime, long endTime) {
        }

        @Override
        public void onUpdateProgress(int downloadID, int totalItem, int currentItem, long totalSize,
                                     long downloadedSize) {
            // The product is computed in long before dividing, so large sizes do not overflow int:
            // 250 of 1000 bytes gives 25. A total of 0 or less gives 0 instead of dividing by
            // zero.
            final int percent = totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pbDownload.setProgress(percent);
                }
            });
        }
    };
}
