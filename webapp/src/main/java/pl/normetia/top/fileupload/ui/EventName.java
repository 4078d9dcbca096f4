package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.event.EventType;

/**
 * Event type codes are the ordinals, so reordering the constants changes every code.
 */
public enum EventName {
    POST_FILE_UPLOAD, LOCAL_FILE_UPLOAD, FIND_FILE_BUNDLE, LOCAL_FILE_DELETE, POST_DELETE_FILE;

    public static EventName fromCode(int code) {
        return values()[code];
    }

    /**
     * GXT matches listeners and controllers by EventType identity, so each constant keeps one.
     */
    private final EventType type = new EventType(ordinal());

    public EventType toType() {
        return type;
    }
}
