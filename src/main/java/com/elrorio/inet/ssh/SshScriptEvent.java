package com.elrorio.inet.ssh;

import com.elrorio.util.Checks;

import java.util.EventObject;

/**
 * Base class for events that occur during execution of script tasks
 */
public abstract class SshScriptEvent extends EventObject {

	public static int state;
	protected SshTask task;

	protected SshScriptEvent(SshScript script, SshTask task) {
		super(script);
		Checks.checkNotNull(task);
		this.task = task;
	}

	/**
	 * Returns the associated task which generated the event
	 *
	 * @return task which generated the event
	 */
	public SshTask getTask() {
		return task;
	}

	/**
	 * Passes script task event to the appropriate listener method.
	 *
	 * @param sshScriptListener script task listener
	 */
	public abstract void accept(SshScriptListener sshScriptListener);
}
