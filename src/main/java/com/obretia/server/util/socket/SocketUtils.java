package com.obretia.server.util.socket;

import com.obretia.server.common.Constants;
import com.obretia.server.thread.netty.MessageHandler;
import com.obretia.server.util.MD5Util;
import com.obretia.server.util.socket.limiter.InputStreamLimiter;
import com.obretia.server.util.socket.limiter.OutputStreamLimiter;
import com.socket.utils.FileComment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base of every socket class: an SSL socket to one peer, its limited streams and the exchanges
 * both ends use.
 * Wire format: a message is a 4-byte big-endian length and that many UTF-8 bytes (length -1 is
 * null); an object is a message of Java-serialized bytes. A file is sent as a message with its
 * length and then its raw bytes. A resumable (bp) file: the sender sends the length, the receiver
 * answers the size of its partial "<path>.tp", the sender sends the rest. Batches repeat per file
 * and end with the message "end".
 */
public class SocketUtils {
	private static Logger logger = Logger.getLogger(SocketUtils.class);

	/** Password of every key store and trust store (as in SSLCertOper) */
	private static final String STORE_PASS = Constants.SSL_STORE_PSW;
	private static final String CHARSET = "UTF-8";
	private static final String END = "end";
	private static final int BUFF_SIZE = 8192;

	private static SSLContext serverSSLContext = null;

	protected String ip;
	protected Integer port;
	protected Socket socket;
	protected OutputStreamLimiter outl;
	protected InputStreamLimiter inl;
	protected SSLContext sSLContext;

	/**
	 * Does not connect: createClientSocket opens the socket.
	 */
	public SocketUtils(String ip, Integer port) {
		this.ip = ip;
		this.port = port;
		this.sSLContext = getSSLContext();
	}

	/**
	 * A socket accepted by the server: createServerSocket completes it.
	 */
	public SocketUtils(Socket socket) {
		this.socket = socket;
		this.ip = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();
	}

	/**
	 * The DC's context, for both its server socket and its client sockets: key from SSL_SERVER_STORE,
	 * trusted certificates from SSL_SERVER_TRUST. Made once; null when the stores cannot be read.
	 */
	public static synchronized SSLContext getSSLContext() {
		if (serverSSLContext == null) {
			try {
				serverSSLContext = getSSLContext(Constants.SSL_SERVER_STORE, Constants.SSL_SERVER_TRUST,
						Constants.SSL_SERVER_KEY_NEW_PSW);
			} catch (Exception e) {
				logger.error("SSLContext init failure", e);
			}
		}
		return serverSSLContext;
	}

