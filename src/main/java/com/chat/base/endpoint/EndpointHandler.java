package com.chat.base.endpoint;

/** A method registered in {@link EndpointManager}: takes the caller's argument and returns a result. */
public interface EndpointHandler {
    Object invoke(Object object);
}
