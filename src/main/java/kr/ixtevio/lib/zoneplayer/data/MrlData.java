/*
 * A plain holder for one playable URL and its title.
 */
package kr.ixtevio.lib.zoneplayer.data;

public class MrlData {
	public String url;
	public String title;
}
