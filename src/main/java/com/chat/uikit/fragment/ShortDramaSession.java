/*
 * Keeps a token and a generation under one lock so they are set, compared and cleared together;
 * matches needs a non-empty stored token equal to the candidate and a stored generation equal to
 * the caller's.
 */
package com.chat.uikit.fragment;

/**
 * 线程安全的短剧会话与 generation 记录。
 */
public final class ShortDramaSession {

    private long generation;

    private String token;

    /**
     * 原子记录信任令牌和撤权 generation。
     */
    public synchronized void capture(String preparedToken,
                                      long currentGeneration) {
        token = preparedToken;
        generation = currentGeneration;
    }

    /**
     * 传递期间凭证或撤权版本任一变化都拒绝发送。
     */
    public synchronized boolean matches(String candidate,
                                         long currentGeneration) {
        return token != null && !token.isEmpty()
                && token.equals(candidate) && generation == currentGeneration;
    }

    public synchronized String token() {
        return token;
    }

    public synchronized void clear() {
        token = null;
        // Besides nulling the token, -1 is stored so a caller generation can only match after a
        // fresh capture.
        generation = -1L;
    }
}
