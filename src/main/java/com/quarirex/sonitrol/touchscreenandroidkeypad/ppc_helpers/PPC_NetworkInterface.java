/*
 * Carries PPC messages between the keypad and the control panel over UDP. The first construction
 * starts a named receive thread that binds port 2000 and queues each datagram whose header is
 * valid. It also opens an unbound send socket. The sockets and the running flag are static, so
 * later instances reuse them. Each send runs on its own short-lived thread and goes to port 1000
 * of the panel address.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PPC_NetworkInterface {
	
	private final String TAG = "PPC NETWORK INTERFACE";
	public static final String CONTROL_PANEL_IP = "192.168.0.1";
	private static final int CONTROL_PANEL_RCV_PORT = 1000;
	private static final int CONTROL_PANEL_XMT_PORT = 2000;
	private static final int PPC_RX_BUFFER_SIZE = 400;
	private static final String rxThreadName = "PPC RX Thread";
	/**
	 * Milliseconds; after 65 seconds without a datagram, receive throws, and the loop's catch
	 * closes and reopens the receive socket.
	 */
	private static final int RX_TIMEOUT_VALUE = 65000;

	private static boolean ppc_rx_threadRunning = false;
	
	private static DatagramSocket ppcOutSocket;
	private static DatagramSocket ppcInSocket;
	
	
	PPC_NetworkInterface() {
		if (ppc_rx_threadRunning == false) {
			Runnable runnable = new Runnable() {
	            public void run() {
	            	PPC_ReceiveMessageThread();
	            }
	        };
	        Thread ppc_rx_thread = new Thread(runnable, rxThreadName);
	        ppc_rx_thread.start();
	        
	        openTxSocket();
		}
	}
	
	void SendMessageToPanel(final byte[] transmitMessage) {
		if (transmitMessage.length > 0) {
			Runnable transmitRunnable = new Runnable() {			
				public void run() {
					PPC_TransmitMessage(transmitMessage);
				}
			};
			Thread transmitThread = new Thread( transmitRunnable );
			transmitThread.start();
		}
	}

	private void openTxSocket() {
		try {
			ppcOutSocket = new DatagramSocket();
		} catch (Exception e) {
			Log.e(TAG, "Failed Opening Tx Socket!");
		}
	}
	
	private void closeTxSocket() {
		try {
			ppcOutSocket.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed Closing Tx Socket!");
		}
	}
	
	// one send at a time, as a failed send replaces the shared socket
	private synchronized void PPC_TransmitMessage(byte[] transmitMessage) {

		try {
			DatagramPacket packetOut = new DatagramPacket(transmitMessage,
					transmitMessage.length, InetAddress.getByName(System.getProperty("ppc.panel.ip", CONTROL_PANEL_IP)),
					CONTROL_PANEL_RCV_PORT);
			ppcOutSocket.send(packetOut);
		} catch (Exception e) {
			Log.w(TAG, "Failed to transmit message!");
			// The message is dropped, not retried; only the socket is replaced for later sends.
			closeTxSocket();
			openTxSocket();
		}
			
	}

	private void openRxSocket()
	{
    	try { 
    		ppcInSocket = new DatagramSocket(CONTROL_PANEL_XMT_PORT);
    		ppcInSocket.setSoTimeout(RX_TIMEOUT_VALUE);
		} catch( Exception e ) {
			Log.e(TAG, "Failed Opening Rx Socket!");
		}
	}
	
	private void closeRxSocket()
	{
		try
		{
	    	ppcInSocket.close();
		} catch( Exception e ) {
			Log.e(TAG, "Failed Closing Rx Socket!");
		}		
	}

	
	private void PPC_ReceiveMessageThread() {		
		byte [] rxBuffer = new byte[PPC_RX_BUFFER_SIZE];
		
		DatagramPacket packetIn = new DatagramPacket(rxBuffer, rxBuffer.length);
		
		openRxSocket();
		
		ppc_rx_threadRunning = true;
		
		while (ppc_rx_threadRunning) {
			try {
				// wait for the next PPC message and queue it if its header is valid
		    	ppcInSocket.receive(packetIn);
		    	
		    	PPC_Interface ppcInterface = new PPC_Interface();
		    	// getData returns the whole 400-byte buffer, including bytes left over from
		    	// earlier, larger datagrams, so the payload length in the header decides how much
		    	// PacketStructures copies.
		    	PacketStructures ppcMessage = new PacketStructures(packetIn.getData());

		    	if (ppcMessage.hasValidPPCHeader()) {
		    		ppcInterface.RxQueue_AddMessage(ppcMessage);
		    	}
		    	else {
		    		Log.w(TAG, "Received invalid PPC message!");
		    	}
			}
		    catch (Exception e) {
		    	Log.e(TAG, "Failed receiving packet!");
		    	closeRxSocket();
		    	openRxSocket();
			}
		}
	}
}
