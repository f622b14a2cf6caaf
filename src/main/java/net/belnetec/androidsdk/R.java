package net.belnetec.androidsdk;

public final class R {
    private R() {
    }
}
