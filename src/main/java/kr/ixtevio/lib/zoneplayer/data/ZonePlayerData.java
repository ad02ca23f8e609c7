package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

/**
 * What the player needs for one lecture: where to play it from and where to report to.
 */
public class ZonePlayerData {
	public String siteID;
	public String userID;
	public String fileID;

	public String lmsURL;
	public String lmsTime;
	public String drmURL;
	public String drmTime;

	public boolean isWbi;
	public ArrayList<Wbi> arrayListWbi = new ArrayList<Wbi>();
	public String wbiStartIndex;

	public ArrayList<MrlData> arrayListMrl = new ArrayList<MrlData>();
	public String playTitle;
	public String prevData;
	public String nextData;

	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();
	public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<BookmarkData>();

	public String playCurTime;
	public String progressTime;
	public String extInfo;
}
