/*
 * Adds nothing to BaseActivity; a confirmed order opens it from a running order.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class PostPaid extends BaseActivity {
}
