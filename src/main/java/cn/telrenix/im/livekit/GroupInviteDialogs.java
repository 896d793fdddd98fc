package cn.telrenix.im.livekit;

import android.app.AlertDialog;

final class GroupInviteDialogs {
    private String room = "";
    private AlertDialog dialog;

    void show(String inviteRoom, AlertDialog invitation) {
        if (dialog != null) dialog.dismiss();
        room = inviteRoom;
        dialog = invitation;
        // The identity check keeps a late dismiss of a replaced dialog from clearing the newer
        // invitation's state.
        dialog.setOnDismissListener(ignored -> {
            if (dialog == invitation) {
                dialog = null;
                room = "";
            }
        });
        invitation.show();
    }

    void end(String endedRoom) {
        if (dialog != null && room.equals(endedRoom)) dialog.dismiss();
    }

    /**
     * A callLimit of 0 or less means no limit. With a limit of 8, up to 8 participants can still
     * join.
     */
    static boolean canJoin(boolean busyOrJoining, long callLimit, long participants) {
        return !busyOrJoining && (callLimit <= 0 || participants <= callLimit);
    }
}
