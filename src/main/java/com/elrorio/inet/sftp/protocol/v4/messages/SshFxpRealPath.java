/*
 * Holds an SSH_FXP_REALPATH request: the request id and the path to resolve, both final and set
 * only by the constructor.
 */
package com.elrorio.inet.sftp.protocol.v4.messages;

import com.elrorio.inet.sftp.protocol.messages.Message;

/**
 * SSH_FXP_REALPATH: canonical form of a path.
 */
public class SshFxpRealPath extends Message {

    public final int id;
    public final String path;

    public SshFxpRealPath(int id, String path) {
        this.id = id;
        this.path = path;
    }
}
