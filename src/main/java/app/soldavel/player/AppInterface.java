/*
 * Shared constants: request field names, JSON response keys, SharedPreferences keys and integer
 * result codes. IntroActivity picks them up by implementing the interface, while other classes
 * reference them through the interface name.
 */
package app.soldavel.player;

public interface AppInterface {
    String KEY_DEVICE = "device";
    String KEY_DEVICE_ID = "deviceId";
    String KEY_DEVICE_MODEL = "deviceModel";
    String KEY_DEVICE_OS = "deviceOs";
    String KEY_DEVICE_APP_VER = "deviceAppver";
    String KEY_PUSH_ID = "pushId";
    String KEY_USE = "use";
    String KEY_USER_ID = "userId";
    String KEY_LINK_URL = "linkUrl";

    String JSON_KEY_ERROR = "error";
    String JSON_KEY_CODE = "code";
    String JSON_KEY_META = "meta";
    String JSON_KEY_CONTENTS = "contents";
    String JSON_KEY_APPVER = "appVer";
    String JSON_KEY_BADGE_COUNT = "badgeCount";

    /**
     * Keys used with PreferenceUtil; GuideActivity sets IS_GUIDE to true when the guide is
     * completed.
     */
    interface PreferenceKey {
        String IS_GUIDE = "is-intro";
        String USE_PUSH = "use-push";
        String PUSH_KEY = "push-key";
        String USER_ID = "user-id";
        String USE_TAP_TARGET = "use-tap-target";
    }

    int RESPONSE_OK = 0; // 응답 OK
    int RESULT_ERROR = -1; // 응답 ERROR
    int RESULT_AUTH_ERROR = -2;
}
