package com.elrorio.inet.ssh;

import java.util.EventObject;

/**
 * An event of an {@link Ssh} client, handed to each {@link SshListener}.
 */
public abstract class SshEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    protected SshEvent(Ssh ssh) {
        super(ssh);
    }

    public Ssh getSsh() {
        return (Ssh) getSource();
    }

    /**
     * Double dispatch: each event calls the one listener method that matches its own type.
     */
    public abstract void accept(SshListener sshListener);
}
