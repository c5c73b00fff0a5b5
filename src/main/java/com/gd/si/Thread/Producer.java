/*
 * Feeds a shared BlockingQueue forever with a text item naming the running thread. Between puts it
 * sleeps a random delay of 0 to 999 ms, picked once per run. An interrupt during put or sleep ends
 * the loop.
 */
package com.gd.si.Thread;

import java.util.concurrent.BlockingQueue;

/**
 * 生产者
 *
 */
public class Producer implements Runnable {

    BlockingQueue<String> queue;

    public Producer(BlockingQueue<String> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {

        try {
            // 模拟生产线程
            int wait = (int) Math.abs(Math.random() * 1000) % 1000;

            while (true) {

                String temp = "A Product, 生产线程：" + Thread.currentThread().getName();
                queue.put(temp);

                Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }
}
