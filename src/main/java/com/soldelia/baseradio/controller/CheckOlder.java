/*
 * Lazily created single instance whose check always sets older to false, so isOlder returns false.
 */
package com.soldelia.baseradio.controller;

public class CheckOlder {

    private static CheckOlder INSTANCE = null;
    private boolean older;

    private CheckOlder(){
        check();
    }

    private void check(){
        older = false;
    }

    public static CheckOlder getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new CheckOlder();
        }

        return INSTANCE;
    }

    public boolean isOlder() {
        return older;
    }

}
