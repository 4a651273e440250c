/*
 * Holds a server's host name and port as a plain pair of values.
 */
package alneto.chatcraft.client;

class Server {
    protected String host;
    protected int port;

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
