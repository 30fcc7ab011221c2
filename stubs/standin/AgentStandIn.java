/*
 * Stand-in for the agent of the monitored nodes (NC), which can't be had here. It plays an agent
 * on a loopback address (the server knows agents by their source address) with the agents' key
 * stores, and speaks the project's own protocol through SocketUtils: it sends one of the
 * agent-to-server commands that SSLServer handles, with an agent's payload, and gives back the
 * server's answers.
 */
package standin;

import com.obretia.server.common.Constants;
import com.obretia.server.util.CSVUtils;
import com.obretia.server.util.socket.limiter.InputStreamLimiter;
import com.obretia.server.util.socket.limiter.OutputStreamLimiter;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class AgentStandIn extends AgentSocket {
	private static Logger logger = Logger.getLogger(AgentStandIn.class);

	private static final String SEP = "$@$";
	/** the agent-to-server commands of SSLServer */
	private static final String COMMANDS = "char:(uuid|init|initTask|systemdate|handshake|alarm|ncErrorInfo|taskResult"
			+ "|agentChange|upgradeServer)|byte:(initTask|datas|taskReturn|bpUploadFile(:\\w+)?|cert:.+)";
	private static final String USAGE = "usage: AgentStandIn <agent ip 127.0.0.x> <command> [args]\n"
			+ "  char:uuid | char:init | char:systemdate | char:handshake | char:upgradeServer\n"
			+ "  char:alarm [setInfoId checkType level state text]   (default 2 systeminfo 2 0 \"cpu_usage 95 > 90\")\n"
			+ "  char:ncErrorInfo [code state desc]                  (default ProcessNotExist 1 \"process not found\")\n"
			+ "  char:taskResult <missionId> [type result desc]      (default 4 0 done)\n"
			+ "  char:initTask | byte:initTask [seqId]\n"
			+ "  char:agentChange [systemType seqId]                 (default 1 and the agent's own seq id)\n"
			+ "  byte:datas [csv files]                              (none: a fresh systeminfo record)\n"
			+ "  byte:taskReturn <missionId> <file> [result desc]\n"
			+ "  byte:bpUploadFile:detectdata|taskresult|taskreturn <zip file>\n"
			+ "  byte:cert:<alias> [cer file]                        (default cer/client.cer)";

	private String agentIp;
	private Long seqId;

	/**
	 * An agent on agentIp talking to this host's server (SYSTEM_INET_ADDRESS, SSL_SERVER_PORT).
	 */
	public AgentStandIn(String agentIp) throws Exception {
		super(Constants.SYSTEM_INET_ADDRESS, Constants.SSL_SERVER_PORT);
		this.agentIp = agentIp;
		this.sSLContext = SSLListener.context();
	}

	/**
	 * As SocketUtils' client socket, bound to the agent's address.
	 */
	@Override
	public void createClientSocket() throws Exception {
		socket = sSLContext.getSocketFactory().createSocket(ip, port, InetAddress.getByName(agentIp), 0);
		socket.setSoTimeout(Constants.SSL_SO_TIMEOUT * 1000);
		((SSLSocket) socket).startHandshake();
		outl = new OutputStreamLimiter(socket.getOutputStream());
		inl = new InputStreamLimiter(socket.getInputStream());
	}

	/**
	 * The agent's seq id, asked of the server (char:uuid) the first time.
	 */
	public Long seqId() throws Exception {
		if (seqId == null) {
			send("char:uuid");
		}
		return seqId;
	}

	/**
	 * Sends one command on a new connection, with its payload, and returns the server's answers
	 * in order.
	 */
	public List<String> send(String command, String... args) throws Exception {
		if (!command.matches(COMMANDS)) {
			throw new IllegalArgumentException("Not an agent command: " + command + "\n" + USAGE);
		}
		List<String> answers = new ArrayList<String>();
		String payload = null;
		if ("char:alarm".equals(command)) {
			// setInfoId$@$uuid$@$checkType$@$process$@$checkMs$@$createMs$@$level$@$state$@$text
			// (Common.alarmExceptionInfo); the seeded settings' process_iden is their check type
			long now = System.currentTimeMillis();
			payload = arg(args, 0, "2") + SEP + seqId() + SEP + arg(args, 1, "systeminfo") + SEP + arg(args, 1, "systeminfo")
					+ SEP + now + SEP + now + SEP + arg(args, 2, "2") + SEP + arg(args, 3, "0") + SEP
					+ arg(args, 4, "cpu_usage 95 > 90");
		} else if ("char:ncErrorInfo".equals(command)) {
			// code$@$getIp$@$ip$@$timeMs$@$state$@$desc: an error the agent found on its own node;
			// state 1 opens it, another state closes it (CommonService.resoveErrorInfo)
			payload = arg(args, 0, "ProcessNotExist") + SEP + agentIp + SEP + agentIp + SEP + System.currentTimeMillis() + SEP
					+ arg(args, 1, "1") + SEP + arg(args, 2, "process not found");
		} else if ("char:taskResult".equals(command)) {
			payload = taskResult(args[0], arg(args, 1, "4"), arg(args, 2, "0"), arg(args, 3, "done"));
		} else if ("byte:taskReturn".equals(command)) {
			// results that bring back a file are of type 4 (mission_result_table4.file_info)
			payload = taskResult(args[0], "4", arg(args, 2, "0"), arg(args, 3, "done"));
		} else if ("char:initTask".equals(command) || "byte:initTask".equals(command)) {
			payload = arg(args, 0, String.valueOf(seqId()));
		} else if ("char:agentChange".equals(command)) {
			payload = arg(args, 1, String.valueOf(seqId())) + SEP + arg(args, 0, "1");
		}
		List<File> files = new LinkedList<File>();
		if ("byte:datas".equals(command)) {
			for (String name : args) {
				files.add(new File(name));
			}
			if (files.isEmpty()) {
				File dir = new File(Constants.SYSTEM_PATH, Constants.COMMON_TEMP_DIR);
				dir.mkdirs();
				files.add(systeminfoCsv(dir, System.currentTimeMillis(), 95));
			}
		}

		createClientSocket();
		try {
			sendMessage(command);
			if ("char:uuid".equals(command)) {
				String answer = answer(answers);
				sendMessage("success");
				seqId = Long.valueOf(answer.substring(0, answer.indexOf(":::")));
			} else if ("char:init".equals(command) || "char:systemdate".equals(command)) {
				answer(answers);
				sendMessage("success");
			} else if ("char:handshake".equals(command) || "char:upgradeServer".equals(command)) {
				answer(answers);
			} else if ("char:alarm".equals(command) || "char:ncErrorInfo".equals(command)
					|| "char:taskResult".equals(command)) {
				answer(answers);
				sendMessage(payload);
				answer(answers);
			} else if ("char:initTask".equals(command) || "byte:initTask".equals(command)
					|| "char:agentChange".equals(command)) {
				answer(answers);
				sendMessage(payload);
				answer(answers);
				sendMessage("success");
			} else if ("byte:datas".equals(command)) {
				answer(answers);
				sendFileBytesByBath(files);
				answer(answers);
			} else if ("byte:taskReturn".equals(command)) {
				answer(answers);
				sendMessage(payload);
				answer(answers);
				sendNamedFile(answers, args[1]);
			} else if (command.startsWith("byte:bpUploadFile")) {
				answer(answers);
				sendNamedFile(answers, args[0]);
			} else if (command.startsWith("byte:cert:")) {
				answer(answers);
				sendFile(args.length > 0 ? args[0]
						: Constants.SYSTEM_PATH + File.separator + Constants.SSL_DIR + File.separator + "client.cer");
				answer(answers);
			}
		} finally {
			close();
		}
		logger.debug(agentIp + " " + command + " answers " + answers);
		return answers;
	}

	/**
	 * A new-layout detection record of the seeded systeminfo setting (id 2, reported by the agents)
	 * for this agent, with one details row, one disk and one net row, written by the project's CSV
	 * printer into dir. A cpuUsage above 90 makes it an alarm on cpu_usage (show_num 4, level 2),
	 * as the seeded rule says.
	 */
	public File systeminfoCsv(File dir, long checkMs, int cpuUsage) throws Exception {
		boolean alarm = cpuUsage > 90;
		List<String[]> rows = new LinkedList<String[]>();
		rows.add(new String[] { String.valueOf(seqId()), "2", "systeminfo", "systeminfo", String.valueOf(checkMs - 60000), "1",
				String.valueOf(checkMs), "1", String.valueOf(checkMs + 5 * 60000), alarm ? "0" : "1",
				alarm ? "cpu_usage " + cpuUsage + " > 90" : "", "" });
		rows.add(new String[] { "details", "1" });
		rows.add(new String[] { alarm ? "4" : "", alarm ? "2" : "", alarm ? String.valueOf(cpuUsage) : "", "agent-" + agentIp,
				"Linux 6.1 x86_64", "4", String.valueOf(cpuUsage), "7962", "41" });
		rows.add(new String[] { "disk", "1" });
		rows.add(new String[] { "/", "50G" });
		rows.add(new String[] { "net", "1" });
		rows.add(new String[] { "lo", "up", "0", agentIp, "255.0.0.0", "", "00:00:00:00:00:00" });
		File file = new File(dir, "systeminfo_" + seqId() + "_" + checkMs + ".csv");
		CSVUtils.csvFilePrinter(file, Constants.COMMON_TEXT_CODING, rows);
		return file;
	}

	/**
	 * missionId$@$type$@$uuid$@$loop$@$startMs$@$endMs$@$text$@$result$@$desc (Common.resoveMissionResult),
	 * a run of one second that ended now.
	 */
	private String taskResult(String missionId, String type, String result, String desc) throws Exception {
		long now = System.currentTimeMillis();
		return missionId + SEP + type + SEP + seqId() + SEP + "0" + SEP + (now - 1000) + SEP + now + SEP + SEP + result
				+ SEP + desc;
	}

	/** The file's name, then the file from where the server's partial copy ends. */
	private void sendNamedFile(List<String> answers, String path) throws Exception {
		sendMessage(new File(path).getName());
		answer(answers);
		bpSendFile(path);
		answer(answers);
	}

	private String answer(List<String> answers) throws Exception {
		String answer = receiveMessage();
		answers.add(answer);
		return answer;
	}

	private static String arg(String[] args, int i, String def) {
		return args.length > i ? args[i] : def;
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println(USAGE);
			return;
		}
		try {
			List<String> answers = new AgentStandIn(args[0]).send(args[1], Arrays.copyOfRange(args, 2, args.length));
			for (String answer : answers) {
				System.out.println(answer);
			}
		} catch (Exception e) {
			logger.error(args[1] + " failed", e);
			System.exit(1);
		}
	}
}
