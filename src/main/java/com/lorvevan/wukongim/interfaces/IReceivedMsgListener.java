package com.lorvevan.wukongim.interfaces;

import wkim.protocol.AckMessage;
import wkim.protocol.KickMessage;
import wkim.protocol.PongMessage;

/** Protocol events of one socket, as the packet decoder hands them on. */
public interface IReceivedMsgListener {
    void loginStatusMsg(short status);

    void pongMsg(PongMessage pongMsg);

    void sendAckMsg(AckMessage sendAckMsg);

    /** The stream can no longer be read: ask for a new connection. */
    void reconnect();

    void kickMsg(KickMessage kickMsg);
}
