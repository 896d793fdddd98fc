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
     * An endTime of 0 or less means no end. With an endTime of 8, the room can still be joined up
     * to second 8.
     */
    static boolean canJoin(boolean terminal, long endTime, long nowSeconds) {
        return !terminal && (endTime <= 0 || nowSeconds <= endTime);
    }
}
