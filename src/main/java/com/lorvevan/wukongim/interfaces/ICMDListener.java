/*
 * Callback for server commands, one registered per command key.
 */
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKCMD;

public interface ICMDListener {
    void onMsg(WKCMD wkcmd);
}
