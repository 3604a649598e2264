package kr.ixtevio.lib.zoneplayer.data;

/**
 * Hears why IntentDataParser gave up: -1001 no intent or URI, -1002 no info-url or no usable
 * reply, -1003 a missing field or a JSON error, 1 the server's own refusal (code "0").
 */
public interface IntentDataParserListener {
    void onParseMessage(int what, String msg);
}
