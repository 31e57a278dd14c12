/*
 * Refreshing calls recreate, so a new instance replaces this one.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class MyOrderActivity extends BaseActivity {

    public void onRefresh() {
        recreate();
    }
}
