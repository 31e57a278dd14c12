/*
 * Adds nothing to BaseActivity; notices open it until "isAgreed" is stored.
 */
package com.taltanix.daijia.consumer.hbsfeiyuclient.view;

public class AgreementActivity extends BaseActivity {
}
