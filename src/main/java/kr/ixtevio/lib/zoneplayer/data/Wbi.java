package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

/**
 * One item of a wbi list: several files that make one lecture.
 */
public class Wbi implements Serializable {
	public String id;
	public String url;
	public String title;
	public String extInfo;
	/** Local file, set once the item is downloaded. */
	public String path;
}
