/*
 * Wraps the call-room HTTP endpoints in one shared instance. Each public method builds a Retrofit
 * call from LiveKitService and hands it to the base model's request, which reports the outcome on
 * the main thread. Creating and joining a room both answer with a RoomConfig. roomListener turns
 * that answer into ICreateRoomListener's status-and-message form. The other calls pass the
 * caller's listener straight through. No state is kept between calls.
 */
package cn.telrenix.im.livekit.services;

import com.chat.base.base.WKBaseModel;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The call rooms on the API server: create a room and invite members, join one, cancel (hang up),
 * refuse an invite, invite more members, and the incoming call still waiting for this user.
 */
public class LiveKitModel extends WKBaseModel {

    private LiveKitModel() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that happen once.
     */
    private static class LiveKitModelBinder {
        private static final LiveKitModel MODEL = new LiveKitModel();
    }

    public static LiveKitModel getInstance() {
        return LiveKitModelBinder.MODEL;
    }

    /** status 200 and the room, or the server's code and message with a null room. */
    public interface ICreateRoomListener {
        void onResult(int status, String message, RoomConfig res);
    }

    interface LiveKitService {
        @POST("rtc/rooms")
        Call<RoomConfig> createRoom(@Body Map<String, Object> body);

        @POST("rtc/rooms/{room}/join")
        Call<RoomConfig> joinRoom(@Path("room") String room);

        @POST("rtc/rooms/{room}/cancel")
        Call<CommonResponse> cancel(@Path("room") String room);

        @POST("rtc/rooms/{room}/refuse")
        Call<CommonResponse> refuse(@Path("room") String room);

        @POST("rtc/rooms/{room}/invite")
        Call<CommonResponse> invite(@Path("room") String room, @Body Map<String, Object> body);

        @GET("rtc/pending")
        Call<PendingIncomingCallRes> pending();
    }

    /**
     * The map becomes the request body with the keys channel_id, channel_type, call_type and
     * invite_uids.
     */
    public void createRoom(String channelID, byte channelType, int callType, ArrayList<String> inviteUIDs,
                           ICreateRoomListener listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("channel_id", channelID);
        body.put("channel_type", channelType);
        body.put("call_type", callType);
        body.put("invite_uids", inviteUIDs);
        request(service(LiveKitService.class).createRoom(body), roomListener(listener));
    }

    /** Joins a room this user was invited to (answers the call). */
    public void joinRoom(String roomName, ICreateRoomListener listener) {
        request(service(LiveKitService.class).joinRoom(roomName), roomListener(listener));
    }

    public void videoCallCancel(String roomName, IRequestResultListener<CommonResponse> listener) {
        request(service(LiveKitService.class).cancel(roomName), listener);
    }

    public void videoCallRefuse(String roomName, IRequestResultListener<CommonResponse> listener) {
        request(service(LiveKitService.class).refuse(roomName), listener);
    }

    public void inviteGroupMembers(String roomName, List<String> uids, IRequestResultListener<CommonResponse> listener) {
        Map<String, Object> body = new HashMap<>();
        body.put("uids", uids);
        request(service(LiveKitService.class).invite(roomName, body), listener);
    }

    /**
     * room_name in the result is empty when no call is waiting. A 2xx answer with an empty body
     * gives null.
     */
    public void getPendingIncomingCall(IRequestResultListener<PendingIncomingCallRes> listener) {
        request(service(LiveKitService.class).pending(), listener);
    }

    private static IRequestResultListener<RoomConfig> roomListener(ICreateRoomListener listener) {
        return new IRequestResultListener<RoomConfig>() {
            @Override
            public void onSuccess(RoomConfig result) {
                // Status 200 with an empty message marks success, so callers can test status ==
                // 200. result may still be null for an empty body.
                listener.onResult(200, "", result);
            }

            @Override
            public void onFail(int code, String msg) {
                // The room is null here; code is the server's status, the HTTP code, or 0 when no
                // answer came.
                listener.onResult(code, msg, null);
            }
        };
    }
}
