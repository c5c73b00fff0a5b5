/*
 * Schedules delayed trade notifications. Callers queue either a bare trade id (TaskId) or a
 * trade-info map with URL and partner (NTaskId), each with a delay in seconds, in one DelayQueue.
 * startNotice puts this object on the global thread pool, where run loops, taking each item when
 * its delay expires and handing it to a new pool task. A TaskId makes the action method run by
 * reflection with the id. An NTaskId first notifies the partner over HTTP, then runs the same
 * action with the trade id, the return code and the reply text.
 */
package com.gd.si.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.si.mobile.MobileHttpService;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 通知工具类
 */
public class NoticeUtil implements Runnable {
    private static Logger logger = Logger.getLogger(NoticeUtil.class);

    /**
     * Method name resolved through ServiceHelper each time a task runs. It gets one long for
     * TaskId items and three arguments (id, code, reply) for NTaskId items.
     */
    String action;

    /**
     * Holds both item kinds; take blocks until the item with the least remaining delay reaches
     * zero.
     */
    private DelayQueue<Delayed> delayQueue = new DelayQueue<Delayed>();

    /**
     * Items may be queued before this call, but none is delivered until it runs; each call starts
     * one more consumer loop.
     */
    public void startNotice() {
        MagicFactory.getGlobalThreadPool().execute(this);
    }

    /**
     * Example: delaySec 30 makes the id available about 30000 ms after this call.
     */
    public void addNoticeTradeId(long id, int delaySec) {
        delayQueue.add(new TaskId(id, delaySec));
    }

    public void addNoticeTradeInfo(Map tradeInfo, String url, String partnerId, int delaySec) {
        // A null map is dropped without queuing anything.
        if (null == tradeInfo) {
            return;
        }
        NTaskId nTaskId = new NTaskId(tradeInfo, url, partnerId, delaySec);
        delayQueue.add(nTaskId);
    }

    public NoticeUtil(String action) {
        this.action = action;
    }

    @Override
    public void run() {
        // The loop never returns; an InterruptedException is printed and logged, and the loop
        // takes again.
        while (true) {
            try {
                Delayed id = delayQueue.take();
                // Any item that is not a TaskId is cast to NTaskId; the two add methods only ever
                // queue these two types.
                if (id instanceof TaskId) {
                    TaskId taskId = (TaskId) id;
                    logger.debug("还有:" + delayQueue.size() + "笔交易待通知,准备通知:" + taskId.getId());
                    MagicFactory.getGlobalThreadPool().execute(new Task(action, new Object[]{taskId.getId()}));
                } else {
                    NTaskId nTaskId = (NTaskId) id;
                    // Logs the map's "orderId" entry; the follow-up callback uses the "id" entry
                    // instead.
                    logger.debug("还有:" + delayQueue.size() + "笔交易待通知,准备通知:" + nTaskId.tradeInfo.get("orderId"));
                    NTask nTask = new NTask(action, nTaskId.tradeInfo, nTaskId.partnerId, nTaskId.url);
                    MagicFactory.getGlobalThreadPool().execute(nTask);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.debug("线程异常");
            }
        }
    }

    public int getQueueSize() {
        return delayQueue.size();
    }

    /**
     * Resolves methodStr to a MethodDef, gets a proxy for its service, and invokes the method with
     * the stored arguments; reflection exceptions are only printed.
     */
    private static class Task implements Runnable {
        String methodStr;
        Object[] objects;

        public Task(String methodStr, Object[] objects) {
            this.methodStr = methodStr;
            this.objects = objects;
        }

        @Override
        public void run() {
            ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
            MethodDef md = serviceHelper.getMethodDef(methodStr);
            Object service = MagicFactory.getProxy(md.getServiceDef().getService());
            try {
                md.getMethod().invoke(service, objects);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only expire drives ordering and readiness; delay is stored alongside it.
     */
    public static class TaskId implements Delayed {
        private long delay = 0L;
        private long expire = 0L;
        private long id;

        public TaskId(long id, int delaySec) {
            this.id = id;
            // delaySec * 1000 is computed in int before widening, so it is exact only up to
            // 2147483 seconds.
            this.delay = delaySec * 1000;
            this.expire = System.currentTimeMillis() + delaySec * 1000;

        }

        public long getId() {
            return id;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Returns the remaining time, which turns negative after expiry; DelayQueue releases
            // an item once it is zero or less.
            return unit.convert(this.expire - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            // Orders items by remaining time, so the earliest expiry comes first; equal remaining
            // times compare as 0.
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }
    }

    public static class NTaskId implements Delayed {

        Map tradeInfo;
        String url;
        String partnerId;

        private long delay = 0L;
        private long expire = 0L;

        public NTaskId(Map tradeInfo, String url, String partnerId, int delaySec) {
            this.tradeInfo = tradeInfo;
            this.url = url;
            this.partnerId = partnerId;
            this.delay = delaySec * 1000;
            this.expire = System.currentTimeMillis() + this.delay;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(this.expire - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        /**
         * Two items are equal when their tradeInfo maps are equal, whatever their URL, partner or
         * expiry.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj instanceof NTaskId) {
                NTaskId t = (NTaskId) obj;
                return t.tradeInfo.equals(this.tradeInfo);
            } else {
                return false;
            }
        }

        @Override
        public int compareTo(Delayed o) {
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }
    }

    public static class NTask implements Runnable {

        String magicMethod;

        Map tradeInfo;

        String partnerID;

        String url;

        public NTask(String callBackMethod, Map tradeInfo, String partnerID, String url) {
            this.magicMethod = callBackMethod;
            this.tradeInfo = tradeInfo;
            this.partnerID = partnerID;
            this.url = url;
        }

        /**
         * Warns when the HTTP notification takes more than 30000 ms. If notifyPartner throws one
         * of the two caught exceptions, ret stays 0, and sb keeps whatever was appended before the
         * throw. Either way the callback is queued with the map's "id", ret and the reply text.
         */
        @Override
        public void run() {
            long time = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            int ret = 0;
            try {
                ret = MobileHttpService.notifyPartner(partnerID, url, tradeInfo, sb);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            long elapsed = (System.currentTimeMillis() - time);
            if (elapsed > 30000) {
                logger.warn("" + tradeInfo + ",耗时," + (elapsed));
            }
            MagicFactory.getGlobalThreadPool().execute(
                    new Task(magicMethod, new Object[]{tradeInfo.get("id"), ret, sb.toString()}));
        }
    }

}
