/*
 * Callback with one no-argument method, signalling that backup database work finished.
 */
package com.renvonix.sdk.backup;

public interface BackupDbListener {
    /**
     * 执行完成
     */
    void done();
}
