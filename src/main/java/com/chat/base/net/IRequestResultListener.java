package com.chat.base.net;

/** The answer of one API call, on the main thread: the body, or the server's code and message. */
public interface IRequestResultListener<T> {
    void onSuccess(T result);

    void onFail(int code, String msg);
}
