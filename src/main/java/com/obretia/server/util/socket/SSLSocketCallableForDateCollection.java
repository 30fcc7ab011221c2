package com.obretia.server.util.socket;

import com.obretia.server.common.Common;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLServerSocket;

import org.apache.log4j.Logger;

public abstract class SSLSocketCallableForDateCollection extends SocketUtils implements Callable<Object> {

    private static Logger logger = Logger.getLogger(SSLSocketCallable.class);

    protected SSLServerSocket ss = null;

    protected abstract Object toDo() throws Exception;

    public SSLSocketCallableForDateCollection(String ip, Integer port) {
        super(ip, port);

    }

    public SSLSocketCallableForDateCollection(Socket client) {
        super(client);
    }

    @Override
    public Object call() {
        Thread.currentThread().setName("Create communication" + ip + ":" + port);
        Object obj = null;
        Long start = System.currentTimeMillis();
        try {
            if (socket == null) {
                createClientSocket();
            } else {
                createServerSocket();
            }
        } catch (SocketException e) {
            logger.error("Create communication exception", e);
            Common.addErrorInfo("CreateSocketError", ip, Calendar.getInstance().getTime(), 1L, "");
            close();
            return obj;
        } catch (IOException e) {
            logger.error("Create communication exception", e);
            close();
            return obj;
        } catch (InterruptedException e) {
            logger.error("Create communication exception,thread is interrupted", e);
            // Restoring the flag consumed by the catch lets the executor or caller still see the
            // interruption.
            Thread.currentThread().interrupt();
            close();
            return null;
        } catch (Exception ex) {
            logger.error("Create communication exception", ex);
            close();
            return obj;
        }
        try {
            obj = toDo();
        } catch (Exception e) {
            logger.error("Communicate content exception" + e.getMessage(), e);
            Common.addErrorInfo("DCSocketRuntimeError", ip, Calendar.getInstance().getTime(), 1L, "");
            return obj;
        } finally {
            close();
        }
        return obj;
    }

}
