/*
 * Defines the read-only view of a running core: its core and connection states plus upload and
 * download speeds, with separate direct-traffic speeds that default to zero.
 */
package dev.dev7.lib.v2ray.interfaces;

import dev.dev7.lib.v2ray.utils.V2rayConstants;

public interface StateListener {
    V2rayConstants.CORE_STATES getCoreState();

    long getUploadSpeed();

    long getDownloadSpeed();

    /** Direct (bypass) traffic speed; defaults to zero. */
    default long getUploadSpeedDirect() { return 0L; }
    default long getDownloadSpeedDirect() { return 0L; }

    V2rayConstants.CONNECTION_STATES getConnectionState();
}
