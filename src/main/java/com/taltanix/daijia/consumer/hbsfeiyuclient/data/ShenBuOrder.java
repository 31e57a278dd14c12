package com.taltanix.daijia.consumer.hbsfeiyuclient.data;

//an order as the server sends it
public class ShenBuOrder {

    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
