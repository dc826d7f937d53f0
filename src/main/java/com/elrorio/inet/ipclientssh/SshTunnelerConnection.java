/*
 * Relays one accepted local socket through a dedicated IpClientSsh. run connects the client, then
 * two extra threads copy bytes, one from the socket to the SSH channel and one from the channel to
 * the socket. Each direction reports its end to streamEnded, which records the flags under the
 * instance lock; once both sides have ended, it disconnects everything and notifies the end
 * listeners. If the connect fails, run instead closes the socket, disconnects the client and
 * notifies the listeners directly.
 */
package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ssh.util.SshParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SshTunnelerConnection extends Thread {

	private IpClientSsh client;
	private InputStream clientInput, socketInput;
	private OutputStream clientOutput, socketOutput;
	private Socket socket;
	
	/**
	 * Cleared by disconnect; the copy loops stop writing once it is false, and a second disconnect
	 * returns early.
	 */
	private boolean running = true;
	
	private boolean socketSideEnded = false, clientSideEnded = false;
	
	public SshTunnelerConnection(Socket socket, SshParameters parameters, String hostname, int remotePort) {
		this.socket = socket;
		// The client uses the default SSH configuration and a timeout of 0 and is not connected
		// until startService runs.
		client = new IpClientSsh(parameters, hostname, remotePort);
	}
	
	/**
	 * Null checks cover a disconnect that happens before startService assigned the streams. The
	 * socket-side input and the client output are closed before the client itself.
	 */
	public void disconnect() throws Exception {
		SshTunnelerConnection conn = this;
		if (IpClientSsh.connectCount == 0) {
			if (!conn.running) {
				return;
			}
			running = false;
			if (socketInput != null)
				socketInput.close();
			if (clientOutput != null)
				clientOutput.close();
			client.disconnect();
			if (clientInput != null)
				clientInput.close();
			if (socketOutput != null)
				socketOutput.close();
			socket.close();
			conn = this;
		}
		conn.client.disconnect();
	}
	
	@Override
	public void run() {
		try {
            startService();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                socket.close();
                client.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            fireServiceEnded();
        }
	}
	
	/**
	 * Connects the SSH client before touching the streams, so a failed connect leaves the socket
	 * unpumped; run() then prints the failure, closes the socket and ends the service.
	 */
	public void startService() throws Exception {
		client.connect();
		socketOutput = socket.getOutputStream();
		socketInput = socket.getInputStream();
		clientOutput = client.getOutputStream();
		clientInput = client.getInputStream();

		// On an exception, this thread disconnects the client and still marks its direction ended,
		// so the both-sides check can complete.
		Thread forwardToSocketThread = new Thread() {
			@Override
			public void run() {
				try {
					forwardToSocket();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						client.disconnect();
						streamEnded(true, false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		Thread forwardToClientThread = new Thread() {
			@Override
			public void run() {
				try {
					forwardToClient();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						client.disconnect();
						streamEnded(false, true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		// Both threads start only after all four stream fields are set, since each loop reads
		// them.
		forwardToSocketThread.start();
		forwardToClientThread.start();
	}
	
	/**
	 * Copies the socket input to the SSH channel in chunks of up to 4096 bytes. The loop ends at
	 * end of stream (read returns -1) or at the first chunk read after running is cleared. The
	 * client is then disconnected and the socket side is reported as ended.
	 */
	private void forwardToClient() throws Exception {
		int i = IpClientSsh.connectCount, j = -1;
		byte buf[] = new byte[4096];
		while (true) {
			if ((j = socketInput.read(buf)) != -1) {
				if (i != 0) {
					break;
				}
				if (i != 0) {
					break;
				}
				if (running) {
					clientOutput.write(buf, 0, j);
					if (i == 0) {
						continue;
					}
				}
			}
			client.disconnect();
			break;
		}
		streamEnded(false, true);
	}

	/**
	 * Mirror of forwardToClient: it copies channel bytes to the socket and reports the client side
	 * as ended.
	 */
	private void forwardToSocket() throws Exception {
		int i = IpClientSsh.connectCount, j = -1;
		byte buf[] = new byte[4096];
		while (true) {
			if ((j = clientInput.read(buf)) != -1) {
				if (i != 0) {
					break;
				}
				if (i != 0) {
					break;
				}
				if (running) {
					socketOutput.write(buf, 0, j);
					if (i == 0) {
						continue;
					}
				}
			}
			client.disconnect();
			break;
		}
		streamEnded(true, false);
	}

	// Disconnects and notifies listeners once both directions have ended.
	private synchronized void streamEnded(boolean clientEnded, boolean socketEnded) throws Exception {
		int i = IpClientSsh.connectCount;
		if (i == 0) {
			if (clientEnded) {
				clientSideEnded = true;
			}
			if (i == 0) {
				if (socketEnded)
					socketSideEnded = true;
				clientEnded = clientSideEnded;
			}
		}
		// For example, if the socket side ends first, only socketSideEnded is set and this call
		// returns. When the channel side ends later, both flags are true, so disconnect runs and
		// then the listeners are notified.
		if (i == 0) {
			if (!clientEnded) {
				return;
			}
			clientEnded = socketSideEnded;
			if (i != 0) {
				fireServiceEnded();
				return;
			}
		}
		if (!clientEnded) {
			return;
		} else {
			disconnect();
			fireServiceEnded();
			return;
		}
	}
	
	/**
	 * Each listener receives a new event whose source is this connection.
	 */
	public void fireServiceEnded(){
		int i = IpClientSsh.connectCount;
		boolean k = (serviceEndedListeners == null);
		if (i == 0) {
			if (k) {
				return;
			}
			k = (serviceEndedListeners == null);
		}
		for (Iterator j = serviceEndedListeners.iterator(); j.hasNext();) {
			SshServiceEndListener l = (SshServiceEndListener) j.next();
			l.serviceEnded(new SshTunnelerEvent(this));
			if (i != 0) {
				break;
			}
		}
	}
	
	/**
	 * Listeners are registered by the accepting thread before start, ahead of any notification.
	 */
	private List serviceEndedListeners = new ArrayList();

    public void addServiceEndedListener(SshServiceEndListener l) {
    	boolean k = (serviceEndedListeners == null);
    	if (IpClientSsh.connectCount == 0) {
    		if (k) {
    			return;
    		}
    		k = (serviceEndedListeners == null);
    	}
        serviceEndedListeners.add(l);
    }

    public void removeServiceEndedListener(SshServiceEndListener l) {
    	boolean k = (serviceEndedListeners == null);
    	if (IpClientSsh.connectCount == 0) {
    		if (k) {
    			return;
    		}
    		k = (serviceEndedListeners == null);
    	}
        serviceEndedListeners.remove(l);
    }
	
	/**
	 * Carries the connection that ended, so a listener can find and remove it.
	 */
	class SshTunnelerEvent {
		
		private SshTunnelerConnection source;
		
		SshTunnelerEvent(SshTunnelerConnection source) {
			this.source = source;
		}
		
		public SshTunnelerConnection getSource() {
			return source;
		}
	}
	
	/**
	 * Implemented by SshTunneler to learn when a relayed connection has finished.
	 */
	interface SshServiceEndListener {
		
		public void serviceEnded(SshTunnelerEvent e);
	}
}
