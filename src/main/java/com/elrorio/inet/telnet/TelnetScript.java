package com.elrorio.inet.telnet;

import java.io.Serializable;
import java.util.Vector;

/**
 * The TelnetScript class represents a set of tasks that are to be executed serially. As such, the order in which these
 * tasks are added to the script is important. If a more complicated task needs to be implemented, it is advisable to
 * create the task separate from the telnet session, and simply add it to the script.
 * Note, once a script is complete, it must be cleared in order to execute again.
 *
 * @see Telnet
 * @see TelnetTask
 * @see TelnetScriptListener
 * @see TelnetTaskEndEvent
 * @see TelnetTaskFailedEvent
 * @see TelnetTaskStartEvent
 * @see TelnetTaskTimeoutEvent
 */
public class TelnetScript implements Serializable {
/**
 * Constructs a TelnetScript object.
 *
 * @param t a Telnet object, encapsulating the Telnet session for which this TelnetScript object will be used.
 */
public TelnetScript(Telnet t) {
    super();
    telnet = t;
}

/**
 * Constructs a TelnetScript whose tasks are given a terminator.
 *
 * @param t a Telnet object, encapsulating the Telnet session for which this TelnetScript object will be used.
 * @param s the terminator set on every task added to this script.
 */
public TelnetScript(Telnet t, String s) {
    this(t);
    terminator = s;
}

/**
 * Indicates if the script contains a list of tasks.
 *
 * @return <code>true</code> if empty, <code>false</code> if not.
 */
public boolean isEmpty() {
    return firstTask == null;
}

/**
 * Removes all the tasks from this script. Use this method to clear out a completed or stalled script.
 */
public void clear() {
    firstTask = null;
    lastTask = null;
}

/**
 * Adds a task to the sequence of tasks for this Telnet session. If there is more than one task in the
 * sequence, the order in which these tasks are added determines the order in which they are sent.
 * If the script was empty or the previous task is complete, the task is started right away.
 *
 * @param t a TelnetTask which is to be added to the sequence of tasks for this Telnet session and is then to be
 *          executed.
 */
public void addTask(TelnetTask t) {
    synchronized(this) {
        t.setScript(this);
        if (terminator != null) t.setTerminator(terminator);
        if (!isEmpty()) {
            t.previous = lastTask;
            t.next = null;
            lastTask = t;
            lastTask.previous.next = lastTask;
            if (lastTask.previous.isComplete()) {
                lastTask.setStatus(1);
                telnet.addTelnetListener(lastTask);
                if (lastTask.getStartPrompt() == null) {
                    lastTask.execute();
                }
            }
        } else {
            firstTask = t;
            lastTask = firstTask;
            firstTask.setStatus(1);
            telnet.addTelnetListener(firstTask);
            if (firstTask.getStartPrompt() == null){
                firstTask.execute();
            }
        }
    }
}

/**
 * Retrieves a task from the script by its name.
 *
 * @param name a String identifying the name of the task in the script.
 * @return a TelnetTask represented by <code>name</code>.
 */
public TelnetTask getTask(String name) {
    synchronized(this) {
        TelnetTask t = firstTask;
        String s = null;
        while (t != null) {
            s = t.getName();
            if (s != null && s.equals(name)) {
                return t;
            }
            t = t.next;
        }
        return null;
    }
}

/**
 * Adds a TelnetScriptListener to this TelnetScript object.
 *
 * @param telnetscriptlistener a TelnetScriptListener to be added as an event source to this object and to be notified
 *                             of all Telnet tasks.
 */
public synchronized void addTelnetScriptListener(TelnetScriptListener telnetscriptlistener) {
    listeners.addElement(telnetscriptlistener);
}

/**
 * Removes a TelnetScriptListener from this TelnetScript object.
 *
 * @param telnetscriptlistener a TelnetScriptListener to be removed as an event source from this object and no longer
 *                             to be notified of fired TelnetTaskEvents.
 */
public synchronized void removeTelnetScriptListener(TelnetScriptListener telnetscriptlistener) {
    if (listeners.contains(telnetscriptlistener)) listeners.removeElement(telnetscriptlistener);
}

/**
 * Notifies all the TelnetScriptListeners added to this script that a task has begun. Clients implementing the
 * <code>TelnetScriptListener</code> interface may register for event notification with the
 * <code>addTelnetScriptListener</code> method.
 *
 * @param telnetTask the task whose execution has begun.
 */
protected void fireTaskStart(TelnetTask telnetTask) {
    Vector v = new Vector();
    TelnetTaskStartEvent event = new TelnetTaskStartEvent(this, telnetTask);
    synchronized(this) {
        v = (Vector) listeners.clone();
    }
    for (int i = 0; i < v.size(); i++) {
        TelnetScriptListener telnetscriptlistener = (TelnetScriptListener) v.elementAt(i);
            		telnetscriptlistener.taskStart(event);
    }
}

/**
 * Notifies all the TelnetScriptListeners added to this script that a task has timed out. Clients implementing the
 * <code>TelnetScriptListener</code> interface may register for event notification with the
 * <code>addTelnetScriptListener</code> method.
 *
 * @param telnettask the task that has timed out.
 */
protected void fireTaskTimeout(TelnetTask telnettask) {
    Vector v = new Vector();

    TelnetTaskTimeoutEvent event = new TelnetTaskTimeoutEvent(this, telnettask);
    synchronized(this) {
        v = (Vector) listeners.clone();
    }
    for (int i = 0; i < v.size(); i++) {
        TelnetScriptListener telnetscriptlistener = (TelnetScriptListener) v.elementAt(i);
            		telnetscriptlistener.taskTimeout(event);
    }
}

/**
 * Notifies all the TelnetScriptListeners added to this script that a task has finished. Clients implementing the
 * <code>TelnetScriptListener</code> interface may register for event notification with the
 * <code>addTelnetScriptListener</code> method.
 *
 * @param telnettask the task that has finished.
 */
protected void fireTaskEnd(TelnetTask telnettask) {
    telnet.debug(strings[0]);
    Vector v = new Vector();

    TelnetTaskEndEvent event = new TelnetTaskEndEvent(this, telnettask);
    synchronized(this) {
        v = (Vector) listeners.clone();
    }
    for (int i = 0; i < v.size(); i++) {
        TelnetScriptListener telnetscriptlistener = (TelnetScriptListener) v.elementAt(i);
            		telnetscriptlistener.taskEnd(event);
    }
    telnet.debug(strings[1]);
}

/**
 * Notifies all the TelnetScriptListeners added to this script that a task has failed. Clients implementing the
 * <code>TelnetScriptListener</code> interface may register for event notification with the
 * <code>addTelnetScriptListener</code> method.
 *
 * @param telnettask the task that has failed.
 * @param exception the cause of the failure.
 */
protected void fireTaskFailed(TelnetTask telnettask, Exception exception) {
    Vector v = new Vector();

    TelnetTaskFailedEvent event = new TelnetTaskFailedEvent(this, telnettask, exception);
    synchronized(this) {
        v = (Vector) listeners.clone();
    }
    for (int i = 0; i < v.size(); i++) {
        TelnetScriptListener telnetscriptlistener = (TelnetScriptListener) v.elementAt(i);
            		telnetscriptlistener.taskFailed(event);
    }
}

/**
 * Indicates if the TelnetScript has completed execution of all its tasks, that is, if it has no tasks or its last
 * task is complete.
 *
 * @return <code>true</code> if the script has completed execution of all its tasks, <code>false</code> if not.
 */
public boolean isComplete() {
    synchronized(this) {
        if (lastTask == null) {
            return true;
        } else {
            return lastTask.isComplete();
        }
    }
}


//---------------- Instance variable declaration ------------------//
TelnetTask firstTask = null; // the first task to execute in the sequence of tasks
TelnetTask lastTask = null; // the last task to execute in the sequence of tasks
Telnet telnet = null; // the <code>Telnet</code> object for which the TelnetScript is to execute
private transient Vector listeners = new Vector(); // a collection of <code>TelnetScriptListener</code> objects
private String terminator;

private static final String strings[] = {
        "", ""
    };

}
