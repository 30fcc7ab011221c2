/*
 * Keeps the SSL key material in the SSL directory under SYSTEM_PATH, using SSLCertOper's keytool
 * wrappers. initCheckForServer creates whichever of the server and client pairs lacks its .cer
 * file. It imports each new certificate into the opposite trust store and writes the alias and
 * password to Config. createServerKeyStoreAndCert, which main also runs, always regenerates the
 * server pair and its Config entries but does not touch the client trust store. Aliases are
 * "serverks" or "clientks" followed by the current date in YYYYMMDD form.
 */
package com.obretia.server.thread.socket;

import com.obretia.server.common.Config;
import com.obretia.server.common.Constants;
import com.obretia.server.util.DateUtil;

import java.io.File;

public class SSLCertManager extends SSLCertOper {

	public static void main(String[] args) {
		createServerKeyStoreAndCert();
	}

	/**
	 * Generates a key pair only when its .cer file is missing. Each new certificate goes into the
	 * other side's trust store, and its alias and password into the config entries.
	 */
	public void  initCheckForServer(){
		//证书所在目录
		String certPath = Constants.SYSTEM_PATH + File.separator + Constants.SSL_DIR;
		//server密钥别名
		String newServerKeyName = "serverks" + DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
		//server密钥密码
		String newServerKeyPsw = Constants.SSL_SERVER_KEY_NEW_PSW;
		//client密钥别名及密码
		String newClientkeyName = "clientks" + DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
		String newClientkeyPsw = Constants.SSL_CLIENT_KEY_PSW;
		
		// Only the .cer file's existence is tested here; the store files themselves are not
		// checked.
		if (!(new File(certPath + File.separator + "server.cer").exists())) {
			// 如果不存在就生成一对新的认证书
			createKeyAndCert(newServerKeyName, certPath + File.separator + Constants.SSL_SERVER_STORE,
					"10.0.6.113", newServerKeyPsw, certPath + File.separator + "server.cer");

			// 把新的证书导入信任库
			importCertToStore(newServerKeyName, certPath + File.separator + Constants.SSL_CLIENT_TRUST,
					certPath + File.separator + "server.cer");

			// 更换server密钥库参数
			Config.setValueByName("ssl.server.key.old", Constants.SSL_SERVER_KEY_NEW);
			// The key named in Constants.SSL_SERVER_KEY_NEW and its password are recorded as the
			// old server key before today's alias is written as the new one.
			Config.setValueByName("ssl.server.key.old.psw", Constants.SSL_SERVER_KEY_NEW_PSW);

			// 替换配置文件
			Config.setValueByName("ssl.server.key.new", newServerKeyName);
			Config.setValueByName("ssl.server.key.new.psw", newServerKeyPsw);
		}

		// This is checked independently of the server pair, so either side can be generated on its
		// own.
		if (!(new File(certPath + File.separator + "client.cer").exists())) {
			// 如果不存在就生成一对新的认证书
			createKeyAndCert(newClientkeyName, certPath + File.separator + Constants.SSL_CLIENT_STORE, "localhost", newClientkeyPsw,
					certPath + File.separator + "client.cer");

			// 把新的证书导入信任库
			importCertToStore(newClientkeyName, certPath + File.separator + Constants.SSL_SERVER_TRUST,
					certPath + File.separator + "client.cer");

			// 更换client认证参数
			Config.setValueByName("ssl.client.key", newClientkeyName);
			Config.setValueByName("ssl.client.key.psw", newClientkeyPsw);
		} 
	}
	
	public static String createServerKeyStoreAndCert() {
		// 证书所在目录
		String certPath = Constants.SYSTEM_PATH + File.separator + Constants.SSL_DIR;
		//server密钥别名
		String newServerKeyName = "serverks"
				+ DateUtil.getCurrentDate(DateUtil.YYYYMMDD);
		//server密钥密码
		String newServerKeyPsw = Constants.SSL_SERVER_KEY_NEW_PSW;

		if (new File(certPath + File.separator + "server.cer").exists()) {
			// 如果证书已存在就先删除来重新生成密钥库和证书
			deleteKeyOrCertFromStore(newServerKeyName, certPath + File.separator + Constants.SSL_SERVER_STORE);

		} 
		// 生成一对新的密钥和证书
		createKeyAndCert(newServerKeyName, certPath + File.separator + Constants.SSL_SERVER_STORE, "10.0.6.113",
				newServerKeyPsw, certPath + File.separator + "server.cer");
		
		// 更换server密钥库参数
		Config.setValueByName("ssl.server.key.old", Constants.SSL_SERVER_KEY_NEW);
		Config.setValueByName("ssl.server.key.old.psw", Constants.SSL_SERVER_KEY_NEW_PSW);

		// 替换配置文件
		Config.setValueByName("ssl.server.key.new", newServerKeyName);
		Config.setValueByName("ssl.server.key.new.psw", newServerKeyPsw);
		
		
		// The path is returned whatever keytool reported.
		return certPath + File.separator + "server.cer";
	}

}
