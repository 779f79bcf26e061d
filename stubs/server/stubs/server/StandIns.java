/*
 * Starts the stand-in server with every service the app's requests reach (see StandInServer). Used by the tests
 * and by the start command; `main` runs it alone on the port given (default 8089) until stopped.
 */
package stubs.server;

import java.io.IOException;

public class StandIns {

    /** Starts every stand-in on the port (0 = any free port) and returns the running server. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        // One line per service: server.serve("<host the app names>", new <Service>Handler(...));
        server.serve("api.dropboxapi.com", new DropboxHandler());
        server.serve("content.dropboxapi.com", new DropboxHandler());
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.start());
        Thread.currentThread().join();
    }
}
