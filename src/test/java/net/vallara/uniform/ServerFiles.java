package net.vallara.uniform;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A file the API server replacement (stubs/server) keeps under its data/state directory. The server
 * has no call that gives it back, so tests read it where the server writes it: relative to the
 * working directory, as .ci/run and start.sh start the server from the checkout root, where the
 * tests run too. For a server started elsewhere, -Dserver.data=<its data directory>.
 */
public class ServerFiles {

    public static Path state(String name) {
        return Paths.get(System.getProperty("server.data", "stubs/server/data"), "state", name);
    }
}
