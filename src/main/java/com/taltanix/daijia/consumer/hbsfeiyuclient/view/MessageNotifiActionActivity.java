/*
 * Adds nothing to BaseActivity; its "message" extra tells notices from activity broadcasts.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class MessageNotifiActionActivity extends BaseActivity {
}
