package com.chat.base.msg;

/** The chat screen a ChatAdapter serves. */
public interface IConversationContext {
    void hideSoftKeyboard();
}
