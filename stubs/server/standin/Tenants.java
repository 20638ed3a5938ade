/*
 * Stand-in for the app's own server, part 5: the tenant servers (FuturePay, CTC, Hakuju, SanAiOil, Zuttoride and Umedia, Zuttoride Market, my car, Cart Plus, Univa) and the NEC stamp server.
 */
package standin;

final class Tenants {
    private Tenants() {
    }

    static void register(StandInServer s) {
    }
}
