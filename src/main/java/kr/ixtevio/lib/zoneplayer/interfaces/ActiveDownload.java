/*
 * Pairs one download request with the listener that should hear about it and carries both through
 * a Parcel so the pair can cross a Binder call. The request travels as a nested Parcelable, and
 * the listener travels as its Binder, which the reading side wraps back into an
 * IDownloadItemListener.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The one download the service runs: the request and the listener that hears about it.
 */
public class ActiveDownload implements Parcelable {

    public ZoneDownloadReqData DOWNLOAD_REQ_DATA;
    public IDownloadItemListener DOWNLOAD_LISTENER;

    public ActiveDownload(ZoneDownloadReqData reqData, IDownloadItemListener listener) {
        DOWNLOAD_REQ_DATA = reqData;
        DOWNLOAD_LISTENER = listener;
    }

    /**
     * Reads in the same order writeToParcel writes: the request first, then the listener binder.
     */
    protected ActiveDownload(Parcel in) {
        DOWNLOAD_REQ_DATA = in.readParcelable(ZoneDownloadReqData.class.getClassLoader());
        DOWNLOAD_LISTENER = IDownloadItemListener.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(DOWNLOAD_REQ_DATA, flags);
        // A missing listener is written as a null binder, so the reading side's slot still lines
        // up.
        dest.writeStrongBinder(DOWNLOAD_LISTENER != null ? DOWNLOAD_LISTENER.asBinder() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActiveDownload> CREATOR = new Creator<ActiveDownload>() {
        @Override
        public ActiveDownload createFromParcel(Parcel in) {
            return new ActiveDownload(in);
        }

        @Override
        public ActiveDownload[] newArray(int size) {
            return new ActiveDownload[size];
        }
    };
}
