/*
 * Hands each kind of queued monitoring detail data to its own insert task. run walks the
 * Common.DETECT_QUEUE map and skips the "INFO" entry. It drains every other deque into a fresh
 * list and submits a DetectDetailInsertThread with that key and list to dataResoveService.
 */
package com.obretia.server.thread.detectDataHandler;

import com.obretia.server.common.Common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public class DataInsertManagerThread implements Runnable {

    private static final Logger logger = Logger.getLogger(DataInsertManagerThread.class);

    @Override
    public void run() {

        Thread.currentThread().setName("DataInsertManagerThread");

        try {
            Hashtable<String, LinkedBlockingDeque> hb = Common.DETECT_QUEUE;
            Set<Map.Entry<String, LinkedBlockingDeque>> es = hb.entrySet();
            Iterator<Map.Entry<String, LinkedBlockingDeque>> ite = es.iterator();
            // The walk stops early on a stop request or an interrupt; unvisited queues keep their
            // data.
            while (ite.hasNext() && !Common.isStop() && !Thread.currentThread().isInterrupted()) {
                Map.Entry<String, LinkedBlockingDeque> next = ite.next();
                String key = next.getKey();
                if ("INFO".equalsIgnoreCase(key)) {
                    continue;
                }
                LinkedBlockingDeque<Map<String, String>> data = next.getValue();

                List<Map<String, String>> list = new LinkedList<Map<String, String>>();
                // drainTo moves out what is queued now and returns the count; rows arriving later
                // wait for the next run.
                int total = data.drainTo(list);

                if (total > 0) {
                    Common.dataResoveService.submit(new DetectDetailInsertThread(key, list));
                    logger.info(key + "->" + total);
                } else {
                    logger.info(key + " 没有监测详细数据");
                }
            }

        } catch (Exception e) {
            // Any exception is only logged and ends this pass over the queues.
            logger.error("DataInsertManagerThread error", e);
        }

    }
}
