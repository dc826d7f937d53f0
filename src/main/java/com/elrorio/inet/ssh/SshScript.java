package com.elrorio.inet.ssh;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs {@link SshTask}s one after the other on the data that an {@link Ssh} client receives: the first task starts
 * when it is added, each next one when the one before it completes.
 */
public class SshScript implements SshListener {

    private final Ssh ssh;
    private final List<SshTask> tasks = new ArrayList<SshTask>();
    private int current;

    public SshScript(Ssh ssh) {
        this.ssh = ssh;
    }

    public synchronized void addTask(SshTask task) {
        tasks.add(task);
        // Adding the first task registers the script as a listener of the client.
        if (tasks.size() == 1) {
            ssh.addSshListener(this);
        }
        // A new task starts at once only when every earlier task has completed, e.g. current 2
        // with this the third task.
        if (current == tasks.size() - 1) {
            task.start(ssh);
        }
    }

    public synchronized void clear() {
        tasks.clear();
        current = 0;
    }

    public synchronized boolean isComplete() {
        return current >= tasks.size();
    }

    @Override
    public void connected(SshConnectedEvent event) {
    }

    @Override
    public void disconnected(SshDisconnectedEvent event) {
    }

    @Override
    public synchronized void dataReceived(Ssh ssh, byte[] data, int offset, int length) {
        if (current >= tasks.size()) {
            return;
        }
        SshTask task = tasks.get(current);
        task.received(data, offset, length);
        // Timeouts are checked only here, so a timed-out task hands over to the next one only when
        // more data arrives.
        if (task.isComplete() && ++current < tasks.size()) {
            tasks.get(current).start(ssh);
        }
    }
}
