/*
 * Parcelable with no fields. Writing adds nothing to the Parcel and reading consumes nothing, so
 * any instance round-trips as a fresh empty one.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Argument type of IDownloadService.startDownloadData, which the service no longer serves. It
 * carries no data.
 */
public class ZoneDownloadData implements Parcelable {

    public ZoneDownloadData() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ZoneDownloadData> CREATOR = new Creator<ZoneDownloadData>() {
        @Override
        public ZoneDownloadData createFromParcel(Parcel in) {
            // Reads no bytes, matching writeToParcel, so data after it in the same Parcel stays
            // aligned.
            return new ZoneDownloadData();
        }

        @Override
        public ZoneDownloadData[] newArray(int size) {
            return new ZoneDownloadData[size];
        }
    };
}
