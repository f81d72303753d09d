package com.pelratro.klistpro;

import com.pelratro.klistpro.events.HeartChanged;

/**
 * The user's hearts: one is spent per download and per song sung. The count is kept in the
 * shared settings, and every change posts HeartChanged with the new count.
 */
public class HeartUtil {
    private static final String HEART_COUNT = "HEART_COUNT";
    static final String BOUGHT_ORDER_ID = "BOUGHT_ORDER_ID";

    private static HeartUtil instance;

    private HeartUtil() {
    }

    public static synchronized HeartUtil getInstance() {
        if (instance == null) {
            instance = new HeartUtil();
        }
        return instance;
    }

    public synchronized int getHeart() {
        AppMain app = AppMain.getInstance();
        return (int) app.readSharedLong(HEART_COUNT, app.getResources().getInteger(R.integer.initial_hearts));
    }

    public boolean isAvailable() {
        return getHeart() > 0;
    }

    public synchronized void increase(int n) {
        setHeart(getHeart() + n);
    }

    public synchronized void decrease(int n) {
        setHeart(Math.max(0, getHeart() - n));
    }

    /**
     * Keeps the order of the user's first purchase; from then on no ads are requested.
     */
    public void markUserBoughtHeart(String orderId) {
        AppMain.getInstance().saveSharedSetting(BOUGHT_ORDER_ID, orderId);
    }

    private void setHeart(int value) {
        AppMain.getInstance().saveSharedSetting(HEART_COUNT, value);
        AppMain.getEventBus().post(new HeartChanged(value));
    }
}
