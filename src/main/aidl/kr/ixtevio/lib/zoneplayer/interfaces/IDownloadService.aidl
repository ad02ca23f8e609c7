package kr.ixtevio.lib.zoneplayer.interfaces;

import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

interface IDownloadService {
    boolean registerCallback(IDownloadServiceCallback callback);
    boolean unregisterCallback(IDownloadServiceCallback callback);
    void setActiveDownload(in ActiveDownload download);
    ActiveDownload getActiveDownload();
    void startDownload();
    void stopDownload();
    void resumeDownload();
    boolean cancelDownload(int downloadID);
    boolean cancelAllDownload();
    int getDownloadCount();
    long getDownloadTotalSize();
    int startDownloadData(in ZoneDownloadData parcel, IDownloadItemListener listener);
    void startDownloadReqData(in ZoneDownloadReqData zoneDownloadReqData, IDownloadItemListener listener);
}
