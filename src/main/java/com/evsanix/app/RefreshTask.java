/*
 * Refreshes the footer, then reposts itself on the footer for 5 seconds later, so each run queues
 * the next.
 */
package com.evsanix.app;

class RefreshTask implements Runnable {
    final DeviceFooter footer;

    RefreshTask(final DeviceFooter deviceFooter) {
        this.footer = deviceFooter;
    }

    @Override
    public void run() {
        this.footer.refresh();
        this.footer.postDelayed(this, 5000L);
    }
}
