/*
 * Wraps one call to heartBeatInfo.b, with the tag fixed at construction, as a Callable so it can
 * be submitted for later execution; call always returns null.
 */
package app.util;

import com.google.firebase.heartbeatinfo.DefaultHeartBeatInfo;

import java.util.concurrent.Callable;

public final class HeartBeatTask implements Callable {
    public final DefaultHeartBeatInfo heartBeatInfo;
    public final String tag;

    public HeartBeatTask(DefaultHeartBeatInfo defaultHeartBeatInfo, String heartBeatTag) {
        this.heartBeatInfo = defaultHeartBeatInfo;
        this.tag = heartBeatTag;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        heartBeatInfo.b(tag);
        return null;
    }
}
