/*
 * Keeps one shared ServerClient in a static field; it stays null until assigned.
 */
package dorrarix.android.cs.global;

import dorrarix.android.cs.sync.ServerClient;

public class Clients {

    public static ServerClient serverClient;

}
