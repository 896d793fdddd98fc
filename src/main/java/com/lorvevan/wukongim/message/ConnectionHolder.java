/*
 * Holds the single shared WKConnection, created when this class initializes.
 */
package com.lorvevan.wukongim.message;

/**
 * The holder of WKConnection implements lazy loading
 */
public abstract class ConnectionHolder {

    public static final WKConnection connection = new WKConnection();
}
