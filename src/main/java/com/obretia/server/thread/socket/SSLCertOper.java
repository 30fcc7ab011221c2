/*
 * Wraps the JDK keytool command to create, export, import and delete entries in JCEKS stores. Each
 * call runs keytool as a child process from an argument array and echoes its standard output to
 * System.out. Every call uses the shared store password. Results show only whether starting or
 * reading a process threw an IOException, not keytool's exit status. SSLCertManager builds its
 * server and client setup from these methods.
 */
package com.obretia.server.thread.socket;

import com.obretia.server.common.Constants;
import com.obretia.server.util.DateUtil;
import com.obretia.server.util.ExceptionPrintUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class SSLCertOper {
	/**
	 * One store password, from the settings, is used for every keystore and trust store. Key
	 * passwords are passed in per call.
	 */
	private static final String STORE_PASS = Constants.SSL_STORE_PSW;
	/**
	 * Passed to keytool -validity, which counts in days.
	 */
	private static final Integer VALIDITY = Constants.SSL_KEY_VALIDITY;
	private static Logger logger = Logger.getLogger(SSLCertOper.class);

	/**
	 * Runs keytool twice: it stores an RSA key pair with CN=localIp in a JCEKS store, then exports
	 * that certificate to certName. Returns null only on IOException, because keytool's exit code
	 * is not read. Both run from argument arrays, so names and paths may hold spaces.
	 */
	public static String createKeyAndCert(String aliasName, String storePath, String localIp, String keyPass, String certName) {
		BufferedReader bReader = null;
		try {
			// An argument array, so the -dname value reaches keytool without quotes.
			Process process = Runtime.getRuntime().exec(new String[] {
					"keytool", "-genkey", "-v", "-alias", aliasName, "-keyalg", "RSA", "-storetype", "jceks", "-keystore", storePath,
					"-validity", "" + VALIDITY, "-dname", "CN=" + localIp + ",OU=cn,O=cn,L=cn,ST=cn,C=cn",
					"-storepass", STORE_PASS, "-keypass", keyPass });
			// Closing stdin gives any keytool prompt an end of input rather than leaving it
			// waiting.
			process.getOutputStream().close();
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			// Reading stdout to its end stops the child from stalling on a full pipe; stderr is
			// never read.
			while ((line = bReader.readLine()) != null) {
				System.out.println(line);
			}

			bReader.close();
			process.getErrorStream().close();
			// The export starts once the first process's stdout has ended, and it writes the
			// certificate to certName.
			process = Runtime.getRuntime().exec(new String[] {
					"keytool", "-export", "-alias", aliasName, "-storetype", "jceks", "-keystore", storePath, "-file",
					certName, "-storepass", STORE_PASS });
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = bReader.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return null;
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e1) {
					logger.error(ExceptionPrintUtils.printExceptionStack(e1));
				}
			}
		}
		return certName;
	}

	/**
	 * Imports certName under aliasName into the JCEKS trust store at storePath, returning false
	 * only on an IOException.
	 */
	public static boolean importCertToStore(String aliasName, String storePath, String certName) {
		BufferedReader bReader = null;
		PrintWriter pw = null;
		try {
			// An argument array, so an alias sent by an agent stays one argument and paths may hold spaces.
			Process process = Runtime.getRuntime().exec(new String[] {
					"keytool", "-import", "-v", "-trustcacerts", "-alias", aliasName, "-keystore", storePath, "-file",
					certName, "-storetype", "jceks", "-storepass", STORE_PASS });
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			pw = new PrintWriter(process.getOutputStream());
			// Answers keytool's question about trusting the certificate; closing the writer then
			// ends its input.
			pw.write("y");
			pw.flush();
			pw.close();
			String line = null;
			while ((line = bReader.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return false;
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e1) {
					logger.error(ExceptionPrintUtils.printExceptionStack(e1));
				}
			}
		}
		return true;
	}

	/**
	 * Deletes aliasName from the JCEKS store at storePath. A missing alias still gives true, since
	 * only an IOException gives false.
	 */
	public static boolean deleteKeyOrCertFromStore(String aliasName, String storePath) {
		BufferedReader bReader = null;
		PrintWriter pw = null;
		try {
			Process process = Runtime.getRuntime().exec(new String[] {
					"keytool", "-delete", "-v", "-alias", aliasName, "-keystore", storePath, "-storetype", "jceks",
					"-storepass", STORE_PASS });
			bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Nothing is written; the writer exists only to flush and close the child's stdin.
			pw = new PrintWriter(process.getOutputStream());
			pw.flush();
			pw.close();
			String line = null;
			while ((line = bReader.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
			return false;
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (bReader != null) {
				try {
					bReader.close();
				} catch (IOException e1) {
					logger.error(ExceptionPrintUtils.printExceptionStack(e1));
				}
			}
		}
		return true;
	}

	/**
	 * Standalone run that creates both the server and client pairs and imports each certificate
	 * into the other side's trust store. It then prints both returned paths, which are null where
	 * createKeyAndCert hit an IOException.
	 */
	public static void main(String[] args) {
		String newServerKeyName = "serverks"
				+ DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
		String newServerKeyPsw = Constants.SSL_SERVER_KEY_NEW_PSW;

		String newClientkeyName = "clientks"
				+ DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
		String newClientkeyPsw = Constants.SSL_CLIENT_KEY_PSW;

		// 生成一个新的认证书
		String filepath0 = createKeyAndCert(newServerKeyName, "D:\\workspace\\nms_server\\cer\\server_ks",
				"10.0.6.113", newServerKeyPsw, "D:\\workspace\\nms_server\\cer\\server.cer");

		// 把新的证书导入信任库
		importCertToStore(newServerKeyName, "D:\\workspace\\nms_server\\cer\\client_ts",
				"D:\\workspace\\nms_server\\cer\\server.cer");

		String filepath1 = createKeyAndCert(newClientkeyName, "D:\\workspace\\nms_server\\cer\\client_ks",
				"localhost", newClientkeyPsw, "D:\\workspace\\nms_server\\cer\\client.cer");

		// 把新的证书导入信任库
		importCertToStore(newClientkeyName, "D:\\workspace\\nms_server\\cer\\server_ts",
				"D:\\workspace\\nms_server\\cer\\client.cer");

		System.out.println(filepath0);
		System.out.println(filepath1);
	}

}
