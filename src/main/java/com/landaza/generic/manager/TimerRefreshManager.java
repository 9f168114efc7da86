package com.landaza.generic.manager;

/**
 * Refreshes a tab's data once it is older than a fixed period, when the tab comes back or is shown.
 */
public abstract class TimerRefreshManager {
    private static final long REFRESH_PERIOD = 5 * 60 * 1000;

    // Made when the tab loads its data, so that load counts as the first update.
    private long mLastUpdateTimestamp = System.currentTimeMillis();
    private boolean mVisible = true;

    public abstract void needToRefresh();

    public void dataHaveBeenUpdated() {
        mLastUpdateTimestamp = System.currentTimeMillis();
    }

    public long getLastUpdateTimestamp() {
        return mLastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        mLastUpdateTimestamp = lastUpdateTimestamp;
    }

    public void refreshDataIfDirty() {
        if (mVisible && System.currentTimeMillis() - mLastUpdateTimestamp >= REFRESH_PERIOD)
            needToRefresh();
    }

    public void setVisible(boolean visible) {
        boolean shownAgain = visible && !mVisible;
        mVisible = visible;
        if (shownAgain)
            refreshDataIfDirty();
    }
}
