package com.chat.base.entity;

/** The server's app config; absent values stay null. */
public class WKAPPConfig {
    public Boolean shortdrama_enabled;
    public String shortdrama_url;
}
