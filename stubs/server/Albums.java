/*
 * The server stand-in's albums operations.
 */
package server;

class Albums {

    static void register(ApiServer server) {
    }
}
