package com.evretec.prank.sounds;

final class PlaylistComparer {

    private PlaylistComparer() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean areEqual(Object a, Object b) {
        // a's equals decides, so the result is symmetric only where equals is.
        return a == null ? b == null : a.equals(b);
    }
}
