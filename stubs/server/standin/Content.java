/*
 * Stand-in for the app's own server, part 4: news, menus, timeline, reservations, favourites, beacons, images, unread marks and the multi-shop search.
 */
package standin;

final class Content {
    private Content() {
    }

    static void register(StandInServer s) {
    }
}
