package kr.ixtevio.lib.zoneplayer.interfaces;

oneway interface IDownloadServiceCallback {
    void valueChanged(int downloadID, int downloadResult);
}
