package com.brivarel.xxphotos.collections;

public final class R {
    private R() {}
}
