package com.torvilia.osthoteltransylvania;

/**
 * Completion callback for deleting a merged cache file. The outcome is ignored.
 */
final class MergedCacheDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;

    final String path;

    MergedCacheDeleteCallback(AudioCacheService oldService, String oldPath) {
        this.service = oldService;
        this.path = oldPath;
    }

    @Override
    public void onDeleted(boolean success) {
    }
}
