/*
 * The server stand-in's bubbles operations.
 */
package server;

class Bubbles {

    static void register(ApiServer server) {
    }
}
