// Stand-in for com.TryRoom (no library of that name is known): the code calls DianePie() at the
// points where it would load ads, and nothing is loaded there.
package com;

public final class TryRoom {
    private TryRoom() {
    }

    public static void DianePie() {
    }
}
