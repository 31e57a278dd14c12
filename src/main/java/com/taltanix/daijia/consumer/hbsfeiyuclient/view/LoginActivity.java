/*
 * Adds nothing to BaseActivity; notices open it after agreement, before "login".
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class LoginActivity extends BaseActivity {
}
