/*
 * The server stand-in's messages operations.
 */
package server;

class Messages {

    static void register(ApiServer server) {
    }
}
