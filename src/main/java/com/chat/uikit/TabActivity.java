package com.chat.uikit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.base.endpoint.EndpointManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's main screen (the launcher issue writes its tabs). Opened from a group-voice
 * notification, it joins that room.
 */
public class TabActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String roomName = intent.getStringExtra("groupVoiceRoomName");
        if (TextUtils.isEmpty(roomName)) return;
        // The group-voice notification's extras, under the names join_group_voice reads.
        try {
            JSONObject params = new JSONObject();
            params.put("roomName", roomName);
            params.put("channelId", intent.getStringExtra("groupVoiceChannelId"));
            params.put("channelName", intent.getStringExtra("groupVoiceChannelName"));
            params.put("channelType", intent.getByteExtra("groupVoiceChannelType", (byte) 2));
            params.put("endTime", intent.getLongExtra("groupVoiceEndTime", 0L));
            EndpointManager.getInstance().invoke("join_group_voice", params);
        } catch (JSONException ignored) {
        }
    }
}
