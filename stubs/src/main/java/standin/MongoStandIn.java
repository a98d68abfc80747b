// Stand-in for a MongoDB server: mongo-java-server's in-memory backend, which speaks the MongoDB wire
// protocol. Its data lives as long as the process.
package standin;

import java.util.Arrays;

import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * java -cp punish-stubs-1.0-all.jar standin.MongoStandIn PORT DATABASE COLLECTION...
 */
public class MongoStandIn {

    public static void main(String[] args) {
        MongoServer server = start(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
        System.out.println("MongoDB stand-in listening on " + server.getConnectionString());
    }

    /**
     * Listens on 127.0.0.1 at the port (0 takes a free one) with the database and collections
     * created, as an administrator creates them before the plugin starts.
     */
    public static MongoServer start(int port, String database, String... collections) {
        MemoryBackend backend = new MemoryBackend();
        MongoDatabase db = backend.resolveDatabase(database);
        for (String collection : collections) {
            db.createCollectionOrThrowIfExists(collection);
        }
        MongoServer server = new MongoServer(backend);
        server.bind("127.0.0.1", port);
        return server;
    }
}
