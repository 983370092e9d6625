/*
 * The server stand-in's account operations.
 */
package server;

class Account {

    static void register(ApiServer server) {
    }
}
