/*
 * Holds one lecture download as public mutable fields: the request details plus the progress and
 * result the service fills in. It moves them across processes as a Parcelable. The Parcel
 * constructor and writeToParcel must list the fields in exactly the same order with matching
 * types. A Parcel carries no field names, so adding, removing or reordering a field on one side
 * only shifts every later value. The two lists travel through Java serialization rather than as
 * typed Parcelables.
 */
package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;

/**
 * One lecture to download, as the download request describes it, and what the service learns
 * while it downloads it.
 */
public class ZoneDownloadReqData implements Parcelable {

    // request
    public String siteID;
    public String userID;
    public String siteName;
    public String userKey;
    public String etcInfo;
    /**
     * Kept as a byte so it maps directly onto Parcel's writeByte and readByte.
     */
    public byte isCert;
    public long certStartTime;
    public long certEndTime;
    public String courseID;
    public String courseName;
    public String courseImageURL;
    public String teacherName;
    public String lectureID;
    public String lectureName;
    public int courseSeq;
    public int lectureSeq;
    public String drmURL;
    public String drmTime;
    public String lmsURL;
    public String lmsTime;
    public String downURL;
    public String isWbi;
    /**
     * Starts as an empty list so a new request never holds null here; the Parcel constructor
     * replaces it with whatever was serialized, which is null if null was written.
     */
    public ArrayList<Wbi> wbiArrayList = new ArrayList<Wbi>();
    public int wbiStartIndex;
    public int wbiCurrentItem;
    public String fileName;
    public String videoQuality;
    public String videoQualityName;
    public String durationTime;
    public String playCurTime;
    public String progressTime;
    public String jsonStringSubtitles;
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();
    public String extInfo;

    // download state
    public int downloadID;
    public int downloadStatus;
    public int downloadResult;
    public String downloadMsg;
    public int certificateCode;
    public String certificateMsg;
    public String filePath;
    public String courseImagePath;
    public long fileSize;
    public long totalSize;
    public long createTime;
    public int fileID;
    public int lmsID;

    /**
     * Leaves every string null and every number zero; only the two lists start non-null.
     */
    public ZoneDownloadReqData() {
    }

    /**
     * The suppression covers the casts of readSerializable results to ArrayList; a Parcel holding
     * some other serialized type fails here with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected ZoneDownloadReqData(Parcel in) {
        siteID = in.readString();
        userID = in.readString();
        siteName = in.readString();
        userKey = in.readString();
        etcInfo = in.readString();
        isCert = in.readByte();
        certStartTime = in.readLong();
        certEndTime = in.readLong();
        courseID = in.readString();
        courseName = in.readString();
        courseImageURL = in.readString();
        teacherName = in.readString();
        lectureID = in.readString();
        lectureName = in.readString();
        courseSeq = in.readInt();
        lectureSeq = in.readInt();
        drmURL = in.readString();
        drmTime = in.readString();
        lmsURL = in.readString();
        lmsTime = in.readString();
        downURL = in.readString();
        isWbi = in.readString();
        // Must be read at the same position it was written, between isWbi and wbiStartIndex, or
        // every later field is misread.
        wbiArrayList = (ArrayList<Wbi>) in.readSerializable();
        wbiStartIndex = in.readInt();
        wbiCurrentItem = in.readInt();
        fileName = in.readString();
        videoQuality = in.readString();
        videoQualityName = in.readString();
        durationTime = in.readString();
        playCurTime = in.readString();
        progressTime = in.readString();
        jsonStringSubtitles = in.readString();
        arrayListSubtitles = (ArrayList<SubtitlesData>) in.readSerializable();
        extInfo = in.readString();
        downloadID = in.readInt();
        downloadStatus = in.readInt();
        downloadResult = in.readInt();
        downloadMsg = in.readString();
        certificateCode = in.readInt();
        certificateMsg = in.readString();
        filePath = in.readString();
        courseImagePath = in.readString();
        fileSize = in.readLong();
        totalSize = in.readLong();
        createTime = in.readLong();
        fileID = in.readInt();
        lmsID = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(siteID);
        dest.writeString(userID);
        dest.writeString(siteName);
        dest.writeString(userKey);
        dest.writeString(etcInfo);
        // Written as a single byte to match the readByte in the Parcel constructor.
        dest.writeByte(isCert);
        dest.writeLong(certStartTime);
        dest.writeLong(certEndTime);
        dest.writeString(courseID);
        dest.writeString(courseName);
        dest.writeString(courseImageURL);
        dest.writeString(teacherName);
        dest.writeString(lectureID);
        dest.writeString(lectureName);
        dest.writeInt(courseSeq);
        dest.writeInt(lectureSeq);
        dest.writeString(drmURL);
        dest.writeString(drmTime);
        dest.writeString(lmsURL);
        dest.writeString(lmsTime);
        dest.writeString(downURL);
        dest.writeString(isWbi);
        // Java serialization of the whole list; every element must be Serializable, or the write
        // fails at runtime.
        dest.writeSerializable(wbiArrayList);
        dest.writeInt(wbiStartIndex);
        dest.writeInt(wbiCurrentItem);
        dest.writeString(fileName);
        dest.writeString(videoQuality);
        dest.writeString(videoQualityName);
        dest.writeString(durationTime);
        dest.writeString(playCurTime);
        dest.writeString(progressTime);
        dest.writeString(jsonStringSubtitles);
        // Same rule as wbiArrayList: each subtitle element must be Serializable for this write to
        // succeed.
        dest.writeSerializable(arrayListSubtitles);
        dest.writeString(extInfo);
        // Download state follows the request fields, in the same order the constructor reads it.
        dest.writeInt(downloadID);
        dest.writeInt(downloadStatus);
        dest.writeInt(downloadResult);
        dest.writeString(downloadMsg);
        dest.writeInt(certificateCode);
        dest.writeString(certificateMsg);
        dest.writeString(filePath);
        dest.writeString(courseImagePath);
        dest.writeLong(fileSize);
        dest.writeLong(totalSize);
        dest.writeLong(createTime);
        dest.writeInt(fileID);
        dest.writeInt(lmsID);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used when the object is unparcelled, for example by ActiveDownload's readParcelable with
     * this class's loader.
     */
    public static final Creator<ZoneDownloadReqData> CREATOR = new Creator<ZoneDownloadReqData>() {
        @Override
        public ZoneDownloadReqData createFromParcel(Parcel in) {
            return new ZoneDownloadReqData(in);
        }

        @Override
        public ZoneDownloadReqData[] newArray(int size) {
            return new ZoneDownloadReqData[size];
        }
    };
}
