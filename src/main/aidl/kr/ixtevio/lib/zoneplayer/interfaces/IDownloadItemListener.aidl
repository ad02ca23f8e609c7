package kr.ixtevio.lib.zoneplayer.interfaces;

interface IDownloadItemListener {
    void onNotifyStatus(int downloadID, int downloadStatus, int downloadResult, String downloadMsg, int resultCode, String certificateMsg);
    void onGetFileInformation(int downloadID, int downloadStatus, int downloadResult, long fileSize, long createTime, long startTime, long endTime);
    void onUpdateProgress(int downloadID, int totalItem, int currentItem, long totalSize, long downloadedSize);
}
