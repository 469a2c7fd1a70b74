/*
 * Callback that mergeCache hands to FileDeleter; it stores the service and path and takes no
 * action on the result.
 */
package com.torvilia.osthoteltransylvania;

final class MergedCacheDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;

    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleted(boolean success) {
    }
}
