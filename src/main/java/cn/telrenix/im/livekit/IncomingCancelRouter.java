/*
 * Routes the cancel of one incoming call. A null or blank room does nothing. Otherwise the
 * notification and pending state are always cleared, while the timeout and the active call are
 * touched only when their room matches.
 */
package cn.telrenix.im.livekit;

final class IncomingCancelRouter {
    interface Actions {
        void cancelNotification(String room);
        void cancelTimeout();
        void clearPending(String room);
        void closeActive();
    }

    static void apply(String room, String timeoutRoom, String activeRoom, Actions actions) {
        if (room == null || room.trim().isEmpty()) return;
        actions.cancelNotification(room);
        if (room.equals(timeoutRoom)) actions.cancelTimeout();
        actions.clearPending(room);
        if (room.equals(activeRoom)) actions.closeActive();
    }
}
