package com.sysaro.dressup.filepick;

public final class R {
    private R() {
    }

}
