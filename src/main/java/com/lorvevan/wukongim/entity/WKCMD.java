package com.lorvevan.wukongim.entity;

import org.json.JSONObject;

/** A command pushed by the IM server: its key and its parameters. */
public class WKCMD {
    public String cmdKey;
    public JSONObject paramJsonObject;

    public WKCMD(String cmdKey, JSONObject paramJsonObject) {
        this.cmdKey = cmdKey;
        this.paramJsonObject = paramJsonObject;
    }
}
