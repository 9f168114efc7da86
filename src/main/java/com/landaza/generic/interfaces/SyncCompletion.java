package com.landaza.generic.interfaces;

import java.util.List;

/**
 * Sync progress callback: onProgress per page of items, then done with a timestamp, superseded
 * flag and error.
 */
public interface SyncCompletion<T> {
    public void done(Long timeStamp, boolean superseded, Error error);
    public void onProgress(List<T> list, int page);
}
