package kr.ixtevio.lib.zoneplayer.util;

/**
 * Status and body of one finished HTTP request.
 */
public class OkHttpResponse {

    private final int mHttpResponseCode;
    private final byte[] mHttpResponseBody;

    public OkHttpResponse(int httpResponseCode, byte[] httpResponseBody) {
        mHttpResponseCode = httpResponseCode;
        mHttpResponseBody = httpResponseBody;
    }

    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    public byte[] getHttpResponseBody() {
        return mHttpResponseBody;
    }
}
