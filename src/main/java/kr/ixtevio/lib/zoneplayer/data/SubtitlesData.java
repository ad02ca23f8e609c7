package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

public class SubtitlesData implements Serializable {
	public long subtitlesID;
	public String subtitlesTitle;
	public String subtitlesURL;
	public String subtitlesCharSet;
	/** Local file, set once the subtitles are downloaded. */
	public String subtitlesPath;
}