	/**
	 * A TLS context from two JCEKS stores under SYSTEM_PATH/SSL_DIR, e.g. SSL_CLIENT_STORE and
	 * SSL_CLIENT_TRUST for an agent.
	 */
	public static SSLContext getSSLContext(String keyStoreName, String trustStoreName, String keyPass) throws Exception {
		String certPath = Constants.SYSTEM_PATH + File.separator + Constants.SSL_DIR + File.separator;
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(loadStore(certPath + keyStoreName), keyPass.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(loadStore(certPath + trustStoreName));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private static KeyStore loadStore(String path) throws Exception {
		KeyStore store = KeyStore.getInstance("JCEKS");
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, STORE_PASS.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * Opens a new SSL socket to ip:port on every call.
	 */
	public void createClientSocket() throws Exception {
		socket = sSLContext.getSocketFactory().createSocket(ip, port);
		socket.setSoTimeout(Constants.SSL_SO_TIMEOUT * 1000);
		((SSLSocket) socket).startHandshake();
		outl = new OutputStreamLimiter(socket.getOutputStream());
		inl = new InputStreamLimiter(socket.getInputStream());
	}

	/**
	 * Completes the accepted socket given to the constructor.
	 */
	public void createServerSocket() throws Exception {
		socket.setSoTimeout(Constants.SSL_SO_TIMEOUT * 1000);
		((SSLSocket) socket).startHandshake();
		outl = new OutputStreamLimiter(socket.getOutputStream());
		inl = new InputStreamLimiter(socket.getInputStream());
	}

	/**
	 * Closes the streams (each once, which removes its limiter link) and the socket. Safe to call
	 * again.
	 */
	public void close() {
		if (outl != null) {
			try {
				outl.close();
			} catch (IOException e) {
				logger.debug("close output: " + e.getMessage());
			}
			outl = null;
		}
		if (inl != null) {
			try {
				inl.close();
			} catch (IOException e) {
				logger.debug("close input: " + e.getMessage());
			}
			inl = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				logger.debug("close socket: " + e.getMessage());
			}
		}
	}

	public void sendMessage(String msg) throws IOException {
		writeFrame(msg == null ? null : msg.getBytes(CHARSET));
	}

	public String receiveMessage() throws IOException {
		byte[] data = readFrame();
		return data == null ? null : new String(data, CHARSET);
	}

	public void sendObject(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.close();
		writeFrame(bos.toByteArray());
	}

	public Object receiveObject() throws IOException, ClassNotFoundException {
		byte[] data = readFrame();
		if (data == null) return null;
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Only what the peers send: lists of strings (task results) or of FileComment.
				String name = desc.getName();
				if (!MessageHandler.isResultListClass(name) && !FileComment.class.getName().equals(name)) {
					throw new InvalidClassException(name, "unexpected class in object message");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * Receives a whole file into path, replacing it.
	 */
	public void receiveFile(String path) throws IOException {
		long length = Long.parseLong(receiveMessage());
		File file = new File(path);
		mkParentDirs(file);
		receiveFileBytes(file, false, length);
	}

	/**
	 * Sends a file from the offset the receiver asks for (counterpart of bpReceiveFile).
	 */
	public void bpSendFile(String path) throws IOException {
		File file = new File(path);
		long length = file.length();
		sendMessage(String.valueOf(length));
		long offset = Long.parseLong(receiveMessage());
		sendFileBytes(file, offset, length - offset);
	}

	/**
	 * Receives a file into "path.tp", resuming from a partial one left by an earlier transfer, and
	 * renames it to path when complete.
	 */
	public void bpReceiveFile(String path) throws IOException {
		long length = Long.parseLong(receiveMessage());
		File file = new File(path);
		File temp = new File(path + ".tp");
		mkParentDirs(file);
		long offset = temp.exists() && temp.length() <= length ? temp.length() : 0;
		sendMessage(String.valueOf(offset));
		receiveFileBytes(temp, offset > 0, length - offset);
		if (file.exists()) {
			file.delete();
		}
		if (!temp.renameTo(file)) {
			throw new IOException("Rename failure: " + temp.getAbsolutePath());
		}
	}

	/**
	 * Sends each file as its name (relative to baseDir when under it, else the bare name) and a
	 * bp transfer, then "end".
	 */
	public void bpSendFileByBath(List<File> files, String baseDir) throws IOException {
		String base = baseDir == null ? null : new File(baseDir).getCanonicalPath() + File.separator;
		for (File file : files) {
			String path = file.getCanonicalPath();
			String name = base != null && path.startsWith(base) ? path.substring(base.length()) : file.getName();
			sendMessage(name.replace(File.separatorChar, '/'));
			bpSendFile(path);
		}
		sendMessage(END);
	}

	/**
	 * Receives the files of bpSendFileByBath into dir until "end".
	 */
	public void bpReceiveFileByBath(String dir) throws IOException {
		String name = null;
		while ((name = receiveMessage()) != null && !END.equals(name)) {
			bpReceiveFile(fileInDir(dir, name).getPath());
		}
	}

	/**
	 * Sends each file as its bare name, the MD5 from its FileComment and a bp transfer, then "end".
	 */
	public void bpSendFileByBathMD5(List<FileComment> fileList) throws IOException {
		for (FileComment fileComment : fileList) {
			File file = new File(fileComment.getFileName());
			sendMessage(file.getName());
			sendMessage(fileComment.getMd5() == null ? "" : fileComment.getMd5());
			bpSendFile(file.getPath());
		}
		sendMessage(END);
	}

	/**
	 * Receives the files of bpSendFileByBathMD5 into dir until "end". A file whose MD5 differs
	 * from the one sent is deleted. Returns the number of files kept.
	 */
	public int bpReceiveFileByBathMd5(String dir) throws IOException {
		int count = 0;
		String name = null;
		while ((name = receiveMessage()) != null && !END.equals(name)) {
			String md5 = receiveMessage();
			String path = fileInDir(dir, name).getPath();
			bpReceiveFile(path);
			if (StringUtils.isNotBlank(md5) && !md5.equalsIgnoreCase(MD5Util.getFileMD5String(new File(path)))) {
				logger.warn("MD5 check failure, file deleted: " + path);
				new File(path).delete();
			} else {
				count++;
			}
		}
		return count;
	}

	/**
	 * Receives the contents of each file sent until "end", one byte[] per file.
	 */
	public LinkedList<byte[]> receiveFileBytesByBath() throws IOException {
		LinkedList<byte[]> list = new LinkedList<byte[]>();
		String msg = null;
		while ((msg = receiveMessage()) != null && !END.equals(msg)) {
			byte[] data = new byte[Integer.parseInt(msg)];
			readFully(data);
			list.add(data);
		}
		return list;
	}

	/**
	 * Removes a time tag, "_" and 13 to 17 digits (epoch ms or yyyyMMddHHmmss[SSS]), before the
	 * extension: "agent_1700000000000.zip" gives "agent.zip". Other names are returned unchanged.
	 */
	public static String removeTimeTagFileName(String fileName) {
		return fileName == null ? null : fileName.replaceFirst("_\\d{13,17}(?=(\\.[^./\\\\]*)?$)", "");
	}

	public static void pl(Object obj) {
		System.out.println(obj == null ? null : obj.toString());
	}

	private void writeFrame(byte[] data) throws IOException {
		int length = data == null ? -1 : data.length;
		ByteBuffer buffer = ByteBuffer.allocate(4 + Math.max(length, 0));
		buffer.putInt(length);
		if (data != null) {
			buffer.put(data);
		}
		outl.write(buffer.array());
	}

	private byte[] readFrame() throws IOException {
		byte[] head = new byte[4];
		readFully(head);
		int length = ByteBuffer.wrap(head).getInt();
		if (length < 0) return null;
		byte[] data = new byte[length];
		readFully(data);
		return data;
	}

	private void readFully(byte[] data) throws IOException {
		int off = 0;
		while (off < data.length) {
			int c = inl.read(data, off, data.length - off);
			if (c < 0) {
				throw new EOFException("Connection closed by " + ip);
			}
			off += c;
		}
	}

	private void sendFileBytes(File file, long offset, long count) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(offset);
			byte[] buf = new byte[BUFF_SIZE];
			while (count > 0) {
				int c = raf.read(buf, 0, (int) Math.min(buf.length, count));
				if (c < 0) {
					throw new EOFException("File shorter than sent length: " + file.getAbsolutePath());
				}
				outl.write(buf, 0, c);
				count -= c;
			}
		} finally {
			raf.close();
		}
	}

	private void receiveFileBytes(File file, boolean append, long count) throws IOException {
		FileOutputStream fos = new FileOutputStream(file, append);
		try {
			byte[] buf = new byte[BUFF_SIZE];
			while (count > 0) {
				int c = inl.read(buf, 0, (int) Math.min(buf.length, count));
				if (c < 0) {
					throw new EOFException("Connection closed by " + ip);
				}
				fos.write(buf, 0, c);
				count -= c;
			}
		} finally {
			fos.close();
		}
	}

	private static File fileInDir(String dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = new File(dir).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("File name outside target directory: " + name);
		}
		return file;
	}

	private static void mkParentDirs(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
}
