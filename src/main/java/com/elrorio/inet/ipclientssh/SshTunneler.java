/*
 * Listens on a loopback port and, for each accepted local connection, starts an
 * SshTunnelerConnection thread that relays it through its own SSH client to hostname and
 * remotePort. Live connections are kept in a list, and each one removes itself when it reports
 * that its service has ended.
 */
package com.elrorio.inet.ipclientssh;

import com.elrorio.inet.ssh.util.SshParameters;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

public class SshTunneler implements SshTunnelerConnection.SshServiceEndListener {

	private boolean running = false;
	
	private SshParameters parameters;
	private String hostname;
	private int port, remotePort;
	/**
	 * Shared between the accept loop, stop, and the connection threads that call serviceEnded.
	 */
	private Vector connections = new Vector();
	
	private ServerSocket serverSocket = null;
	
	public SshTunneler(int port, SshParameters parameters, String hostname, int remotePort) {
		this.port = port;
		this.parameters = parameters;
		this.hostname = hostname;
		this.remotePort = remotePort;
	}
	
	/**
	 * Blocks the calling thread in the accept loop, so stop has to be called from another thread.
	 */
	public void start() throws Exception {
		running = true;
		acceptConnections();
	}

	private void acceptConnections() throws Exception {
		int i = IpClientSsh.connectCount;
		// Binding to loopback admits only local clients; a backlog of 0 makes ServerSocket use its
		// default.
		serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		SshTunnelerConnection conn = null;
		while (running) {
			try {
				Socket s = serverSocket.accept();
				conn = new SshTunnelerConnection(s, parameters, hostname, remotePort);
				conn.addServiceEndedListener(this);
				connections.add(conn);
				conn.start();
				continue;
			} catch (SocketException e) {
				System.out.println(e.getMessage());
			}
			if (i != 0) {
				break;
			}
		}
	}
	
	/**
	 * Clears running before closing the server socket so the accept loop exits instead of
	 * retrying. start must already have created the socket.
	 */
	public void stop() throws Exception {
		int i  = IpClientSsh.connectCount;
		running = false;
		for(int x = 0; connections.size() > x; x++){
			SshTunnelerConnection conn = (SshTunnelerConnection)connections.get(x);
			conn.disconnect();
			if (i != 0) {
				return;
			}
			if (i != 0) {
				break;
			}
		}
		serverSocket.close();
	}

	@Override
	public void serviceEnded(com.elrorio.inet.ipclientssh.SshTunnelerConnection.SshTunnelerEvent e) {
		SshTunnelerConnection conn = e.getSource();
		connections.remove(conn);
	}
}
