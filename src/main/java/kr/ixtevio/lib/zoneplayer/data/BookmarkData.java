/*
 * A plain holder for one bookmark: index, title, and start time as text.
 */
package kr.ixtevio.lib.zoneplayer.data;

public class BookmarkData {
	public int index;
	public String title;
	public String startTime;
}
