/*
 * Starts 100 producer threads that each put 100 labelled strings on a shared blocking queue, then
 * one consumer thread that takes them one at a time into a synchronized list. Odd-numbered
 * producers sleep a second before each message, so their messages trail the even ones. When the
 * list holds all 10000 messages the consumer prints them. It then keeps blocking on take and
 * leaves its loop only when interrupted.
 */
package com.gd.si.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TestArrayList {

    static List<String> list = Collections.synchronizedList(new ArrayList<String>());
    static BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public static void main(String args[]) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Copied into a final local so the anonymous Runnable can capture the loop index.
            final int n = i;
            Runnable runnable = new Runnable() {
                public void run() {
                    for (int j = 0; j < 100; j++) {
                        if (n % 2 == 1) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        String mesg = "Thread:" + n + ", num:" + j;
                        queue.add(mesg);
                    }
                }
            };
            System.out.println("Thread " + i + " start");
            new Thread(runnable).start();
        }

        Thread consumer = new Thread() {
            public void run() {
                while (true) {
                    try {
                        String mesg = queue.take();
                        list.add(mesg);
                        System.out.println("list:" + queue.size());
                        // 100 producers times 100 messages gives 10000, so this fires once every
                        // message has arrived.
                        if (list.size() == 10000) {
                            for (String str : list) {
                                System.out.println(str);
                            }

                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

        };
        consumer.start();
    }
}
