/*
 * Standalone manual check of BoneCP against an Oracle database: it builds a pool of one
 * connection, then every five seconds borrows it, prints the pool counts and runs a trivial query.
 * Exceptions from borrowing or querying are printed and the loop carries on, so the output shows
 * how the pool behaves when the database goes away and comes back.
 */
package com.obretia.server.util;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BoneCPTest {
    public static void main(String[] args) throws ClassNotFoundException, SQLException, InterruptedException {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        BoneCPConfig config = new BoneCPConfig(); // create a new configuration object
        config.setJdbcUrl("jdbc:oracle:thin:@db.example:1521:ict"); // jdbc url specific to your database, eg jdbc:mysql://127.0.0.1/yourdb
        config.setUsername("nms"); 
        config.setPassword("PASSWORD");
        // One partition with minimum and maximum both set to 1 keeps exactly one connection, so
        // while it is borrowed the pool shows 1 leased and 0 free.
        config.setPartitionCount(1);
        config.setMaxConnectionsPerPartition(1);
        config.setLazyInit(true);
        config.setMinConnectionsPerPartition(1);
        config.setAcquireIncrement(1);
        
        config.setLogStatementsEnabled(true);
        // A failed acquire is retried 3 times, 2 seconds apart, before the error reaches the catch
        // block.
        config.setAcquireRetryDelay(2, TimeUnit.SECONDS);
        config.setAcquireRetryAttempts(3);
        
        // Checks connection status every minute
        config.setConnectionTestStatement("select 1234567 from dual");
        config.setIdleConnectionTestPeriod(1, TimeUnit.MINUTES);
        
        BoneCP bonecpPool = new BoneCP(config); // setup the connection pool
        System.out.println(config.getConnectionTestStatement());
        System.out.println(config.getIdleConnectionTestPeriodInMinutes());
        

        // very simple application loop
        boolean repeatFlag = true;
        boolean resetDB = false;
        // repeatFlag never changes, so the loop runs until the process is stopped.
        while (repeatFlag) {
            
            Date d = new Date();
            System.out.println(d+"新连接开始");
            // Try-with-resources hands the single connection back to the pool at the end of each
            // pass, so the next pass can borrow it again.
            try (Connection conn = bonecpPool.getConnection()) { // fetch a connection
                System.out.println(d+" "+conn);
                System.out.println(d+"创建连接"+bonecpPool.getTotalCreatedConnections()+"个，"+
                        "已使用"+bonecpPool.getTotalLeased()+"个，"+
                        "未占用"+bonecpPool.getTotalFree()+"个");

                boolean isvalid = true;
                System.out.println(d+"\t"+isvalid);
                // isvalid is always true, so the test query runs on every pass.
                if(isvalid){
                    try (PreparedStatement ps = conn.prepareStatement("select * from dual");
                         ResultSet rs = ps.executeQuery()) {
                    }
                }
            }catch(Exception e){
                System.out.println(d+"start*****************************************");
                e.printStackTrace();
                resetDB = true;
                System.out.println(d+"[end]*****************************************");
            }
            System.out.println(d+"当前连接结束\n----------\n\n");
            Thread.sleep(5*1000);
        }
    }
}
