package com.raltarix.taptapantiaddictionbridge;

public final class R {

    private R() {
    }
}
