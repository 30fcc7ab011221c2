package com.obretia.server.util.socket;

import com.obretia.server.common.Common;

import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

public abstract class SSLSocketCallable extends SocketUtils implements Callable<Object> {

    private static Logger logger = Logger.getLogger(SSLSocketCallable.class);

    protected SSLServerSocket ss = null;
    /**
     * Set only by the client-socket constructor; decides whether call() must release the server
     * semaphore.
     */
    private boolean clientFlag = false;


    protected abstract Object toDo() throws Exception;

    public SSLSocketCallable(String ip, Integer port) {
        super(ip, port);

    }

    public SSLSocketCallable(Socket client) {
        super(client);
        clientFlag = true;
    }

    @Override
    public Object call() {
        Thread.currentThread().setName("Create communication" + ip + ":" + port);
        Object obj = null;
        try {
            try {
                // With no socket yet, createClientSocket runs; with one already present,
                // createServerSocket runs.
                if (socket == null) {
                    createClientSocket();
                } else {
                    createServerSocket();
                }
            } catch (SocketException e) {
                logger.error("Create failed：" + e.getMessage(), e);
                Common.addErrorInfo("CreateSocketError", ip, Calendar.getInstance().getTime(), 1L, "");
                close();
                return obj;
            } catch (Exception ex) {
                logger.error("Create failed：" + ex.getMessage(), ex);
                Common.addErrorInfo("CreateSocketError", ip, Calendar.getInstance().getTime(), 1L, "");
                close();
                return obj;
            }
            try {
                obj = toDo();
            } catch (Exception e) {
                logger.error("Communicate contents exception" + e.getMessage(), e);
                Common.addErrorInfo("DCSocketRuntimeError", ip, Calendar.getInstance().getTime(), 1L, "");
            } finally {
                close();
            }
        } finally {
            // In the outer finally so the permit is returned even after the early returns on
            // creation failure.
            if (clientFlag) Common.releaseServerSemaphore();
        }
        return obj;
    }

}
