/*
 * The server stand-in's friends operations.
 */
package server;

class Friends {

    static void register(ApiServer server) {
    }
}
