/*
 * Creates one TlsManager when InstanceHolder is first initialized and holds it.
 */
package com.samsung.android.dqagent.util;

class InstanceHolder {
    final static TlsManager instance = new TlsManager();
}
