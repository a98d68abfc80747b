package me.cybelor.punish;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.GameServer;
import standin.MongoStandIn;

/**
 * Runs the plugin as the server stand-in loads it, against a MongoDB stand-in on a free loopback
 * port that holds the database punish with the collections bans, mutes and history.
 */
abstract class PluginHarness {

    @TempDir
    Path folder;
    MongoServer mongo;
    MongoClient client;
    GameServer server;
    final List<String> output = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startMongo() {
        mongo = MongoStandIn.start(0, "punish", "bans", "mutes", "history");
        client = MongoClients.create(uri());
    }

    @AfterEach
    void stopMongo() {
        client.close();
        mongo.shutdownNow();
    }

    String uri() {
        return "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort();
    }

    Path configFile() {
        return folder.resolve("plugins/Punish/config.yml");
    }

    /** Writes a config.yml with the database settings and the extra lines given. */
    void writeConfig(String uri, String collections, String... extraLines) throws Exception {
        String[] names = collections.split(" ");
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), "mongoDB-uri: '" + uri + "'\nmongoDB-database: punish\nmongoDB-BannedCollection: " + names[0]
                + "\nmongoDB-MutedCollection: " + names[1] + "\nmongoDB-HistoryCollection: " + names[2] + "\n" + String.join("\n", extraLines) + "\n");
    }

    /** Starts the server stand-in in the folder and loads the plugin from its plugin.yml. */
    void start() throws Exception {
        server = new GameServer(folder.toFile(), output::add);
        ClassLoader loader = getClass().getClassLoader();
        server.load(loader, loader.getResource("plugin.yml"));
    }

    /** Starts with a config that points at the MongoDB stand-in and waits until it is connected. */
    void startConnected(String... extraLines) throws Exception {
        writeConfig(uri(), "bans mutes history", extraLines);
        start();
        await(() -> printed("Database connected"));
    }

    /** Starts connected with Alice and Bob on one address, Carol and Dave (an op) on their own. */
    void startWithPlayers() throws Exception {
        startConnected();
        run("join Alice 127.0.0.2", "join Bob 127.0.0.2", "join Carol 127.0.0.3", "join Dave 127.0.0.4", "op Dave");
    }

    /** Types the lines at the console, runs one tick and returns what was printed meanwhile. */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            server.console(line);
        }
        server.tick();
        return String.join("\n", output.subList(from, output.size()));
    }

    boolean printed(String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    MongoCollection<Document> collection(String name) {
        return client.getDatabase("punish").getCollection(name);
    }

    Document record(String collection, String name) {
        return collection(collection).find(new Document("uuid", server.getOfflinePlayer(name).getUniqueId().toString())).first();
    }
}
