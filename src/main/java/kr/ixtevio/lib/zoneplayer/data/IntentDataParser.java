/*
 * Turns the data URI of an Android Intent into playback or download data for the zone player.
 * parseIntentData picks a parser by the URI host. The player and download hosts send the URI's
 * data parameter, with device and app details, to the info-url named in the query, then parse the
 * JSON reply. The download-play host instead parses JSON carried in the query itself.
 * parseRequestContents does the same fetch and parse for a url and data supplied by the caller. A
 * failure returns null and, when a listener is set, reports a numeric code and text through
 * onParseMessage; a server code of "0" is reported with code 1.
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

/**
 * The fields are assigned only in the constructors, so one instance can run several parses with
 * the same context, intent and listener. Each network-backed parse builds a fresh request and uses
 * the value that get2 returns, so it waits for the reply on the calling thread.
 */
public class IntentDataParser implements IntentDataDefine, DownloadInterface {

    /**
     * Used to read the host names, the fallback message and R.string.normal from resources, and
     * passed to Lib for the device ID and app version; parseIntentData returns null at once when
     * it is null.
     */
    private Context context;
    /**
     * Source of the data URI. It is null after the one-argument constructor, and parseIntentData
     * then reports -1001 "no intent".
     */
    private Intent intent;

    /**
     * Optional receiver of error and server messages. Each report is guarded by a null check, so
     * without a listener a failure shows only as a null result.
     */
    private IntentDataParserListener listener;

    /**
     * Leaves intent and listener null. This suits parseRequestContents, which never reads the
     * intent, but its failure messages are then dropped.
     */
    public IntentDataParser(Context context) {
        this.context = context;
    }

