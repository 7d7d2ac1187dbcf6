package com.brivarel.xxphotos.media;

public final class R {
    private R() {}
}
