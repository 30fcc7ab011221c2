// Stand-in for the agent (the NMS client on a monitored node), Netty mode: it connects to the data
// controller's NettyServer over TLS from the agent's loopback address, with the agent's stores
// (SSL_CLIENT_STORE / SSL_CLIENT_TRUST under <working dir>/cer), and sends the frames MessageDecoder
// reads, each answered by "success" or "fail". Frame: int32 body length | byte file name length
// (0 = plain data) | byte BusinessType | file name | body.
package standin;

import com.obretia.server.common.Constants;
import com.obretia.server.thread.netty.BusinessType;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

public class AgentNettyClient {

	private Socket socket;
	private DataOutputStream out;
	private InputStream in;

	/**
	 * Connects from agentIp (127.0.0.2, 127.0.0.3: the agent is known by its source address) to
	 * the NettyServer at serverIp:port.
	 */
	public AgentNettyClient(String agentIp, String serverIp, int port) throws Exception {
		socket = SSLListener.context().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(agentIp, 0));
		socket.connect(new InetSocketAddress(serverIp, port), 10000);
		socket.setSoTimeout(60 * 1000);
		((SSLSocket) socket).startHandshake();
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		in = socket.getInputStream();
	}

	/** HeartBeat: the agent's time (epoch ms, ASCII). */
	public String heartBeat(long agentTime) throws IOException {
		return sendData(BusinessType.HeartBeat, String.valueOf(agentTime).getBytes("US-ASCII"));
	}

	/** DetectZip: a zip of detection data files. */
	public String detectZip(File zip) throws IOException {
		return sendFile(BusinessType.DetectZip, zip.getName(), new byte[0], zip);
	}

	/** DetectData: one detection CSV file, sent as data. */
	public String detectData(File csv) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(csv, bos);
		return sendData(BusinessType.DetectData, bos.toByteArray());
	}

	/** ObjTaskResult: a serialized List&lt;String&gt; of "missionId$@$type$@$uuid$@$..." results. */
	public String objTaskResult(List<String> results) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(new ArrayList<String>(results));
		oos.close();
		return sendData(BusinessType.ObjTaskResult, bos.toByteArray());
	}

	/** FileTaskReturn: int32 result length, the result, then the return file, under the file's name. */
	public String fileTaskReturn(String result, File file) throws IOException {
		byte[] r = result.getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeInt(r.length);
		dos.write(r);
		return sendFile(BusinessType.FileTaskReturn, file.getName(), bos.toByteArray(), file);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private String sendData(BusinessType type, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.writeByte(0);
		out.writeByte(type.getType());
		out.write(data);
		out.flush();
		return readReply();
	}

	private String sendFile(BusinessType type, String name, byte[] head, File file) throws IOException {
		byte[] n = name.getBytes();
		out.writeInt((int) (head.length + file.length()));
		out.writeByte(n.length);
		out.writeByte(type.getType());
		out.write(n);
		out.write(head);
		copy(file, out);
		out.flush();
		return readReply();
	}

	/** The reply line, "success" or "fail". */
	private String readReply() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("connection closed");
			}
			sb.append((char) c);
		}
		return sb.toString().trim();
	}

	private static void copy(File file, OutputStream os) throws IOException {
		InputStream fis = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = fis.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} finally {
			fis.close();
		}
	}

	/**
	 * agentIp frame [args]: heartbeat [agentTimeMs] | detectzip file.zip | detectdata file.csv |
	 * objtaskresult result... | filetaskreturn result file. Sends one frame to 127.0.0.1:NETTY_SERVER_PORT
	 * and prints the reply.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: agentIp heartbeat [agentTimeMs] | detectzip file.zip | detectdata file.csv"
					+ " | objtaskresult result... | filetaskreturn result file");
			return;
		}
		AgentNettyClient client = new AgentNettyClient(args[0], "127.0.0.1", Constants.NETTY_SERVER_PORT);
		try {
			String frame = args[1].toLowerCase();
			String reply;
			if ("heartbeat".equals(frame)) {
				reply = client.heartBeat(args.length > 2 ? Long.parseLong(args[2]) : System.currentTimeMillis());
			} else if ("detectzip".equals(frame)) {
				reply = client.detectZip(new File(args[2]));
			} else if ("detectdata".equals(frame)) {
				reply = client.detectData(new File(args[2]));
			} else if ("objtaskresult".equals(frame)) {
				reply = client.objTaskResult(Arrays.asList(args).subList(2, args.length));
			} else if ("filetaskreturn".equals(frame)) {
				reply = client.fileTaskReturn(args[2], new File(args[3]));
			} else {
				reply = "unknown frame " + args[1];
			}
			System.out.println(reply);
		} finally {
			client.close();
		}
	}
}
