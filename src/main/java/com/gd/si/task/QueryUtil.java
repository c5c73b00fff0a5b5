/*
 * Delays order queries and then updates each order from the query result. addTask queues a TaskId
 * holding both method names, two pass-through objects and the order number. startQuery runs this
 * object on the global pool, where run takes each task when its delay expires and submits a
 * QueryThread. QueryThread invokes the beforeQuery method by reflection with (packageService,
 * bankMerchant, orderNo), then submits a second pool task that invokes afterQuery with (orderNo,
 * result).
 */
package com.gd.si.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 延迟查询订单,查询后更新状态
 */
public class QueryUtil implements Runnable {
    private static Logger logger = Logger.getLogger(QueryUtil.class);

    /**
     * Ordered by remaining delay; take returns the earliest-expiring task once its delay is zero
     * or less.
     */
    private DelayQueue<TaskId> delayQueue = new DelayQueue<TaskId>();

    /**
     * Resolved through ServiceHelper when a query runs; it is called with packageService,
     * bankMerchant and orderNo, in that order.
     */
    String beforeQuery;

    /**
     * Called with orderNo and whatever beforeQuery returned.
     */
    String afterQuery;

    /**
     * @param beforeQuery 查询订单的方法
     * @param afterQuery  查询后更新订单的方法
     */
    public QueryUtil(String beforeQuery, String afterQuery) {
        this.beforeQuery = beforeQuery;
        this.afterQuery = afterQuery;
    }

    /**
     * packageService and bankMerchant are passed through untouched. Example: delaySec 60 makes the
     * query run about 60000 ms after this call.
     */
    public void addTask(int delaySec, Object packageService, Object bankMerchant, String orderNo) {
        TaskId task = new TaskId(beforeQuery, afterQuery, packageService, bankMerchant, orderNo, delaySec);
        delayQueue.add(task);
    }

    /**
     * Tasks queued before this call wait until it runs; each call starts one more consumer loop.
     */
    public void startQuery() {
        MagicFactory.getGlobalThreadPool().execute(this);
    }

    @Override
    public void run() {
        // The loop never returns; an InterruptedException is printed and logged, and the loop
        // takes again.
        while (true) {
            try {
                TaskId id = delayQueue.take();
                logger.debug("查询订单:" + id.orderNo + ",待处理:" + delayQueue.size());
                MagicFactory.getGlobalThreadPool().execute(
                        new QueryThread(id.beforeQuery, id.afterQuery, id.packageService, id.bankMerchant, id.orderNo));
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.debug("线程异常");
            }
        }
    }

    /**
     * Two tasks are equal when their order numbers match, whatever their delay or methods; the
     * other task's orderNo must be non-null.
     */
    private static class TaskId implements Delayed {
        private long delay = 0L;// 延迟时间
        private long expire = 0L;// 到期时间
        String beforeQuery;
        String afterQuery;
        Object packageService;
        Object bankMerchant;
        String orderNo;

        public TaskId(String beforeQuery, String afterQuery, Object packageService, Object bankMerchant, String orderNo, int delaySec) {
            // delaySec * 1000 is int arithmetic, exact only up to 2147483 seconds.
            this.delay = delaySec * 1000;
            this.expire = System.currentTimeMillis() + this.delay;

            this.beforeQuery = beforeQuery;
            this.afterQuery = afterQuery;
            this.packageService = packageService;
            this.bankMerchant = bankMerchant;
            this.orderNo = orderNo;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return unit.convert(this.expire - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (obj == this)
                return true;
            if (obj instanceof TaskId) {
                TaskId t = (TaskId) obj;
                return t.orderNo.equals(this.orderNo);
            } else {
                return false;
            }
        }
    }

    private static class Task implements Runnable {

        String beforeQuery;
        String afterQuery;
        Object packageService;
        Object bankMerchant;
        String orderNo;

        @Override
        public void run() {
        }

        public Task(String beforeQuery, String afterQuery, Object packageService, Object bankMerchant, String orderNo) {
            this.beforeQuery = beforeQuery;
            this.afterQuery = afterQuery;
            this.packageService = packageService;
            this.bankMerchant = bankMerchant;
            this.orderNo = orderNo;
        }
    }


    private static class QueryThread implements Runnable {
        String beforeQuery;
        String afterQuery;
        String orderNo;
        Object packageService;
        Object bankMerchant;

        @Override
        public void run() {
            ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
            MethodDef md = serviceHelper.getMethodDef(beforeQuery);
            // The query runs on the plain service from getService, while the update below runs on
            // the proxy from getProxy.
            Object service = MagicFactory.getService(md.getServiceDef().getService());
            try {
                Object result = md.getMethod().invoke(service, packageService, bankMerchant, orderNo);
                logger.debug("查询订单成功,准备更新状态:"+orderNo);
                // The update is queued only after the query returns without a reflection
                // exception. The result, possibly null, is captured and passed as-is.
                MagicFactory.getGlobalThreadPool().execute( new Runnable() {
                    @Override
                    public void run() {
                        // Re-resolves afterQuery inside the update task, using the serviceHelper
                        // captured from the enclosing run.
                        MethodDef md = serviceHelper.getMethodDef(afterQuery);
                        Object proxy = MagicFactory.getProxy(md.getServiceDef().getService());
                        try {
                            md.getMethod().invoke(proxy, orderNo,result);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                } );
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        QueryThread(String beforeQuery, String afterQuery, Object packageService, Object bankMerchant, String orderNo) {
            this.beforeQuery = beforeQuery;
            this.afterQuery = afterQuery;
            this.packageService = packageService;
            this.bankMerchant = bankMerchant;
            this.orderNo = orderNo;
        }

    }
}
