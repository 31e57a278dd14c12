/*
 * Adds nothing to BaseActivity; a finished order opens it with order extras.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class OrderDetailReview extends BaseActivity {
}
