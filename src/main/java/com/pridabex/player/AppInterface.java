package com.pridabex.player;

public interface AppInterface {

    /**
     * Error codes are negative so they never equal RESPONSE_OK, which is zero.
     */
    int RESULT_ERROR = -1;
    int RESULT_AUTH_ERROR = -2;

    //Response General 응답 코드
    int RESPONSE_OK = 0;

    //Preference Key
    public interface PreferenceKey {
        String USER_ID = "user-id";
        String PUSH_KEY = "push-key";
        String USE_PUSH = "use-push";
        String USE_TAP_TARGET = "use-tap-target";
        /**
         * The saved key is "is-intro", not "is-guide". Changing the string makes installed apps
         * lose the stored flag and show the guide again.
         */
        String IS_GUIDE = "is-intro";
    }

    //Framework
    /**
     * 단말기 구분
     */
    String KEY_DEVICE = "device";
    String KEY_USE = "use";
    /**
     * 푸시 아이디(Token)
     */
    String KEY_PUSH_ID = "pushId";
    /**
     * OS Version
     */
    String KEY_DEVICE_OS = "deviceOs";
    /**
     * Device ID
     */
    String KEY_DEVICE_ID = "deviceId";

    /**
     * Device Model Name
     */
    String KEY_DEVICE_MODEL = "deviceModel";

    /**
     * 현재 App Version
     */
    String KEY_DEVICE_APP_VER = "deviceAppver";

    /**
     * 회원 아이디
     */
    String KEY_USER_ID = "userId";

    /**
     * Link moved url
     */
    String KEY_LINK_URL = "linkUrl";


    //JSON Parsing Key
    String JSON_KEY_META = "meta";
    String JSON_KEY_CONTENTS = "contents";
    String JSON_KEY_CODE = "code";
    String JSON_KEY_ERROR = "error";
    String JSON_KEY_BADGE_COUNT = "badgeCount";

    String JSON_KEY_APPVER = "appVer";

}
