package com.obretia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obretia.server.common.Common;
import com.obretia.server.common.Config;
import com.obretia.server.common.Constants;
import com.obretia.server.thread.socket.SSLCertManager;
import com.obretia.server.thread.socket.SSLCertOper;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1: the start. Settings loaded, pool and Db built, sequences seeded, SSL server listening,
 * and InitServerThread through to flag_init with the caches filled from the seed.
 */
public class DataControllerStartTest {

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void poolDbAndSequencesAreUp() throws Exception {
		assertTrue(Constants.IS_MYSQL);
		assertNotNull(Common.getDb());
		assertNotNull(Common.SEQUENCE.get("detection_info"));
		assertNotNull(Constants.sslServer);
		assertTrue(Constants.sslServer.isBound());
	}

	@Test
	public void startReachesSuccessWithSeededCaches() throws Exception {
		assertTrue("InitServerThread did not finish", Constants.flag_init);
		assertNotNull(Common.getServerTable());
		// caches loaded from the seed: check types, set infos, alarm rules, detail tables, nodes
		assertTrue(Common.getCheckTypeNameMape().containsKey(Constants.DETEC_PING_STR));
		assertFalse(Common.getSetInfoNameMape().isEmpty());
		assertFalse(Common.getAlarmInfoMap().isEmpty());
		assertFalse(Common.getTableMap().isEmpty());
		assertTrue(Common.getIpSeqIdMap().containsKey("127.0.0.2"));
		assertNotNull(Common.getSnmpTrapSetInfo());
	}

	@Test
	public void aLaterStartKeepsTheKeyAliasesOfTheStoresItFinds() throws Exception {
		// the stores and certificates of the first start are there; their aliases are of an earlier day
		String server = Config.getString("ssl.server.key.new", null);
		String client = Config.getString("ssl.client.key", null);
		try {
			Config.setValueByName("ssl.server.key.new", "serverks20200101");
			Config.setValueByName("ssl.client.key", "clientks20200101");
			new SSLCertManager().initCheckForServer();
			assertEquals("serverks20200101", Config.getString("ssl.server.key.new", null));
			assertEquals("clientks20200101", Config.getString("ssl.client.key", null));
		} finally {
			Config.setValueByName("ssl.server.key.new", server);
			Config.setValueByName("ssl.client.key", client);
		}
	}

	@Test
	public void keyAndCertificateAreMadeInAFolderWithASpace() throws Exception {
		File dir = Files.createTempDirectory("cer dir").toFile();
		String cer = SSLCertOper.createKeyAndCert("spaceks", dir + "/server_ks", "127.0.0.1", "123456", dir + "/server.cer");
		assertTrue(new File(cer).isFile());
	}
}
