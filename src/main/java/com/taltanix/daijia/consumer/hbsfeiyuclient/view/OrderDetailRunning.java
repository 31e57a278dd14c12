/*
 * Adds nothing to BaseActivity; accepted and arrived orders open it with extras.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class OrderDetailRunning extends BaseActivity {
}
