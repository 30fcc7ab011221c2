/*
 * Part of the agent stand-ins: SocketUtils with the two sends that only an agent makes, whose
 * counterparts the server holds (SocketUtils.receiveFile and receiveFileBytesByBath).
 */
package standin;

import com.obretia.server.util.socket.SocketUtils;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class AgentSocket extends SocketUtils {

	public AgentSocket(String ip, Integer port) {
		super(ip, port);
	}

	public AgentSocket(Socket socket) {
		super(socket);
	}

	/**
	 * Sends a whole file: its length, then its bytes.
	 */
	public void sendFile(String path) throws IOException {
		byte[] data = FileUtils.readFileToByteArray(new File(path));
		sendMessage(String.valueOf(data.length));
		outl.write(data);
	}

	/**
	 * Sends each file as its length and bytes, then "end".
	 */
	public void sendFileBytesByBath(List<File> files) throws IOException {
		for (File file : files) {
			sendFile(file.getPath());
		}
		sendMessage("end");
	}
}
