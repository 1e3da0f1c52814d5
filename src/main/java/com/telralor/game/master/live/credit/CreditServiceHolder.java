package com.telralor.game.master.live.credit;

import android.util.SparseArray;

import org.apache.log4j.Logger;

/**
 * 信誉服务的持有者
 *
 * Clients register a StateListener under an id and are told the service state right away; the
 * rules are built in, so the service is ready as soon as it exists.
 */
public class CreditServiceHolder {
    private static final Logger LOG = Logger.getLogger(CreditServiceHolder.class);

    /** onStateChanged reason: the listener has just been registered */
    public static final int REASON_REGISTERED = 0;

    public interface StateListener {
        /**
         * @param reason  REASON_* 
         * @param isReady whether the credit service can be used
         */
        void onStateChanged(int reason, boolean isReady);
    }

    private static CreditServiceHolder instance = null;

    private final CreditService service = new CreditService();
    /**
     * Keyed by id, so each client keeps one listener; registering the same id again replaces it.
     */
    private final SparseArray<StateListener> listeners = new SparseArray<StateListener>();

    /**
     * Synchronized so that concurrent first calls create only one holder.
     */
    public static synchronized CreditServiceHolder getInstance() {
        if (instance == null) {
            instance = new CreditServiceHolder();
        }
        return instance;
    }

    public CreditService getService() {
        return service;
    }

    /**
     * Registers listener under id, replacing an earlier one with the same id, and reports the
     * current state to it.
     */
    public void register(int id, StateListener listener) {
        listeners.put(id, listener);
        LOG.debug("credit listener registered: " + id);
        if (listener != null) {
            // This always reports ready, because the rules are built in and the service needs no
            // loading.
            listener.onStateChanged(REASON_REGISTERED, true);
        }
    }
}