    /**
     * With no listener, every parse failure is silent and only the null return signals it.
     */
    public IntentDataParser(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Chains to the two-argument constructor so that context and intent are set the same way, then
     * adds the listener.
     */
    public IntentDataParser(Context context, Intent intent, IntentDataParserListener listener) {
        this(context, intent);
        this.listener = listener;
    }

    /**
     * The return type depends on the host. It is a ZonePlayerData for the player and download-play
     * hosts and an ArrayList of ZoneDownloadReqData for the download host, so callers must check
     * the type before casting. The result is null when the context is missing, the URI is missing,
     * the host is unknown, or the chosen parser fails.
     */
    public Object parseIntentData() {
        if(context == null) {
            return null;
        }

        // A null URI falls through to the final null return. Only the missing-intent case is
        // reported (inside getUriFromIntent); an intent whose getData is null returns null without
        // any message.
        Uri uri = getUriFromIntent();
        if(uri != null) {
            // Hosts are compared against string resources in a fixed order: player, then download,
            // then download-play. The first exact match wins, so a URI whose host equals the
            // player resource always takes the network playback path.
            if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_player))) {
                return parsePlayData(uri);
            }
            else if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_download))) {
                return parseDownloadData(uri);
            }
            else if(StringUtil.equals(uri.getHost(), context.getString(R.string.host_download_play))) {
                return parseDownloadPlayData(uri);
            }
            else {
                // A URI is present but its host matches none of the three resources. This reuses
                // code -1001 with text that differs from the missing-intent case.
                if(listener != null) {
                    listener.onParseMessage(-1001, "no intent uri");
                }
            }
        }

        return null;
    }

    /**
     * Returns the intent's data URI, or null when there is no intent. Only the no-intent case
     * notifies the listener.
     */
    private Uri getUriFromIntent() {
        Uri uri = null;
        if(intent != null) {
            uri = intent.getData();
        }
        else {
            if(listener != null) {
                listener.onParseMessage(-1001, "no intent");
            }
        }

        return uri;
    }

    /**
     * @param uri info-url, data 쿼리 파라미터가 담긴 Intent URI
     * @return info-url 응답을 파싱한 ZonePlayerData, 실패 시 null
     */
    private ZonePlayerData parsePlayData(Uri uri) {
        if(uri == null) {
            return null;
        }

        // The result is filled in place and returned only after site-id, user-id and the keys
        // required by the chosen branch are found. Any early exit returns null, so a half-filled
        // object never escapes.
        ZonePlayerData ret = new ZonePlayerData();

        // 재생정보를 조회할 info-url을 얻어오고, 없으면 오류처리한다.
        String infoURL = uri.getQueryParameter("info-url");
        // A missing info-url is reported as -1002 before any request is built, so no network call
        // is made for such a URI.
        if(StringUtil.isBlank(infoURL)) {
            if(listener != null) {
                listener.onParseMessage(-1002, "No info url");
            }
            return null;
        }

        // info-url 요청 parameter 구성
        String data = uri.getQueryParameter("data");
        // data is forwarded exactly as read, so it is null when the URI has no data parameter. The
        // other five entries describe the device and app, and parseDownloadData and
        // parseRequestContents build the same six-entry map.
        HashMap<String, String> params = new HashMap<>();
        params.put("data", data);
        params.put("device-id", Lib.getDeviceUUID(context));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(context));

        String responseBodyString = null;

        // This path always calls HttpUrlUtil, whatever the SDK level. parseDownloadData and
        // parseRequestContents pick between HttpUrlUtil and HttpUtil by version.
        OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(infoURL, null, params);

        if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
            // The body bytes are turned into text with the platform default charset, which on
            // Android is UTF-8.
            responseBodyString = new String(okHttpResponse.getHttpResponseBody());
        }

        // A null response, a null body or a blank body all end here with -1002 "No info url
        // response".
        if(StringUtil.isBlank(responseBodyString)) {
            if(listener != null) {
                listener.onParseMessage(-1002, "No info url response");
            }
            return null;
        }

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(responseBodyString);
        } catch (JSONException e) {
            // When the body is not valid JSON, the whole raw body text is sent as the message with
            // code -1002, so the listener may receive arbitrary server output.
            if(listener != null) {
                listener.onParseMessage(-1002, responseBodyString);
            }

            return null;
        }

        try {
            // code stays null when the key is absent, and parsing goes on unless it equals "0". A
            // reply with no code field is treated as ordinary play data.
            String code = null;
            if(jsonObj.has("code")) {
                code = jsonObj.getString("code");
            }

            // A server code of "0" is not an error code here; it is relayed as code 1. For
            // example, {"code":"0","message":"closed"} yields onParseMessage(1, "closed") and a
            // null result, and without a message the toast_no_service text is used instead.
            if(StringUtil.equals("0", code)) {
                String message;
                if (jsonObj.has("message")) {
                    message = jsonObj.getString("message");
                }
                else {
                    message = context.getString(R.string.toast_no_service);
                }

                if(listener != null) {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            // JSON 형식으로 넘어온 site-id가 없을 경우
            // JSON 형식으로 넘어온 user-id가 없을 경우
            // JSON 형식으로 넘어온 mrl(play data)가 없을 경우
            // JSON 형식으로 넘어온 title(play title)가 없을 경우
            if(jsonObj.has("site-id")) {
                // site-id is required and user-id is required inside it. Their absence is reported
                // as -1003 "no site id" or "no user id" by the else branches at the end of this
                // block.
                ret.siteID = jsonObj.getString("site-id");

                if(jsonObj.has("user-id")) {
                    ret.userID = jsonObj.getString("user-id");

                    // The lms and drm URL and time values are optional and are set to empty
                    // strings, never left null, when the reply lacks them.
                    if(jsonObj.has("lms-url")) {
                        ret.lmsURL = jsonObj.getString("lms-url");
                    }
                    else {
                        ret.lmsURL = "";
                    }

                    if(jsonObj.has("lms-time")) {
                        ret.lmsTime = jsonObj.getString("lms-time");
                    }
                    else {
                        ret.lmsTime = "";
                    }

                    if(jsonObj.has("drm-url")) {
                        ret.drmURL = jsonObj.getString("drm-url");
                    }
                    else {
                        ret.drmURL = "";
                    }

                    if(jsonObj.has("drm-time")) {
                        ret.drmTime = jsonObj.getString("drm-time");
                    }
                    else {
                        ret.drmTime = "";
                    }

                    // The presence of the wbi key picks the branch. In the WBI branch mrls,
                    // play-title, prev/next data, subtitles, bookmarks, progress-time and ext-info
                    // are not read at all, so those fields keep whatever ZonePlayerData starts
                    // with.
                    if(jsonObj.has("wbi")) {
                        // WBI용 Data 추가
                        ret.isWbi = true;
                        // getJSONArray throws if wbi is not an array, and getJSONObject throws for
                        // any element that is not an object. Both go to the outer catch and
                        // produce -1003 with the exception message and a null result.
                        JSONArray jsonArray = jsonObj.getJSONArray("wbi");
                        JSONObject obj;
                        Wbi wbi;

                        // Every element is added even if it has none of the four keys; missing
                        // keys simply leave that Wbi field unset. The list order matches the array
                        // order.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            obj = jsonArray.getJSONObject(i);
                            wbi = new Wbi();

                            if (obj.has("id")) {
                                wbi.id = obj.getString("id");
                            }

                            if (obj.has("url")) {
                                wbi.url = obj.getString("url");
                            }

                            if (obj.has("title")) {
                                wbi.title = obj.getString("title");
                            }

                            if(obj.has("ext-info")) {
                                wbi.extInfo = obj.getString("ext-info");
                            }

                            ret.arrayListWbi.add(wbi);
                        }

                        if (jsonObj.has("wbi-start-index")) {
                            // wbi-start-index is kept as the raw string here, while
                            // parseDownloadReqData converts the same key to an int.
                            ret.wbiStartIndex = jsonObj.getString("wbi-start-index");
                        }

                        if(jsonObj.has("play-cur-time")) {
                            ret.playCurTime = jsonObj.getString("play-cur-time");
                        }
                        else {
                            ret.playCurTime = "";
                        }
                    }
                    else {
                        // In the non-WBI branch, mrls and play-title are both required, and mrls
                        // is checked first. So a reply missing both reports only "no mrl".
                        ret.isWbi = false;

                        if (jsonObj.has("mrls")) {
                            JSONArray jsonArray = jsonObj.getJSONArray("mrls");
                            JSONObject obj;
                            MrlData mrl;

                            // Each mrls entry becomes one MrlData in array order. An entry without
                            // url or title is still added with that field unset.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                obj = jsonArray.getJSONObject(i);
                                mrl = new MrlData();

                                if (obj.has("url")) {
                                    mrl.url = obj.getString("url");
                                }

                                if (obj.has("title")) {
                                    mrl.title = obj.getString("title");
                                }

                                ret.arrayListMrl.add(mrl);
                            }
                        }
                        else {
                            if (listener != null) {
                                listener.onParseMessage(-1003, "no mrl");
                            }

                            return null;
                        }

                        // prev-data and next-data are optional and have no default, so they stay
                        // unset when absent.
                        if (jsonObj.has("prev-data")) {
                            ret.prevData = jsonObj.getString("prev-data");
                        }

                        if (jsonObj.has("next-data")) {
                            ret.nextData = jsonObj.getString("next-data");
                        }

                        // A missing play-title discards the MRLs already parsed, because the
                        // method returns null.
                        if (jsonObj.has("play-title")) {
                            ret.playTitle = jsonObj.getString("play-title");
                        } else {
                            if (listener != null) {
                                listener.onParseMessage(-1003, "no title");
                            }

                            return null;
                        }

                        // 자막 파일 추가
                        JSONObject obj;
                        JSONArray jsonArray;
                        if (jsonObj.has("subtitles-list")) {
                            jsonArray = jsonObj.getJSONArray("subtitles-list");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                obj = jsonArray.getJSONObject(i);

                                // Each subtitle takes its array position as its ID: the first
                                // entry gets 0, the second 1, and so on.
                                SubtitlesData subtitles = new SubtitlesData();

                                // subtitles-id
                                subtitles.subtitlesID = i;

                                if (obj.has("subtitles-title")) {
                                    subtitles.subtitlesTitle = obj.getString("subtitles-title");
                                }

                                if (obj.has("subtitles-url")) {
                                    subtitles.subtitlesURL = obj.getString("subtitles-url");
                                }

                                if (obj.has("subtitles-charset")) {
                                    subtitles.subtitlesCharSet = obj.getString("subtitles-charset");
                                }

                                ret.arrayListSubtitles.add(subtitles);
                            }
                        }

                        // 로딩 강의 URL에 해당하는 마지막 시청시간 추가
                        if(jsonObj.has("play-cur-time")) {
                            // The last viewing time and the progress time both default to an empty
                            // string when the reply does not carry them.
                            ret.playCurTime = jsonObj.getString("play-cur-time");
                        }
                        else {
                            ret.playCurTime = "";
                        }

                        // 로딩 강의 URL에 해당하는 진도율 시간 추가
                        if(jsonObj.has("progress-time")) {
                            ret.progressTime = jsonObj.getString("progress-time");
                        }
                        else {
                            ret.progressTime = "";
                        }

                        // bookmark-list 추가
                        if(jsonObj.has("bookmark-list")) {
                            // The bookmark list is read with getString and then parsed again.
                            // Android's org.json getString turns a non-string value into its JSON
                            // text, so both an embedded array and a string holding array text
                            // work. For example, [{"title":"a","time":"30"}] in either form gives
                            // one bookmark with index 0, title "a" and start time "30".
                            JSONArray jsonArray1 = new JSONArray(jsonObj.getString("bookmark-list"));

                            BookmarkData bookmarkData;
                            for(int i = 0; i < jsonArray1.length(); i++) {
                                JSONObject tempObject1 = jsonArray1.getJSONObject(i);

                                bookmarkData = new BookmarkData();

                                // The index is the bookmark's position in the array, counted from
                                // 0.
                                bookmarkData.index = i;

                                // 타이틀이 없으면 아무 일 없음
                                if(tempObject1.has("title"))
                                    bookmarkData.title = tempObject1.getString("title");

                                // 시간이 없으면 시작 시간 없이 추가
                                if(tempObject1.has("time"))
                                    bookmarkData.startTime = tempObject1.getString("time");

                                ret.arrayListBookmark.add(bookmarkData);
                            }
                        }

                        // 부가정보 추가
                        if (jsonObj.has("ext-info")) {
                            // ext-info is passed through as a string, with an empty string when
                            // absent.
                            ret.extInfo = jsonObj.getString("ext-info");
                        } else {
                            ret.extInfo = "";
                        }
                    }
                }
                else {
                    // The reply has site-id but no user-id.
                    if(listener != null) {
                        listener.onParseMessage(-1003, "no user id");
                    }

                    return null;
                }
            }
            else {
                // The reply lacks site-id, so none of the later keys are checked.
                if(listener != null) {
                    listener.onParseMessage(-1003, "no site id");
                }

                return null;
            }
        } catch (JSONException e) {
            if(listener != null) {
                listener.onParseMessage(-1003, e.getMessage());
            }

            return null;
        }

        return ret;
    }

    /**
     * Fetches the download description from info-url and returns one ZoneDownloadReqData per valid
     * content entry. The reply must carry site-id, user-id, site-name and contents, and they are
     * checked in that order. Unlike the play parsers, the reply-level failures here are reported
     * with code 0.
     */
    private ArrayList<ZoneDownloadReqData> parseDownloadData(Uri uri) {
        if(uri == null) {
            return null;
        }

        // A missing info-url is reported as -1002 and returns null before any request.
        String infoURL = uri.getQueryParameter("info-url");
        if(StringUtil.isBlank(infoURL)) {
            if(listener != null) {
                listener.onParseMessage(-1002, "No info url");
            }
            return null;
        }

        // info-url 요청 parameter 구성
        String data = uri.getQueryParameter("data");
        HashMap<String, String> params = new HashMap<>();
        params.put("data", data);
        params.put("device-id", Lib.getDeviceUUID(context));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(context));

        String responseBodyString = null;

        // On API level 22 (LOLLIPOP_MR1) and below the request goes through HttpUrlUtil, and on
        // newer levels through HttpUtil. Both return an OkHttpResponse whose body is read the same
        // way.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(infoURL, null, params);

            if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                responseBodyString = new String(okHttpResponse.getHttpResponseBody());
            }
        }
        else {
            OkHttpResponse okHttpResponse = HttpUtil.with().get2(infoURL, null, params);

            if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                responseBodyString = new String(okHttpResponse.getHttpResponseBody());
            }
        }

        // A null response, a null body or a blank body is reported as -1002 "No info url
        // response".
        if(StringUtil.isBlank(responseBodyString)) {
            if(listener != null) {
                listener.onParseMessage(-1002, "No info url response");
            }
            return null;
        }

        // The list is created before parsing. If contents is present but empty, the result is an
        // empty list, not null.
        ArrayList<ZoneDownloadReqData> list = new ArrayList<>();

        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(responseBodyString);
        } catch (JSONException e) {
            // Non-JSON replies send the raw body text to the listener with -1002.
            if(listener != null) {
                listener.onParseMessage(-1002, responseBodyString);
            }

            return null;
        }

        try {
            String code = null;
            if(jsonObj.has("code")) {
                code = jsonObj.getString("code");
            }

            // Same server code "0" handling as the play path: the message, or the toast_no_service
            // text, goes out with code 1 and the result is null.
            if(StringUtil.equals("0", code)) {
                String message;
                if (jsonObj.has("message")) {
                    message = jsonObj.getString("message");
                }
                else {
                    message = context.getString(R.string.toast_no_service);
                }

                if(listener != null) {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            String siteID;
            if(jsonObj.has("site-id")) {
                // The three reply-level values are read once and copied into every content entry
                // by parseDownloadReqData.
                siteID = jsonObj.getString("site-id");

                String userID;
                if(jsonObj.has("user-id")) {
                    userID = jsonObj.getString("user-id");

                    String siteName;
                    if(jsonObj.has("site-name")) {
                        siteName = jsonObj.getString("site-name");

                        // contents stays null when the key is missing, which leads to "no
                        // contents". A non-array value makes getJSONArray throw and ends in the
                        // catch with code 0.
                        JSONArray contents = null;
                        if(jsonObj.has("contents")) {
                            contents = jsonObj.getJSONArray("contents");
                        }

                        if(contents != null) {
                            JSONObject jsonObjContents;
                            ZoneDownloadReqData downloadReqData;

                            // An entry that parseDownloadReqData rejects is skipped, so it drops
                            // only itself, although its -1003 reason still reaches the listener.
                            // For example, with three entries where the second lacks lecture-id,
                            // the result holds two items and the listener gets one "no lecture id"
                            // message.
                            for(int i=0; i<contents.length(); i++) {
                                // getJSONObject throws for a non-object element, which discards
                                // the whole list and reports code 0.
                                jsonObjContents = contents.getJSONObject(i);
                                downloadReqData = parseDownloadReqData(siteID, userID, siteName, jsonObjContents);

                                if(downloadReqData != null) {
                                    list.add(downloadReqData);
                                }
                            }
                        }
                        else {
                            if(listener != null) {
                                listener.onParseMessage(0, "no contents");
                            }

                            return null;
                        }
                    }
                    else {
                        if(listener != null) {
                            listener.onParseMessage(0, "no site name");
                        }

                        return null;
                    }
                }
                else {
                    if(listener != null) {
                        listener.onParseMessage(0, "no user id");
                    }

                    return null;
                }
            }
            else {
                if(listener != null) {
                    listener.onParseMessage(0, "no site id");
                }

                return null;
            }
        } catch (JSONException e) {
            // Any JSON type error in the reply-level reads or the content loop ends with code 0
            // and the exception text.
            if(listener != null) {
                listener.onParseMessage(0, e.getMessage());
            }

            return null;
        }

        return list;
    }

    /**
     * Builds one download request from one content object. It checks in order for course-id,
     * course-name, lecture-id, lecture-name and, outside WBI, file-name. It reports -1003 for the
     * first one missing and returns null, and its caller then skips the entry.
     */
    private ZoneDownloadReqData parseDownloadReqData(String siteID, String userID, String siteName, JSONObject jsonObj) {
        if(jsonObj == null) {
            return null;
        }

        // The three reply-level values are copied first, so every accepted entry carries them.
        ZoneDownloadReqData data = new ZoneDownloadReqData();
        try {
            // site-id
            data.siteID = siteID;

            // user-id
            data.userID = userID;

            // site-name
            data.siteName = siteName;

            // URL 디코딩한 문자열로 다시 파싱하고, 실패하면 디코딩 없이 파싱
            String strJson = jsonObj.toString();
            // The object is written back to JSON text and passed through StringUtil.replaceChars.
            // It is then URL-decoded as UTF-8 and parsed again, so every later read sees decoded
            // values; for example "a%2Fb" becomes "a/b", and a '+' becomes a space.
            String tmpString = StringUtil.replaceChars(strJson, "% ", "%25");
            try {
                // URLDecoder throws IllegalArgumentException on a malformed escape, and the
                // decoded text may no longer be valid JSON. Either case drops to the fallback,
                // which parses the replaced but undecoded text. If that also fails, the
                // JSONException reaches the outer catch.
                jsonObj = new JSONObject(URLDecoder.decode(tmpString, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                jsonObj = new JSONObject(tmpString);
            }


            // cert
            try {
                if (jsonObj.has("is-cert")) {
                    // is-cert must fit a byte (-128 to 127). A missing key, a value such as "200"
                    // or a non-number all leave it 0.
                    data.isCert = Byte.parseByte(jsonObj.getString("is-cert"));
                } else {
                    data.isCert = 0;
                }
            } catch (NumberFormatException | JSONException e) {
                e.printStackTrace();
                data.isCert = 0;
            }

            // cert-start-time
            try {
                if (jsonObj.has("cert-start-time")) {
                    // The certificate start and end times are parsed as long values. When a key is
                    // missing or not a number, no value is assigned, so the field keeps its
                    // initial value.
                    data.certStartTime = Long.parseLong(jsonObj.getString("cert-start-time"));
                }
            } catch (NumberFormatException | JSONException e) {
                e.printStackTrace();
            }

            // cert-end-time
            try {
                if (jsonObj.has("cert-end-time")) {
                    data.certEndTime = Long.parseLong(jsonObj.getString("cert-end-time"));
                }
            } catch (NumberFormatException | JSONException e) {
                e.printStackTrace();
            }

            // course-id
            if (jsonObj.has("course-id")) {
                // course-id and course-name are both required. The optional course-image and
                // teacher-name that follow default to empty strings.
                data.courseID = jsonObj.getString("course-id");
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no course id");
                }

                return null;
            }

            // course-name
            if (jsonObj.has("course-name")) {
                data.courseName = jsonObj.getString("course-name");
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no course name");
                }

                return null;
            }

            // course-image
            if (jsonObj.has("course-image")) {
                data.courseImageURL = jsonObj.getString("course-image");
            } else {
                data.courseImageURL = "";
            }

            // teacher-name
            if (jsonObj.has("teacher-name")) {
                data.teacherName = jsonObj.getString("teacher-name");
            } else {
                data.teacherName = "";
            }

            // lecture-id
            if (jsonObj.has("lecture-id")) {
                // lecture-id and lecture-name are required in the same way, each reporting its own
                // -1003 message.
                data.lectureID = jsonObj.getString("lecture-id");
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no lecture id");
                }

                return null;
            }

            // lecture-name
            if (jsonObj.has("lecture-name")) {
                data.lectureName = jsonObj.getString("lecture-name");
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no lecture name");
                }

                return null;
            }

            // course-seq
            // lecture-seq
            try {
                // Both sequence numbers share one try block. If course-seq is "x", the
                // NumberFormatException skips the lecture-seq assignment entirely, so lectureSeq
                // keeps its initial value even when lecture-seq is valid.
                if (jsonObj.has("course-seq")) {
                    data.courseSeq = Integer.parseInt(jsonObj.getString("course-seq"));
                } else {
                    data.courseSeq = 0;
                }

                if (jsonObj.has("lecture-seq")) {
                    data.lectureSeq = Integer.parseInt(jsonObj.getString("lecture-seq"));
                } else {
                    data.lectureSeq = 0;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // drm-url
            if (jsonObj.has("drm-url")) {
                // drm-url, drm-time, lms-url, lms-time and down-url are optional and default to
                // empty strings.
                data.drmURL = jsonObj.getString("drm-url");
            } else {
                data.drmURL = "";
            }

            // drm-time
            if (jsonObj.has("drm-time")) {
                data.drmTime = jsonObj.getString("drm-time");
            } else {
                data.drmTime = "";
            }

            // lms-url
            if (jsonObj.has("lms-url")) {
                data.lmsURL = jsonObj.getString("lms-url");
            } else {
                data.lmsURL = "";
            }

            // lms-time
            if (jsonObj.has("lms-time")) {
                data.lmsTime = jsonObj.getString("lms-time");
            } else {
                data.lmsTime = "";
            }

            // down-url
            if (jsonObj.has("down-url")) {
                data.downURL = jsonObj.getString("down-url");
            } else {
                data.downURL = "";
            }

            // In the WBI case, isWbi is the string "1", not a boolean. file-name, video quality,
            // times, subtitles and ext-info are not read, so file-name is required only for
            // non-WBI content.
            if (jsonObj.has("wbi")) {
                // WBI
                data.isWbi = "1";

                Object objWbi;
                JSONArray arrayWebcam = jsonObj.getJSONArray("wbi");
                Wbi wbi;

                for (int j = 0; j < arrayWebcam.length(); j++) {
                    // Elements are fetched with get and tested with instanceof, so non-object
                    // entries in wbi are skipped instead of throwing.
                    objWbi = arrayWebcam.get(j);

                    if (objWbi instanceof JSONObject) {
                        wbi = new Wbi();

                        if (((JSONObject) objWbi).has("id")) {
                            wbi.id = ((JSONObject) objWbi).getString("id");
                        }

                        if (((JSONObject) objWbi).has("url")) {
                            wbi.url = ((JSONObject) objWbi).getString("url");
                        }

                        if (((JSONObject) objWbi).has("title")) {
                            wbi.title = ((JSONObject) objWbi).getString("title");
                        }

                        if (((JSONObject) objWbi).has("ext-info")) {
                            wbi.extInfo = ((JSONObject) objWbi).getString("ext-info");
                        }

                        data.wbiArrayList.add(wbi);
                    }
                }

                if (jsonObj.has("wbi-start-index")) {
                    try {
                        // wbi-start-index is converted to an int. A value that is not a number is
                        // logged and leaves the field at its initial value, and parsing goes on.
                        data.wbiStartIndex = Integer.parseInt(jsonObj.getString("wbi-start-index"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Not WBI
                // file-name
                if (jsonObj.has("file-name")) {
                    // A missing file-name rejects the entry with -1003 "no file name".
                    data.fileName = jsonObj.getString("file-name");
                } else {
                    if (listener != null) {
                        listener.onParseMessage(-1003, "no file name");
                    }

                    return null;
                }

                // video-quality
                if (jsonObj.has("video-quality")) {
                    // The quality code defaults to "L", and its display name defaults to the
                    // R.string.normal resource text.
                    data.videoQuality = jsonObj.getString("video-quality");
                } else {
                    data.videoQuality = "L";
                }

                // video-quality-name
                if (jsonObj.has("video-quality-name")) {
                    data.videoQualityName = jsonObj.getString("video-quality-name");
                } else {
                    data.videoQualityName = context.getResources().getString(R.string.normal);
                }

                // duration-time
                if (jsonObj.has("duration-time")) {
                    // duration-time has no default and stays unset when absent.
                    data.durationTime = jsonObj.getString("duration-time");
                }

                // play-cur-time
                if (jsonObj.has("play-cur-time")) {
                    // play-cur-time and progress-time default to empty strings.
                    data.playCurTime = jsonObj.getString("play-cur-time");
                } else {
                    data.playCurTime = "";
                }

                // progress-time
                if (jsonObj.has("progress-time")) {
                    data.progressTime = jsonObj.getString("progress-time");
                } else {
                    data.progressTime = "";
                }

                // 자막 정보
                if (jsonObj.has("subtitles-list")) {
                    // The raw subtitles array is kept as JSON text in jsonStringSubtitles
                    // alongside the parsed list. Both come from the same array, so they hold the
                    // same entries, apart from non-object elements, which the loop skips.
                    data.jsonStringSubtitles = jsonObj.getJSONArray("subtitles-list").toString();

                    Object objSubtitles;
                    SubtitlesData subtitles;
                    JSONArray arraySubtitles = jsonObj.getJSONArray("subtitles-list");
                    for (int j = 0; j < arraySubtitles.length(); j++) {
                        objSubtitles = arraySubtitles.get(j);

                        // Non-object elements are skipped, as in the wbi loop above.
                        if (objSubtitles instanceof JSONObject) {
                            subtitles = new SubtitlesData();

                            subtitles.subtitlesID = 0;

                            if (((JSONObject) objSubtitles).has("subtitles-title")) {
                                subtitles.subtitlesTitle = ((JSONObject) objSubtitles).getString("subtitles-title");
                            }

                            if (((JSONObject) objSubtitles).has("subtitles-url")) {
                                subtitles.subtitlesURL = ((JSONObject) objSubtitles).getString("subtitles-url");
                            }

                            if (((JSONObject) objSubtitles).has("subtitles-charset")) {
                                subtitles.subtitlesCharSet = ((JSONObject) objSubtitles).getString("subtitles-charset");
                            }

                            data.arrayListSubtitles.add(subtitles);
                        }
                    }
                }

                // 부가정보 추가
                if (jsonObj.has("ext-info")) {
                    // ext-info is optional and defaults to an empty string.
                    data.extInfo = jsonObj.getString("ext-info");
                } else {
                    data.extInfo = "";
                }
            }
        } catch (JSONException e) {
            // Any JSONException above, including a non-array wbi or subtitles-list, rejects only
            // this entry with -1003.
            e.printStackTrace();
            if (listener != null) {
                listener.onParseMessage(-1003, e.getMessage());
            }

            return null;
        }

        return data;
    }

    /**
     * Builds playback data from the URI alone, with no network request. The entire encoded query
     * string must be a URL-encoded JSON object. Here site-id and user-id are optional, and a WBI
     * or MRL list is chosen as in parsePlayData.
     */
    private ZonePlayerData parseDownloadPlayData(Uri uri) {
        if(uri == null) {
            return null;
        }

        // Filled in place and returned only when every required key for the chosen branch is
        // present.
        ZonePlayerData ret = new ZonePlayerData();

        // 쿼리 전체를 URL 디코딩하여 JSON으로 사용
        String strQuery;
        try {
            // The raw query is decoded once. For example, ?%7B%22play-title%22%3A%22t%22%7D
            // becomes {"play-title":"t"}. A URI with no query decodes to "", which the JSON parse
            // below rejects with -1003.
            strQuery = URLDecoder.decode(uri.getEncodedQuery() != null ? uri.getEncodedQuery() : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (listener != null) {
                listener.onParseMessage(-1003, e.getMessage());
            }

            return null;
        }

        // Decode 된 데이터에서 jsonObject 확인 후 로직 처리
        JSONObject jsonObj;

        try {
            // A query that does not decode to a JSON object is reported with -1003 and the
            // parser's message, not the raw text.
            jsonObj = new JSONObject(strQuery);
        } catch (JSONException e) {
            if (listener != null) {
                listener.onParseMessage(-1003, e.getMessage());
            }

            return null;
        }

        try {
            String code = null;
            if (jsonObj.has("code")) {
                code = jsonObj.getString("code");
            }

            // A server code of "0" can arrive even inside the query, and it is relayed with code 1
            // as in the other paths.
            if (StringUtil.equals("0", code)) {
                String message;
                if (jsonObj.has("message")) {
                    message = jsonObj.getString("message");
                } else {
                    message = context.getString(R.string.toast_no_service);
                }

                if (listener != null) {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            // site-id and user-id are optional here and stay unset when absent; parsePlayData and
            // parseRequestContents require them.
            if (jsonObj.has("site-id")) {
                ret.siteID = jsonObj.getString("site-id");
            }

            if (jsonObj.has("user-id")) {
                ret.userID = jsonObj.getString("user-id");
            }

            if (jsonObj.has("lms-url")) {
                ret.lmsURL = jsonObj.getString("lms-url");
            } else {
                ret.lmsURL = "";
            }

            if (jsonObj.has("lms-time")) {
                ret.lmsTime = jsonObj.getString("lms-time");
            } else {
                ret.lmsTime = "";
            }

            if (jsonObj.has("drm-url")) {
                ret.drmURL = jsonObj.getString("drm-url");
            } else {
                ret.drmURL = "";
            }

            if (jsonObj.has("drm-time")) {
                ret.drmTime = jsonObj.getString("drm-time");
            } else {
                ret.drmTime = "";
            }

            // file-id is set to null when absent, while the lms and drm values above fall back to
            // empty strings.
            if (jsonObj.has("file-id")) {
                ret.fileID = jsonObj.getString("file-id");
            } else {
                ret.fileID = null;
            }

            // course-id and lecture-id are read only in this parser and have no default.
            if (jsonObj.has("course-id")) {
                ret.courseID = jsonObj.getString("course-id");
            }

            if (jsonObj.has("lecture-id")) {
                ret.lectureID = jsonObj.getString("lecture-id");
            }

            // The WBI branch reads the entries and the start index but not play-cur-time, which
            // parsePlayData does set in its WBI branch.
            if (jsonObj.has("wbi")) {
                // WBI용 Data 추가
                ret.isWbi = true;
                JSONArray jsonArray = jsonObj.getJSONArray("wbi");
                JSONObject obj;
                Wbi wbi;

                // A non-object element makes getJSONObject throw, which ends the whole parse in
                // the catch with -1003.
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj = jsonArray.getJSONObject(i);
                    wbi = new Wbi();

                    if (obj.has("id")) {
                        wbi.id = obj.getString("id");
                    }

                    if (obj.has("url")) {
                        wbi.url = obj.getString("url");
                    }

                    if (obj.has("title")) {
                        wbi.title = obj.getString("title");
                    }

                    if (obj.has("ext-info")) {
                        wbi.extInfo = obj.getString("ext-info");
                    }

                    ret.arrayListWbi.add(wbi);
                }

                if (jsonObj.has("wbi-start-index")) {
                    ret.wbiStartIndex = jsonObj.getString("wbi-start-index");
                }
            } else {
                ret.isWbi = false;

                // mrls is required outside WBI, as in parsePlayData, and is checked before
                // play-title.
                if (jsonObj.has("mrls")) {
                    JSONArray jsonArray = jsonObj.getJSONArray("mrls");
                    JSONObject obj;
                    MrlData mrl;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj = jsonArray.getJSONObject(i);
                        mrl = new MrlData();

                        if (obj.has("url")) {
                            mrl.url = obj.getString("url");
                        }

                        if (obj.has("title")) {
                            mrl.title = obj.getString("title");
                        }

                        ret.arrayListMrl.add(mrl);
                    }
                } else {
                    if (listener != null) {
                        listener.onParseMessage(-1003, "no mrl");
                    }

                    return null;
                }

                if (jsonObj.has("prev-data")) {
                    ret.prevData = jsonObj.getString("prev-data");
                }

                if (jsonObj.has("next-data")) {
                    ret.nextData = jsonObj.getString("next-data");
                }

                // A missing play-title rejects the whole URI even if MRLs were found.
                if (jsonObj.has("play-title")) {
                    ret.playTitle = jsonObj.getString("play-title");
                } else {
                    if (listener != null) {
                        listener.onParseMessage(-1003, "no title");
                    }

                    return null;
                }

                // 자막 추가
                if (jsonObj.has("subtitles-list")) {
                    JSONArray jsonArray1 = jsonObj.getJSONArray("subtitles-list");
                    JSONObject tempObject1;

                    for (int i = 0; i < jsonArray1.length(); i++) {
                        tempObject1 = jsonArray1.getJSONObject(i);

                        SubtitlesData subtitles = new SubtitlesData();
                        // The subtitle ID is the array position, counted from 0.
                        subtitles.subtitlesID = i;

                        if (tempObject1.has("subtitles-title")) {
                            subtitles.subtitlesTitle = tempObject1.getString("subtitles-title");
                        }

                        if (tempObject1.has("subtitles-url")) {
                            subtitles.subtitlesURL = tempObject1.getString("subtitles-url");
                        }

                        // subtitles-path is read only here, next to the URL, so this path can
                        // carry a subtitle location as well as its URL.
                        if (tempObject1.has("subtitles-path")) {
                            subtitles.subtitlesPath = tempObject1.getString("subtitles-path");
                        }

                        if (tempObject1.has("subtitles-charset")) {
                            subtitles.subtitlesCharSet = tempObject1.getString("subtitles-charset");
                        }

                        ret.arrayListSubtitles.add(subtitles);
                    }
                }

                // Both times default to empty strings.
                if (jsonObj.has("play-cur-time")) {
                    ret.playCurTime = jsonObj.getString("play-cur-time");
                } else {
                    ret.playCurTime = "";
                }

                if (jsonObj.has("progress-time")) {
                    ret.progressTime = jsonObj.getString("progress-time");
                } else {
                    ret.progressTime = "";
                }

                // bookmark-list 추가
                if (jsonObj.has("bookmark-list")) {
                    // As in parsePlayData, the value may be an array or a string holding array
                    // text, because getString returns a non-string value's JSON text.
                    JSONArray jsonArray1 = new JSONArray(jsonObj.getString("bookmark-list"));

                    JSONObject tempObject1;
                    BookmarkData bookmarkData;

                    for (int i = 0; i < jsonArray1.length(); i++) {
                        tempObject1 = jsonArray1.getJSONObject(i);

                        bookmarkData = new BookmarkData();

                        // The bookmark index is its array position.
                        bookmarkData.index = i;

                        // 타이틀이 없으면 아무 일 없음
                        if (tempObject1.has("title"))
                            bookmarkData.title = tempObject1.getString("title");

                        // 시간이 없으면 시작 시간 없이 추가
                        if (tempObject1.has("time"))
                            bookmarkData.startTime = tempObject1.getString("time");

                        ret.arrayListBookmark.add(bookmarkData);
                    }
                }

                // 부가정보 추가
                if (jsonObj.has("ext-info")) {
                    // ext-info defaults to an empty string.
                    ret.extInfo = jsonObj.getString("ext-info");
                } else {
                    ret.extInfo = "";
                }
            }
        } catch (JSONException e) {
            // Type errors in any field read end the parse with -1003 and the exception message.
            if (listener != null) {
                listener.onParseMessage(-1003, e.getMessage());
            }

            return null;
        }

        return ret;
    }

    /**
     * url로 재생 정보를 요청하여 prev-data, next-data, mrl 목록 등을 파싱한다.
     */
    public ZonePlayerData parseRequestContents(String url, String data) {
        // Fetches playback data for an explicit url and data pair, with no intent involved. Unlike
        // parsePlayData, it requires site-id, user-id, mrls and play-title, checked in that order
        // and not nested. It has no WBI branch, and it reads the lms, drm, time, bookmark and
        // ext-info values only after play-title is found.
        ZonePlayerData ret = new ZonePlayerData();

        // url 또는 data가 없는 경우
        if (StringUtil.isBlank(url) || StringUtil.isBlank(data)) {
            // A blank url or a blank data value is reported as -1002 before any request is made.
            if (listener != null) {
                listener.onParseMessage(-1002, "No info url or data");
            }
            return null;
        }

        // The same six request parameters as the intent-driven fetches, except that data comes
        // from the caller and not from the URI.
        HashMap<String, String> params = new HashMap<>();
        params.put("data", data);
        params.put("device-id", Lib.getDeviceUUID(context));
        params.put("device-model", Lib.getModelName());
        params.put("device-os", "Android");
        params.put("os-version", Lib.getOsName());
        params.put("app-version", Lib.getAppVersionName(context));

        String responseBodyString = null;

        // The HTTP helper is chosen by SDK level as in parseDownloadData: HttpUrlUtil on API 22
        // and below, HttpUtil above.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            OkHttpResponse okHttpResponse = HttpUrlUtil.with().get2(url, null, params);

            if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                responseBodyString = new String(okHttpResponse.getHttpResponseBody());
            }
        }
        else {
            OkHttpResponse okHttpResponse = HttpUtil.with().get2(url, null, params);

            if(okHttpResponse != null && okHttpResponse.getHttpResponseBody() != null) {
                responseBodyString = new String(okHttpResponse.getHttpResponseBody());
            }
        }

        // A null response, a null body or a blank body is reported as -1002.
        if(StringUtil.isBlank(responseBodyString)) {
            if(listener != null) {
                listener.onParseMessage(-1002, "No info url response");
            }
            return null;
        }

        if (StringUtil.isBlank(responseBodyString)) {
            if (listener != null) {
                listener.onParseMessage(-1002, "No info url response");
            }

            return null;
        }

        JSONObject jsonObj ;

        try {
            jsonObj = new JSONObject(responseBodyString);
        } catch (JSONException e) {
            // Invalid JSON is reported with the fixed text "No info url response", not the raw
            // body that parsePlayData passes on.
            if(listener != null) {
                listener.onParseMessage(-1002, "No info url response");
            }

            return null;
        }

        try {
            String code = null;
            if(jsonObj.has("code")) {
                code = jsonObj.getString("code");
            }

            // A server code of "0" sends the message, or the toast_no_service text, with code 1
            // and returns null.
            if(StringUtil.equals("0", code)) {
                String message;
                if (jsonObj.has("message")) {
                    message = jsonObj.getString("message");
                }
                else {
                    message = context.getString(R.string.toast_no_service);
                }

                if(listener != null) {
                    listener.onParseMessage(1, message);
                }

                return null;
            }

            // site-id and user-id are required in turn, and each missing one reports its own -1003
            // message.
            if (jsonObj.has("site-id")) {
                ret.siteID = jsonObj.getString("site-id");
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no site id");
                }

                return null;
            }

            if (jsonObj.has("user-id")) {
                ret.userID = jsonObj.getString("user-id");
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no user id");
                }

                return null;
            }

            // prev-data and next-data are optional and have no default.
            if (jsonObj.has("prev-data")) {
                ret.prevData = jsonObj.getString("prev-data");
            }

            if (jsonObj.has("next-data")) {
                ret.nextData = jsonObj.getString("next-data");
            }

            // mrls is required, and a wbi key in the reply is ignored by this method.
            if (jsonObj.has("mrls")) {
                // MRL list 파싱
                JSONArray jsonArray = jsonObj.getJSONArray("mrls");
                JSONObject obj;
                MrlData mrl;

                // Each entry becomes one MrlData in array order, with url or title left unset when
                // missing.
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj = jsonArray.getJSONObject(i);
                    mrl = new MrlData();

                    if (obj.has("url")) {
                        mrl.url = obj.getString("url");
                    }

                    if (obj.has("title")) {
                        mrl.title = obj.getString("title");
                    }

                    ret.arrayListMrl.add(mrl);
                }
            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no mrl");
                }

                return null;
            }

            // Every later field is read only inside this branch. Since the else branch returns
            // null, a successful result always has the lms, drm and time values set, either from
            // the reply or as empty strings.
            if (jsonObj.has("play-title")) {
                ret.playTitle = jsonObj.getString("play-title");

                // 자막 추가
                if (jsonObj.has("subtitles-list")) {
                    JSONArray jsonArray1 = jsonObj.getJSONArray("subtitles-list");
                    JSONObject tempObject1;

                    for (int i = 0; i < jsonArray1.length(); i++) {
                        tempObject1 = jsonArray1.getJSONObject(i);

                        SubtitlesData subtitles = new SubtitlesData();
                        // The subtitle ID is the array position, counted from 0.
                        subtitles.subtitlesID = i;

                        if (tempObject1.has("subtitles-title")) {
                            subtitles.subtitlesTitle = tempObject1.getString("subtitles-title");
                        }

                        if (tempObject1.has("subtitles-url")) {
                            subtitles.subtitlesURL = tempObject1.getString("subtitles-url");
                        }

                        if (tempObject1.has("subtitles-charset")) {
                            subtitles.subtitlesCharSet = tempObject1.getString("subtitles-charset");
                        }

                        ret.arrayListSubtitles.add(subtitles);
                    }
                }

                // lms-url, lms-time, play-cur-time and progress-time each default to an empty
                // string.
                if (jsonObj.has("lms-url")) {
                    ret.lmsURL = jsonObj.getString("lms-url");
                } else {
                    ret.lmsURL = "";
                }

                if (jsonObj.has("lms-time")) {
                    ret.lmsTime = jsonObj.getString("lms-time");
                } else {
                    ret.lmsTime = "";
                }

                if (jsonObj.has("play-cur-time")) {
                    ret.playCurTime = jsonObj.getString("play-cur-time");
                } else {
                    ret.playCurTime = "";
                }

                if (jsonObj.has("progress-time")) {
                    ret.progressTime = jsonObj.getString("progress-time");
                } else {
                    ret.progressTime = "";
                }


                // bookmark-list 추가
                if (jsonObj.has("bookmark-list")) {
                    // The bookmark list may be an embedded array or a string holding array text;
                    // each bookmark's index is its array position.
                    JSONArray jsonArray1 = new JSONArray(jsonObj.getString("bookmark-list"));
                    JSONObject tempObject1;
                    BookmarkData bookmarkData;

                    for (int i = 0; i < jsonArray1.length(); i++) {
                        tempObject1 = jsonArray1.getJSONObject(i);

                        bookmarkData = new BookmarkData();

                        bookmarkData.index = i;

                        // 타이틀이 없으면 아무 일 없음
                        if (tempObject1.has("title"))
                            bookmarkData.title = tempObject1.getString("title");

                        // 시간이 없으면 시작 시간 없이 추가
                        if (tempObject1.has("time"))
                            bookmarkData.startTime = tempObject1.getString("time");

                        ret.arrayListBookmark.add(bookmarkData);
                    }
                }

                // 부가정보 추가
                if (jsonObj.has("ext-info")) {
                    // ext-info, drm-url and drm-time default to empty strings when absent.
                    ret.extInfo = jsonObj.getString("ext-info");
                } else {
                    ret.extInfo = "";
                }

                if (jsonObj.has("drm-url")) {
                    ret.drmURL = jsonObj.getString("drm-url");
                } else {
                    ret.drmURL = "";
                }

                if (jsonObj.has("drm-time")) {
                    ret.drmTime = jsonObj.getString("drm-time");
                } else {
                    ret.drmTime = "";
                }

            } else {
                if (listener != null) {
                    listener.onParseMessage(-1003, "no title");
                }

                return null;
            }
        } catch (JSONException e) {
            // Any JSON type error is logged, sent as -1003 with the exception text, and ends with
            // null.
            e.printStackTrace();
            if (listener != null) {
                listener.onParseMessage(-1003, e.getMessage());
            }

            return null;
        }

        // Reached only after site-id, user-id, mrls and play-title were all found.
        return ret;
    }
}
