package kr.ixtevio.lib.zoneplayer.util;

/**
 * Body of one finished HTTP request (the error body for a failed status).
 */
public class OkHttpResponse {

    private final byte[] mHttpResponseBody;

    public OkHttpResponse(byte[] httpResponseBody) {
        mHttpResponseBody = httpResponseBody;
    }

    public byte[] getHttpResponseBody() {
        return mHttpResponseBody;
    }
}
