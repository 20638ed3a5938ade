/*
 * Stand-in for the app's own server, part 3: the member's stamp card, coupons, points and tickets.
 */
package standin;

final class Cards {
    private Cards() {
    }

    static void register(StandInServer s) {
    }
}
