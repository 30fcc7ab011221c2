/*
 * Demonstrates stopping a pool task cooperatively: main submits the task, waits four seconds,
 * cancels the future with interruption, waits three more and shuts the pool down. The task spins
 * in one-second busy loops and polls its interrupt flag after each, setting the volatile stop
 * field to leave the loop once the flag is up.
 */
package old.interruptThread.model;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
* interupt()可以打断sleep()、wait()、join()引起的阻塞状态。不能中断IO引起的阻塞和synchronized锁引起的阻塞。
* Thread.sleep抛出InterruptException后，中断标记会被清除。
*/

public class SimpleModel1 implements Runnable {
    volatile boolean stop = false;

    public static void main(String[] args) throws Exception {

        ExecutorService service =  Executors.newFixedThreadPool(1);
        System.out.println("Starting thread...");
        Future<String> future = service.submit(new SimpleModel1(), "");

        Thread.sleep(4000);


        System.out.println("Interrupting thread...");
        future.cancel(true);
        Thread.sleep(3000);
        System.out.println("Stopping application...");


        service.shutdownNow();
    }

    @Override
    public void run() {
        for (int i = 0; i < 10000000 && !stop; i++) {
            long time = System.currentTimeMillis();
            // Spinning instead of sleeping means the interrupt throws nothing here; only the flag
            // records it.
            while (System.currentTimeMillis() - time < 1000) {
            }
            System.out.println("My Thread is running... isInterrupted? "+ Thread.currentThread().isInterrupted());

            //测试方式二：返回方式
            if(Thread.currentThread().isInterrupted()) {
                System.out.println("结束线程...");
                stop = true;
            } else if(Thread.currentThread().isInterrupted()) {
                System.out.println("结束线程...");
                return;
            }
        }
        System.out.println("My Thread exiting under request...");
    }
}
