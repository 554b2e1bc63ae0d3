/*
 * Opens a UDP socket on this host and asks the device to send its debug stream there. A background
 * task receives datagrams until the dialog is hidden, which closes the socket. Each datagram is
 * decoded as text and printed to standard output.
 */
package se.draletro.assembly64.fx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.U64Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.u64.UltimateOperations;
import se.draletro.assembly64.util.ExecutorUtil;

public class U64DebugStreamController extends BaseGuiController {
	@FXML
	private TextArea debugArea;
	private U64Device u64Device;

	public U64DebugStreamController(Stage stage, U64Device u64Device) {
		super(stage);
		this.u64Device = u64Device;
	}
	
	@FXML
	public void initialize() {
		// The left value of the pair is the bound socket and the right value is its port.
		Pair<DatagramSocket, Integer> serverSocket = U64Support.bindServerSocket();
		// The stream target is passed as "host-ip:port", which pairs this host's address with the
		// port just bound.
		u64Device.getU64Operations().startStream(Support.getMyIp() + ":" + serverSocket.getValue(), UltimateOperations.STREAM.debug);
		
		// Loops on a background thread until the socket is closed when the dialog is hidden. An
		// IOException is printed and the loop keeps receiving.
		getStage().addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> serverSocket.getLeft().close());
		ExecutorUtil.executeAsync(() -> {
			while(!serverSocket.getLeft().isClosed()) {
				// A new 1536-byte buffer is made for each datagram, so a longer datagram is cut to
				// 1536 bytes.
				byte receiveData[] = new byte[1536];
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				try {
					serverSocket.getLeft().receive(receivePacket);
					// Only the received length of the buffer is decoded.
					String debug = new String(receiveData, 0, receivePacket.getLength());
					System.out.println("[" + debug + "]");
					
				} catch (IOException ioe) {
					// When closing the socket interrupts a blocked receive, the resulting
					// exception is printed, and the loop then sees the closed socket and stops.
					ioe.printStackTrace();
				}
			}
		});
	}
}
