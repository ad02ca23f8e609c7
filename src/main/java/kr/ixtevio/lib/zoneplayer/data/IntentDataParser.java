/*
 * Turns the data URI of an incoming Android intent into player or download request objects.
 * parseIntentData picks a parser by comparing the URI host with three string resources. The player
 * host goes to parsePlayData and the download host to parseDownloadData. Both read an "info-url"
 * query parameter, send a GET request carrying device headers and parse the JSON reply; the
 * download path hands each "contents" element to parseDownloadReqData. The download-play host goes
 * to parseDownloadPlayData, which reads its JSON straight from the URI's query string with no
 * request. parseRequestContents runs the same fetch-and-parse for a URL and data string passed in
 * directly. Failures mostly return null and, when a listener is set, report a numeric code and a
 * message through onParseMessage.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadInterface;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.HttpUrlUtil;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentDataParser implements IntentDataDefine, DownloadInterface {
	
	/**
	 * Used for resource strings and for the device-id and app-version headers; when null,
	 * parseIntentData returns null at once and reports nothing.
	 */
	private Context context;
	/**
	 * Optional; every report is guarded by a null check, so without a listener each failure is
	 * silent apart from the null result.
	 */
	private IntentDataParserListener listener;
	
	/**
	 * Source of the URI for parseIntentData; only the two- and three-argument constructors set it,
	 * so the one-argument form suits parseRequestContents.
	 */
	private Intent intent;
	
	
	/**
	 * Leaves intent and listener null, so a later parseIntentData call returns null without any
	 * report.
	 */
	public IntentDataParser(Context context) {
		this.context = context;
	}
	
	
	public IntentDataParser(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}
	
	/**
	 * Chains to the two-argument constructor for context and intent, then adds the listener.
	 */
	public IntentDataParser(Context context, Intent intent, IntentDataParserListener listener) {
		this(context, intent);
		this.listener = listener;
	}
	
	
	/**
	 * The result type depends on the host: ZonePlayerData for the player and download-play hosts,
	 * ArrayList<ZoneDownloadReqData> for the download host, null otherwise, so callers must test
	 * the type with instanceof. For example, a URI whose host equals R.string.host_download yields
	 * a list, possibly empty.
	 */
	public Object parseIntentData() {
		if(context == null) {
			return null;
		}
		
		Object retObject = null;
		Uri uriData = getUriFromIntent();
		
		// A null URI (no intent, or an intent without data) returns null; the no-intent case was
		// already reported inside getUriFromIntent, and the no-data case reports nothing.
		if(uriData != null) {
		        if(StringUtil.equals(uriData.getHost(),context.getString(R.string.host_player))) { 
			   // player
			   retObject = parsePlayData(uriData);
			} else if(StringUtil.equals(uriData.getHost(), context.getString(R.string.host_download))) {
			   // download
			   retObject = parseDownloadData(uriData);
			} else if(StringUtil.equals(uriData.getHost(), context.getString(R.string.host_download_play))) {
			   // downloaded play
			 	retObject = parseDownloadPlayData(uriData);  
			} else {
				// An unknown host is reported with -1001, the same code used for a missing intent.
				if(listener != null) {
					listener.onParseMessage(-1001, "no intent uri");
				}
			}
		}

		return retObject;
	}
	
	/**
	 * Reports -1001 only when the intent itself is null; an intent that exists but carries no data
	 * returns null without any message.
	 */
	private Uri getUriFromIntent() {
		Uri uriData = null;
		
		if(intent != null) {
			uriData = intent.getData();
		} else {
			if(listener != null) {
				listener.onParseMessage(-1001, "no intent");
			}
		}
		
		return uriData;
	}
	
	
	/**
	 * Reports request or response problems with -1002, a server-declared error with 1, and missing
	 * required fields or JSON type errors with -1003; every failure discards the partly filled
	 * object and returns null.
	 */
	private ZonePlayerData parsePlayData(Uri uri) {
		if(uri == null)
			return null;
		
		ZonePlayerData playData = new ZonePlayerData();
		
		// info url
		String infoUrl = uri.getQueryParameter("info-url");
		// A blank info-url stops the method before any network request.
		if(StringUtil.isBlank(infoUrl)) {
			if(listener != null) 
				listener.onParseMessage(-1002, "No info url");
			return null;
		}

		// May be null when the query has no "data" parameter; the header map stores it as it is.
		String data = uri.getQueryParameter("data");
		
		// make header parameter 
		HashMap<String, String> customHeaderMap = new HashMap<String, String>();
		customHeaderMap.put("data", data);
		customHeaderMap.put("device-id", Lib.getDeviceUUID(context));
		customHeaderMap.put("device-model", Lib.getModelName());
		customHeaderMap.put("device-os", "Android");
		customHeaderMap.put("os-version", Lib.getOsName());
		customHeaderMap.put("app-version", Lib.getAppVersionName(context));
		
		// This path always uses HttpUrlUtil, while parseDownloadData and parseRequestContents pick
		// a client by SDK version.
		OkHttpResponse requestResponseInfo = HttpUrlUtil.with().get2(infoUrl, null, customHeaderMap);
		
		String jsonString = null;
		if(requestResponseInfo != null) {
			if(requestResponseInfo.getHttpResponseBody() != null) {
				// The byte body is decoded with the platform default charset, which is UTF-8 on
				// Android.
				jsonString = new String(requestResponseInfo.getHttpResponseBody());
			}
		}
		
		// A null response, a null body and a blank body all end in the same -1002 report.
		if(StringUtil.isBlank(jsonString)) {
			if(listener != null) {
				listener.onParseMessage(-1002, "No info url response");
			}
			
			return null;
		}
		
		
		JSONObject jo = null;
		
		try {
			// When the body is not a JSON object, the raw body text itself becomes the reported
			// message.
			jo = new JSONObject(jsonString);
		} catch (JSONException je) {
			if(listener != null) {
				listener.onParseMessage(-1002, jsonString);
			}
		
			return null;
		}
		
		try {
			String code = null;
			// "code" is optional; only a value that reads as the string "0" means an error, and
			// getString turns a numeric 0 into "0" as well. A missing code or any other value
			// continues parsing.
			if(jo.has("code")) {
				code = jo.getString("code");
			}
			
			if(StringUtil.equals("0", code)) {
				// error
				String error = null;
				if(jo.has("message")) {
					error = jo.getString("message");
				} else {
					// Falls back to a resource message when the server sends an error code without
					// "message".
					error = context.getString(R.string.toast_no_service);
				}

				// Code 1 sets server-declared errors apart from the negative local parsing codes.
				if(listener != null) 
					listener.onParseMessage(1, error);
				return null;
			}

			// site-id and user-id are required; the lms and drm values after them are optional and
			// default to "".
			if(jo.has("site-id")) {
				playData.siteID = jo.getString("site-id");
			} else {
				if(listener != null) 
					listener.onParseMessage(-1003, "no site id");
				return null;
			}
			
			if(jo.has("user-id")) {
				playData.userID = jo.getString("user-id");
			} else {
				if(listener != null) 
					listener.onParseMessage(-1003, "no user id");
				return null;
			}

			if(jo.has("lms-url")) {
				playData.lmsURL = jo.getString("lms-url");
			} else {
				playData.lmsURL = "";
			}
			
			if(jo.has("lms-time")) {
				playData.lmsTime = jo.getString("lms-time");
			} else {
				playData.lmsTime = "";
			}

			if(jo.has("drm-url")) {
				playData.drmURL = jo.getString("drm-url");
			} else {
				playData.drmURL = "";
			}
			
			if(jo.has("drm-time")) {
				playData.drmTime = jo.getString("drm-time");
			} else {
				playData.drmTime = "";
			}

			// The presence of "wbi" selects the branch. The WBI branch reads only the wbi list,
			// the start index and play-cur-time, so mrls, play-title, subtitles, bookmarks and
			// ext-info are neither required nor read there.
			if(jo.has("wbi")) {
				playData.isWbi = true;	

				// getJSONArray and getJSONObject throw JSONException when "wbi" is not an array or
				// an element is not an object; the outer catch reports this as -1003.
				JSONArray ja = jo.getJSONArray("wbi");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo3 = ja.getJSONObject(i);
					Wbi wbi = new Wbi();

					// Each Wbi subfield is optional; an absent key leaves that field at the Wbi
					// default.
					if(jo3.has("id")) {
						wbi.id = jo3.getString("id");
					}
							
					if(jo3.has("url")) {
						wbi.url = jo3.getString("url");
					}
							
					if(jo3.has("title")) {
						wbi.title = jo3.getString("title");
					}
							
					if(jo3.has("ext-info")) {
						wbi.extInfo = jo3.getString("ext-info");
					}
					
					playData.arrayListWbi.add(wbi);
				}

				// Kept as a string here, whereas parseDownloadReqData parses the same key to an
				// int.
				if(jo.has("wbi-start-index")) 
					playData.wbiStartIndex = jo.getString("wbi-start-index");
				
				if(jo.has("play-cur-time")) {
					playData.playCurTime = jo.getString("play-cur-time");
				} else {
					playData.playCurTime = "";
				}
				
			} else {
				playData.isWbi = false;	
				
				// Outside the WBI branch, both "mrls" and "play-title" are required. An empty mrls
				// array passes and gives an empty list.
				if(jo.has("mrls")) {
					JSONArray ja = jo.getJSONArray("mrls");

					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo2 = ja.getJSONObject(i);
						MrlData mrlData = new MrlData();

						if(jo2.has("url")) {
							mrlData.url = jo2.getString("url");
						}
						
						if(jo2.has("title")) {
							mrlData.title = jo2.getString("title");
						}
						
						playData.arrayListMrl.add(mrlData);
					}
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no mrl");
					return null;
				}

				if(jo.has("prev-data")) 
					playData.prevData = jo.getString("prev-data");

				if(jo.has("next-data")) 
					playData.nextData = jo.getString("next-data");

				if(jo.has("play-title")) {
					playData.playTitle = jo.getString("play-title");
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no title");
					return null;
				}
				
				if(jo.has("subtitles-list")) {
					JSONArray ja = jo.getJSONArray("subtitles-list");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo4 = ja.getJSONObject(i);
						SubtitlesData subtitles = new SubtitlesData();
						// The ID is the element's position, so the subtitles get 0, 1, 2 in array
						// order.
						subtitles.subtitlesID = i;
							
						if(jo4.has("subtitles-title")) {
							subtitles.subtitlesTitle = jo4.getString("subtitles-title");
						}
								
						if(jo4.has("subtitles-url")) {
							subtitles.subtitlesURL = jo4.getString("subtitles-url");
						}
								
						if(jo4.has("subtitles-charset")) {
							subtitles.subtitlesCharSet = jo4.getString("subtitles-charset");
						}
								
						playData.arrayListSubtitles.add(subtitles);
					}
				} 
					
				// play-cur-time, progress-time and ext-info default to "" when absent.
				if(jo.has("play-cur-time")) {
					playData.playCurTime = jo.getString("play-cur-time");
				} else {
					playData.playCurTime = "";
				}
				
				if(jo.has("progress-time")) {
					playData.progressTime = jo.getString("progress-time");
				} else {
					playData.progressTime = "";
				}

				if(jo.has("bookmark-list")) {
					// The value is read with getString and parsed again, so both a real JSON array
					// and an array encoded inside a string are accepted; text that is not an array
					// throws and ends in -1003.
					JSONArray ja = new JSONArray(jo.getString("bookmark-list"));
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo5 = ja.getJSONObject(i);
						BookmarkData bookmark = new BookmarkData();
						// Like the subtitle IDs, the bookmark index is its position in the array.
						bookmark.index = i;

						if(jo5.has("title")) {
							bookmark.title = jo5.getString("title");
						}
						
						if(jo5.has("time")) {
							bookmark.startTime = jo5.getString("time");
						}
						
						playData.arrayListBookmark.add(bookmark);
					}
				}

				if(jo.has("ext-info")) {
					playData.extInfo = jo.getString("ext-info");
				} else {
					playData.extInfo = "";
				}
			}

		} catch (JSONException e) {
			// parsing exception
			if(listener != null) 
				listener.onParseMessage(-1003, e.getMessage());
			// Any JSONException from the field reads reports its message with -1003 and drops the
			// partly built playData.
			return null;
		}
		
		return playData;
	}
	
	
	/**
	 * Returns a list with one ZoneDownloadReqData per valid "contents" element. Missing top-level
	 * fields and JSON errors here are reported with code 0, while the per-item parser uses -1003.
	 */
	private ArrayList<ZoneDownloadReqData> parseDownloadData(Uri uri) {
		
		if(uri == null) {
			return null;
		}
		
		// info url
		String infoUrl = uri.getQueryParameter("info-url");
		if(StringUtil.isBlank(infoUrl)) {
			if(listener != null) 
				listener.onParseMessage(-1002, "No info url");
			return null;
		}
		
		String data = uri.getQueryParameter("data");
		
		// make header parameter 
		HashMap<String, String> customHeaderMap = new HashMap<String, String>();
		customHeaderMap.put("data", data);
		customHeaderMap.put("device-id", Lib.getDeviceUUID(context));
		customHeaderMap.put("device-model", Lib.getModelName());
		customHeaderMap.put("device-os", "Android");
		customHeaderMap.put("os-version", Lib.getOsName());
		customHeaderMap.put("app-version", Lib.getAppVersionName(context));
		
		OkHttpResponse requestResponseInfo;
		String jsonString = null;
		
		// SDK 22 (Lollipop MR1) and lower use HttpUrlUtil; newer versions use HttpUtil. Both
		// return an OkHttpResponse whose body is handled the same way.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			requestResponseInfo = HttpUrlUtil.with().get2(infoUrl, null, customHeaderMap);
			
			if(requestResponseInfo != null) {
				if(requestResponseInfo.getHttpResponseBody() != null) {
					jsonString = new String(requestResponseInfo.getHttpResponseBody());
				}
			}
			
		} else {
			requestResponseInfo = HttpUtil.with().get2(infoUrl, null, customHeaderMap);
			
			if(requestResponseInfo != null) {
				if(requestResponseInfo.getHttpResponseBody() != null) {
					jsonString = new String(requestResponseInfo.getHttpResponseBody());
				}
			}
		}
		
		if(StringUtil.isBlank(jsonString)) {
			if(listener != null) {
				listener.onParseMessage(-1002, "No info url response");
			}
			
			return null;
		}

		// Created before parsing, so a "contents" array that is present but empty returns an empty
		// list, not null.
		ArrayList<ZoneDownloadReqData> arrayList = new ArrayList<ZoneDownloadReqData>();
		
		JSONObject jo = null;
		
		try {
			jo = new JSONObject(jsonString);
		} catch (JSONException je) {
			if(listener != null) {
				listener.onParseMessage(-1002, jsonString);
			}
		
			return null;
		}
		
		try {
			String code = null;
			if(jo.has("code")) {
				code = jo.getString("code");
			}
			
			if(StringUtil.equals("0", code)) {
				// error
				String error = null;
				if(jo.has("message")) {
					error = jo.getString("message");
				} else {
					error = context.getString(R.string.toast_no_service);
				}

				if(listener != null) 
					listener.onParseMessage(1, error);
				return null;
			}

			// site-id, user-id and site-name are required because every item copies them; any one
			// missing returns null with code 0.
			String siteID = null;
			if(jo.has("site-id")) {
				siteID = jo.getString("site-id");
			} else {
				if(listener != null) listener.onParseMessage(0, "no site id");
				return null;
			}
			
			String userID = null;
			if(jo.has("user-id")) {
				userID = jo.getString("user-id");
			} else {
				if(listener != null) listener.onParseMessage(0, "no user id");
				return null;
			}
			
			String siteName = null;
			if(jo.has("site-name")) {
				siteName = jo.getString("site-name");
			} else {
				if(listener != null) listener.onParseMessage(0, "no site name");
				return null;
			}
			
			
			JSONArray jsonArrayContents = null;
			
			if(jo.has("contents")) {
				jsonArrayContents = jo.getJSONArray("contents");
			}
			
			// An absent "contents" returns null. A value that is not an array makes getJSONArray
			// throw, which the catch reports with code 0.
			if(jsonArrayContents != null) {
				for(int i = 0; i < jsonArrayContents.length(); i++) {
					// One non-object element makes getJSONObject throw, which ends the whole list,
					// not just that item.
					JSONObject joContents = jsonArrayContents.getJSONObject(i);
					
					// Items that fail their own required-field checks come back null and are
					// skipped, so one bad item does not discard the others; each skip still sends
					// its own -1003 report.
					ZoneDownloadReqData playData = parseDownloadReqData(siteID, userID, siteName, joContents);
					if(playData != null) {
						arrayList.add(playData);
					}
				}
			} else {
				if(listener != null) {
					listener.onParseMessage(0, "no contents");
				}
				
				return null;
			}
			
		} catch (JSONException e) {
			if(listener != null) 
				listener.onParseMessage(0, e.getMessage());
			return null;
		}
		
		return arrayList;
	}
	
	
	/**
	 * 다운로드 컨텐츠 파싱
	 * @param jo
	 */
	private ZoneDownloadReqData parseDownloadReqData(String siteID, String userID, String siteName, JSONObject jo) {
		// Builds one download request from a contents element and copies in the shared site
		// values. It returns null when course-id, course-name, lecture-id or lecture-name is
		// missing, or when file-name is missing outside the WBI branch.
		if(jo == null) {
			return null;
		}
		
		ZoneDownloadReqData playData = new ZoneDownloadReqData();
		
		try {
			
			playData.siteID = siteID;
			playData.userID = userID;
			playData.siteName = siteName;
			
			// escape "% " before URL-decoding; fall back to the undecoded text
			String resultString = jo.toString();
			resultString = StringUtil.replaceChars(resultString, "% ", "%25");
			
			JSONObject joFile = null;
			
			try {
				// The whole serialized element is URL-decoded as one text, so percent escapes in
				// any value become plain characters; for example "a%20b" becomes "a b", and a
				// literal "+" also becomes a space. A malformed escape throws and sends control to
				// the undecoded fallback.
				joFile = new JSONObject(URLDecoder.decode(resultString, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
				// Parsing the undecoded text can itself throw JSONException, which goes to the
				// outer catch of this method.
				joFile = new JSONObject(resultString);
			}
			
			if(joFile.has("is-cert")) {
				try {

					String certString = joFile.getString("is-cert");
					// Byte.parseByte accepts -128 to 127, so "1" gives 1, while "200" or "yes"
					// throws and falls back to 0.
					playData.isCert = Byte.parseByte(certString);
				} catch (NumberFormatException | JSONException e) {
					e.printStackTrace();
					playData.isCert = 0;
				}
			} else {
				playData.isCert = 0;
			}
			
			// Each cert time is parsed in its own try, so a bad start time does not block the end
			// time; an absent or unparsable value leaves the field unassigned.
			try {
				if(joFile.has("cert-start-time")) {
					String certStartTime = joFile.getString("cert-start-time");
					playData.certStartTime = Long.parseLong(certStartTime);
				}
			} catch (NumberFormatException | JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if(joFile.has("cert-end-time")) {
					String certEndTime = joFile.getString("cert-end-time");
					playData.certEndTime = Long.parseLong(certEndTime);
				}
			} catch (NumberFormatException | JSONException e) {
				e.printStackTrace();
			}

			// 강좌 ID
			if(joFile.has("course-id")) {
				playData.courseID = joFile.getString("course-id");
			} else {
				if(listener != null) listener.onParseMessage(-1003, "no course id");
				return null;
			}
			
			// 강좌명
			if(joFile.has("course-name")) {
				playData.courseName = joFile.getString("course-name");
			} else {
				if(listener != null) listener.onParseMessage(-1003, "no course name");
				return null;
			}
			
			// 강좌 이미지
			if(joFile.has("course-image")) {
				playData.courseImageURL = joFile.getString("course-image");
			} else {
				playData.courseImageURL = "";
			}
			
			// 강사명
			if(joFile.has("teacher-name")) {
				playData.teacherName = joFile.getString("teacher-name");
			} else {
				playData.teacherName = "";
			}
			
			// 강의 ID
			if(joFile.has("lecture-id")) {
				playData.lectureID = joFile.getString("lecture-id");
			} else {
				if(listener != null) listener.onParseMessage(-1003, "no lecture id");
				return null;
			}
			
			// 강의명
			if(joFile.has("lecture-name")) {
				playData.lectureName = joFile.getString("lecture-name");
			} else {
				if(listener != null) listener.onParseMessage(-1003, "no lecture name");
				return null;
			}

			// 코스 SEQ
			try {
				if(joFile.has("course-seq")) {
					String courseSeq = joFile.getString("course-seq");
					playData.courseSeq = Integer.parseInt(courseSeq);
				} else {
					playData.courseSeq = 0;
				}
				
				if(joFile.has("lecture-seq")) {
					String lectureSeq = joFile.getString("lecture-seq");
					playData.lectureSeq = Integer.parseInt(lectureSeq);
				} else {
					playData.lectureSeq = 0;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// DRM
			if(joFile.has("drm-url")) {
				playData.drmURL = joFile.getString("drm-url");
			} else {
				playData.drmURL = "";
			}
			
			if(joFile.has("drm-time")) {
				playData.drmTime = joFile.getString("drm-time");
			} else {
				playData.drmTime = "";
			}
			
			// LMS
			if(joFile.has("lms-url")) {
				playData.lmsURL = joFile.getString("lms-url");
			} else {
				playData.lmsURL = "";
			}

			if(joFile.has("lms-time")) {
				playData.lmsTime = joFile.getString("lms-time");
			} else {
				playData.lmsTime = "";
			}
			
			// down url setting
			if(joFile.has("down-url")) {
				playData.downURL = joFile.getString("down-url");
			} else {
				playData.downURL = "";
			}
			
			
			// WBI, 파일명 
			if(joFile.has("wbi")) {
				playData.isWbi = "1";	
				JSONArray ja = joFile.getJSONArray("wbi");
				for (int i = 0; i < ja.length(); i++) {
					Object joTemp = ja.get(i);
					if(joTemp instanceof JSONObject) {
						JSONObject jo3 = (JSONObject) joTemp;
						Wbi wbi = new Wbi();

						if(jo3.has("id")) {
							wbi.id = jo3.getString("id");
						}
								
						if(jo3.has("url")) {
							wbi.url = jo3.getString("url");
						}
								
						if(jo3.has("title")) {
							wbi.title = jo3.getString("title");
						}
								
						if(jo3.has("ext-info")) {
							wbi.extInfo = jo3.getString("ext-info");
						}
						
						playData.wbiArrayList.add(wbi);
					}
				}		

				// An unparsable wbi-start-index is logged and leaves the field unassigned.
				try {
					if(joFile.has("wbi-start-index")) {
						String wbiStartIndex = joFile.getString("wbi-start-index");
						playData.wbiStartIndex = Integer.parseInt(wbiStartIndex);
					}						
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				// 파일명
				if(joFile.has("file-name")) {
					// Outside the WBI branch, file-name is the only required field; the remaining
					// keys have defaults or stay unset.
					playData.fileName = joFile.getString("file-name");
				} else {
					if(listener != null) listener.onParseMessage(-1003, "no file name");
					return null;
				}	
				
				// 비디오 품질
				if(joFile.has("video-quality")) {
					playData.videoQuality = joFile.getString("video-quality");
				} else {
					// An absent quality defaults to "L", and its display name comes from
					// R.string.normal.
					playData.videoQuality = "L";	
				}	
				
				// 비디오 품질명
				if(joFile.has("video-quality-name")) {
					playData.videoQualityName = joFile.getString("video-quality-name");
				} else {
					playData.videoQualityName = context.getResources().getString(R.string.normal);	
				}	
				
				// 영상 시간
				if(joFile.has("duration-time")) {
					// duration-time has no default; when absent, the field keeps its initial
					// value.
					playData.durationTime = joFile.getString("duration-time");
				}	
				
				if(joFile.has("play-cur-time")) {
					playData.playCurTime = joFile.getString("play-cur-time");
				} else {
					playData.playCurTime = "";
				}	
				
				if(joFile.has("progress-time")) {
					playData.progressTime = joFile.getString("progress-time");
				} else {
					playData.progressTime = "";
				}
				
				// 자막
				if(joFile.has("subtitles-list")) {
					// The raw subtitles array is kept as JSON text next to the parsed list.
					playData.jsonStringSubtitles = joFile.getJSONArray("subtitles-list").toString();
					 
					JSONArray ja = joFile.getJSONArray("subtitles-list");
					for(int i = 0; i < ja.length(); i++) {
						Object joTemp = ja.get(i);
						if(joTemp instanceof JSONObject) {
							SubtitlesData subtitles = new SubtitlesData();
							// Every subtitle here gets ID 0, unlike the position-based IDs in the
							// other parsers.
							subtitles.subtitlesID = 0L;
								
							// title
							if(((JSONObject) joTemp).has("subtitles-title")) {
								subtitles.subtitlesTitle = ((JSONObject) joTemp).getString("subtitles-title");
							}
									
							// url
							if(((JSONObject) joTemp).has("subtitles-url")) {
								subtitles.subtitlesURL = ((JSONObject) joTemp).getString("subtitles-url");
							}
									
							// char set
							if(((JSONObject) joTemp).has("subtitles-charset")) {
								subtitles.subtitlesCharSet = ((JSONObject) joTemp).getString("subtitles-charset");
							}
									
							playData.arrayListSubtitles.add(subtitles);
						}
					}		
				}  
				
				if(joFile.has("ext-info")) {
					playData.extInfo = joFile.getString("ext-info");
				} else {
					playData.extInfo = "";
				}
			}
			
		} catch (JSONException e) {
			// A JSONException from any field read only logs, and the method then returns the
			// object as filled so far, not null.
			e.printStackTrace();
		}
		
		return playData;
	}
	
	
	/**
	 * Needs no network request: the whole encoded query string is URL-decoded and parsed as one
	 * JSON object. For example, a query "%7B%22play-title%22%3A%22A%22%7D" decodes to
	 * {"play-title":"A"}.
	 */
	private ZonePlayerData parseDownloadPlayData(Uri uri) {
		if(uri == null)
			return null;
		
		ZonePlayerData playData = new ZonePlayerData();
		
		String encodedQueryString = uri.getEncodedQuery();
		
		String decodedString = null;
		
		try {
			  decodedString = URLDecoder.decode(encodedQueryString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			if(listener != null) {
				listener.onParseMessage(-1003, e.getMessage());
			}
			
			return null;
		}
		
		JSONObject jo = null;
		
		try {
			// Decoded text that is not a JSON object is reported with -1003 and the exception
			// message.
			jo = new JSONObject(decodedString);
		} catch (JSONException je) {
			if(listener != null) {
				listener.onParseMessage(-1003, je.getMessage());
			}
		
			return null;
		}
		
		try {
			
			String code = null;
			if(jo.has("code")) {
				code = jo.getString("code");
			}
			
			if(StringUtil.equals("0", code)) {
				// error
				String error = null;
				if(jo.has("message")) {
					error = jo.getString("message");
				} else {
					error = context.getString(R.string.toast_no_service);
				}

				if(listener != null) 
					listener.onParseMessage(1, error);
				return null;
			}

			// Unlike parsePlayData, site-id and user-id are optional here; when absent, the fields
			// are left unassigned.
			if(jo.has("site-id")) {
				playData.siteID = jo.getString("site-id");
			}
			
			if(jo.has("user-id")) {
				playData.userID = jo.getString("user-id");
			}

			if(jo.has("lms-url")) {
				playData.lmsURL = jo.getString("lms-url");
			} else {
				playData.lmsURL = "";
			}
			
			if(jo.has("lms-time")) {
				playData.lmsTime = jo.getString("lms-time");
			} else {
				playData.lmsTime = "";
			}

			if(jo.has("drm-url")) {
				playData.drmURL = jo.getString("drm-url");
			} else {
				playData.drmURL = "";
			}
			
			if(jo.has("drm-time")) {
				playData.drmTime = jo.getString("drm-time");
			} else {
				playData.drmTime = "";
			}
			
			// Only this parser reads file-id; when absent, it is set to null.
			if(jo.has("file-id")) {
				playData.fileID = jo.getString("file-id");
			} else {
				playData.fileID = null;
			}

			// WBI, 파일명 
			if(jo.has("wbi")) {
				playData.isWbi = true;	

				JSONArray ja = jo.getJSONArray("wbi");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo3 = ja.getJSONObject(i);
					Wbi wbi = new Wbi();

					if(jo3.has("id")) {
						wbi.id = jo3.getString("id");
					}
							
					if(jo3.has("url")) {
						wbi.url = jo3.getString("url");
					}
							
					if(jo3.has("title")) {
						wbi.title = jo3.getString("title");
					}
							
					if(jo3.has("ext-info")) {
						wbi.extInfo = jo3.getString("ext-info");
					}
					
					playData.arrayListWbi.add(wbi);
				}	
				
				if(jo.has("wbi-start-index")) 
					playData.wbiStartIndex = jo.getString("wbi-start-index");
				
			} else {
				playData.isWbi = false;	
				
				if(jo.has("mrls")) {
					JSONArray ja = jo.getJSONArray("mrls");

					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo2 = ja.getJSONObject(i);
						MrlData mrlData = new MrlData();

						if(jo2.has("url")) {
							mrlData.url = jo2.getString("url");
						}
						
						if(jo2.has("title")) {
							mrlData.title = jo2.getString("title");
						}
						
						playData.arrayListMrl.add(mrlData);
					}
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no mrl");
					return null;
				}

				if(jo.has("prev-data")) 
					playData.prevData = jo.getString("prev-data");

				if(jo.has("next-data")) 
					playData.nextData = jo.getString("next-data");

				if(jo.has("play-title")) {
					playData.playTitle = jo.getString("play-title");
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no title");
					return null;
				}
				
				if(jo.has("subtitles-list")) {
					JSONArray ja = jo.getJSONArray("subtitles-list");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo4 = ja.getJSONObject(i);
						SubtitlesData subtitles = new SubtitlesData();
						subtitles.subtitlesID = i;
							
						if(jo4.has("subtitles-title")) {
							subtitles.subtitlesTitle = jo4.getString("subtitles-title");
						}
								
						if(jo4.has("subtitles-url")) {
							subtitles.subtitlesURL = jo4.getString("subtitles-url");
						}
						
						// subtitles-path is read only here, in addition to the title, url and
						// charset keys the other parsers read.
						if(jo4.has("subtitles-path")) {
							subtitles.subtitlesPath = jo4.getString("subtitles-path");
						}
								
						if(jo4.has("subtitles-charset")) {
							subtitles.subtitlesCharSet = jo4.getString("subtitles-charset");
						}
								
						playData.arrayListSubtitles.add(subtitles);
					}
				} 
					
				if(jo.has("play-cur-time")) {
					playData.playCurTime = jo.getString("play-cur-time");
				} else {
					playData.playCurTime = "";
				}
				
				if(jo.has("progress-time")) {
					playData.progressTime = jo.getString("progress-time");
				} else {
					playData.progressTime = "";
				}

				if(jo.has("bookmark-list")) {
					JSONArray ja = new JSONArray(jo.getString("bookmark-list"));
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo5 = ja.getJSONObject(i);
						BookmarkData bookmark = new BookmarkData();
						bookmark.index = i;

						if(jo5.has("title")) {
							bookmark.title = jo5.getString("title");
						}
						
						if(jo5.has("time")) {
							bookmark.startTime = jo5.getString("time");
						}
						
						playData.arrayListBookmark.add(bookmark);
					}
				}

				if(jo.has("ext-info")) {
					playData.extInfo = jo.getString("ext-info");
				} else {
					playData.extInfo = "";
				}
			}

		} catch (JSONException e) {
			if(listener != null) 
				listener.onParseMessage(-1003, e.getMessage());
			return null;
		}
		
		return playData;
	}
	
	
	/**
	 * Public entry that takes the info URL and data directly instead of from an intent, so it
	 * works with the one-argument constructor. It parses like the non-WBI branch of parsePlayData,
	 * with mrls and play-title required, and it never sets isWbi.
	 */
	public ZonePlayerData parseRequestContents(String infoUrl, String data) {
		ZonePlayerData playData = new ZonePlayerData();
		
		HashMap<String, String> customHeaderMap = new HashMap<String, String>();
		
		// Both arguments must be non-blank; otherwise the method reports -1002 and returns null
		// without any request.
		if(StringUtil.isNotBlank(infoUrl) && StringUtil.isNotBlank(data)) {
			// make header parameter 
			customHeaderMap.put("data", data);
			customHeaderMap.put("device-id", Lib.getDeviceUUID(context));
			customHeaderMap.put("device-model", Lib.getModelName());
			customHeaderMap.put("device-os", "Android");
			customHeaderMap.put("os-version", Lib.getOsName());
			customHeaderMap.put("app-version", Lib.getAppVersionName(context));
			
			OkHttpResponse requestResponseInfo;
			String jsonString = null;
			
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				requestResponseInfo = HttpUrlUtil.with().get2(infoUrl, null, customHeaderMap);
				
			    if(requestResponseInfo != null) {
					if(requestResponseInfo.getHttpResponseBody() != null) {
						jsonString = new String(requestResponseInfo.getHttpResponseBody());
					}
				}
	    
			} else {
				requestResponseInfo = HttpUtil.with().get2(infoUrl, null, customHeaderMap);
				
				if(requestResponseInfo != null) {
					if(requestResponseInfo.getHttpResponseBody() != null) {
						jsonString = new String(requestResponseInfo.getHttpResponseBody());
					}
				}
			}
			
			if(StringUtil.isBlank(jsonString)) {
				if(listener != null) {
					listener.onParseMessage(-1002, "No info url response");
				}
				
				return null;
			}
			
			if(StringUtil.isBlank(jsonString)) {
				if(listener != null) {
					listener.onParseMessage(-1002, "No info url response");
				}
				
				return null;
			}
			
			
			JSONObject jo = null;
			
			try {
				jo = new JSONObject(jsonString);
			} catch (JSONException je) {
				if(listener != null) {
					// Unlike parsePlayData, a body that is not valid JSON is reported with a fixed
					// text, not the raw body.
					listener.onParseMessage(-1002, "No info url response");
				}
			
				return null;
			}
			
			try {
				
				String code = null;
				if(jo.has("code")) {
					code = jo.getString("code");
				}
				
				if(StringUtil.equals("0", code)) {
					// error
					String error = null;
					if(jo.has("message")) {
						error = jo.getString("message");
					} else {
						error = context.getString(R.string.toast_no_service);
					}

					if(listener != null) 
						listener.onParseMessage(1, error);
					return null;
				}
				
				if(jo.has("site-id")) {
					playData.siteID = jo.getString("site-id");
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no site id");
					return null;
				}
				
				if(jo.has("user-id")) {
					playData.userID = jo.getString("user-id");
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no user id");
					return null;
				}
				
				if(jo.has("prev-data")) 
					playData.prevData = jo.getString("prev-data");

				if(jo.has("next-data")) 
					playData.nextData = jo.getString("next-data");
				
				if(jo.has("mrls")) {
					JSONArray ja = jo.getJSONArray("mrls");

					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo2 = ja.getJSONObject(i);
						MrlData mrlData = new MrlData();

						if(jo2.has("url")) {
							mrlData.url = jo2.getString("url");
						}
						
						if(jo2.has("title")) {
							mrlData.title = jo2.getString("title");
						}
						
						playData.arrayListMrl.add(mrlData);
					}
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no mrl");
					return null;
				}

				if(jo.has("play-title")) {
					playData.playTitle = jo.getString("play-title");
				} else {
					if(listener != null) 
						listener.onParseMessage(-1003, "no title");
					return null;
				}
				
				if(jo.has("subtitles-list")) {
					JSONArray ja = jo.getJSONArray("subtitles-list");
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo4 = ja.getJSONObject(i);
						SubtitlesData subtitles = new SubtitlesData();
						subtitles.subtitlesID = i;
							
						if(jo4.has("subtitles-title")) {
							subtitles.subtitlesTitle = jo4.getString("subtitles-title");
						}
								
						if(jo4.has("subtitles-url")) {
							subtitles.subtitlesURL = jo4.getString("subtitles-url");
						}
								
						if(jo4.has("subtitles-charset")) {
							subtitles.subtitlesCharSet = jo4.getString("subtitles-charset");
						}
								
						playData.arrayListSubtitles.add(subtitles);
					}
				} 
					
				if(jo.has("lms-url")) {
					playData.lmsURL = jo.getString("lms-url");
				} else {
					playData.lmsURL = "";
				}
				
				if(jo.has("lms-time")) {
					playData.lmsTime = jo.getString("lms-time");
				} else {
					playData.lmsTime = "";
				}
				
				if(jo.has("play-cur-time")) {
					playData.playCurTime = jo.getString("play-cur-time");
				} else {
					playData.playCurTime = "";
				}
				
				if(jo.has("progress-time")) {
					playData.progressTime = jo.getString("progress-time");
				} else {
					playData.progressTime = "";
				}

				if(jo.has("bookmark-list")) {
					JSONArray ja = new JSONArray(jo.getString("bookmark-list"));
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jo5 = ja.getJSONObject(i);
						BookmarkData bookmark = new BookmarkData();
						bookmark.index = i;
						
						if(jo5.has("title")) {
							bookmark.title = jo5.getString("title");
						}

						if(jo5.has("time")) {
							bookmark.startTime = jo5.getString("time");
						}
						
						playData.arrayListBookmark.add(bookmark);
					}
				}
				
				if(jo.has("ext-info")) {
					playData.extInfo = jo.getString("ext-info");
				} else {
					playData.extInfo = "";
				}
				
				if(jo.has("drm-url")) {
					playData.drmURL = jo.getString("drm-url");
				} else {
					playData.drmURL = "";
				}
				
				if(jo.has("drm-time")) {
					playData.drmTime = jo.getString("drm-time");
				} else {
					playData.drmTime = "";
				}
			} catch (JSONException e) {
				// JSONExceptions during field parsing only log and return null here; the listener
				// is not told.
				e.printStackTrace();
				return null;
			}
		} else {
			if(listener != null) {
				listener.onParseMessage(-1002, "No info url or data");
			}
			
			return null;
		}

		return playData;
	}
	
}
