package com.chat.base.net.entity;

/** The common answer of the API: {"status":200,"msg":"..."}. */
public class CommonResponse {
    public int status;
    public String msg;
}
