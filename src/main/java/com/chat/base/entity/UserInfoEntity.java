package com.chat.base.entity;

/** The signed-in user as the sign-in answer gives it. */
public class UserInfoEntity {
    public String uid;
    public String token;
    public String name;
}
