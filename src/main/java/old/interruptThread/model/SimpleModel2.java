/*
 * Demonstrates interrupting a plain thread: main starts the worker, interrupts it after four
 * seconds, prints its interrupt flag and exits three seconds later. The worker spins for a second
 * at a time, checks the flag, then sleeps one millisecond, so an interrupt is seen either by the
 * flag check or as an InterruptedException from sleep; both paths set stop.
 */
package old.interruptThread.model;

public class SimpleModel2 implements Runnable {
    volatile boolean stop = false;

    public static void main(String[] args) throws Exception {

        Thread thread = new Thread(new SimpleModel2(), "My Thread2");
        System.out.println("Starting thread...");
        thread.start();

        Thread.sleep(4000);

        System.out.println("Interrupting thread...");
        thread.interrupt();

        System.out.println("线程是否中断："+thread.isInterrupted());
        Thread.sleep(3000);
        System.out.println("Stopping application...");
    }

    @Override
    public void run() {
        while (!stop) {
            long time = System.currentTimeMillis();
            while (System.currentTimeMillis() - time < 1000) {
            }
            System.out.println("My Thread is running... isInterrupted? "+ Thread.currentThread().isInterrupted());

            if(Thread.currentThread().isInterrupted()) {
                System.out.println("结束线程...");
                stop = true;
            }

            // If the flag is still set, sleep(1) throws at once and clears it, so the first print
            // in the catch shows false and the second shows true.
            try {
                //sleep抛出异常后中断标记会被重置，这里sleep被打断会抛出异常意味着线程已经不在中断状态了
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
                System.out.println("结束线程1...?"+Thread.currentThread().isInterrupted());
                // Re-interrupting restores the flag the thrown exception cleared, so later checks
                // on this thread can still see it.
                Thread.currentThread().interrupt();
                System.out.println("结束线程2...?"+Thread.currentThread().isInterrupted());
                stop = true;
            }
        }
        System.out.println("My Thread exiting under request...");
    }
}
