package com.elrorio.inet.ssh;

import java.util.EventListener;

/**
 * Receives the events of an {@link SshScript}'s tasks.
 */
public interface SshScriptListener extends EventListener {
}
