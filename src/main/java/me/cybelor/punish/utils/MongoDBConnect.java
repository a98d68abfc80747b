/*
 * Wraps a MongoDB connection for the plugin's banned, muted and history collections. The
 * constructor stores the URI and the names only. connect opens the client and checks that the
 * database and then each collection already exist, and only then assigns them. The getters return
 * those handles for command code to query. ping sends a ping command to the database, so it needs
 * a successful connect first.
 */
package me.cybelor.punish.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.ConnectionString;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

public class MongoDBConnect {

    private String uri;
    private String databaseName;
    private String bannedCollectionName;
    private String mutedCollectionName;
    private String historyCollectionName;

    private MongoClient client;
    private MongoDatabase database;
    private MongoCollection<Document> bannedCollection;
    private MongoCollection<Document> mutedCollection;
    private MongoCollection<Document> historyCollection;

    /**
     * Changed only through setConnected; connect and ping do not touch it.
     */
    private boolean connected = false;

    public MongoDBConnect(String uri, String databaseName, String bannedCollectionName, String mutedCollectionName, String historyCollectionName) {
        this.uri = uri; this.databaseName = databaseName;
        this.bannedCollectionName = bannedCollectionName;
        this.mutedCollectionName = mutedCollectionName;
        this.historyCollectionName = historyCollectionName;
    }

    /**
     * The throws clause declares IllegalArgumentException, the error ConnectionString uses for a
     * malformed URI. Nothing is created on the server: a missing database or collection fails with
     * MongoException instead.
     */
    public void connect() throws MongoException, IllegalArgumentException {
        client = MongoClients.create(new ConnectionString(uri));
        // The checks run in order: database, then banned, muted and history. The first missing one
        // throws, and the handles assigned before it stay set.
        if(!(databaseExists(client, databaseName))) {
            throw new MongoException("Couldn't find database");
        }
        database = client.getDatabase(databaseName);
        if(!(collectionExists(database, bannedCollectionName))) {
            throw new MongoException("Couldn't find banned collection");
        }
        bannedCollection = database.getCollection(bannedCollectionName);
        if(!(collectionExists(database, mutedCollectionName))) {
            throw new MongoException("Couldn't find muted collection");
        }
        mutedCollection = database.getCollection(mutedCollectionName);
        if(!(collectionExists(database, historyCollectionName))) {
            throw new MongoException("Couldn't find history collection");
        }
        historyCollection = database.getCollection(historyCollectionName);
    }

    /**
     * Runs {"ping": "1"} against the configured database. A server error arrives as
     * MongoException.
     */
    public void ping() throws MongoException {
        BasicDBObject ping = new BasicDBObject("ping", "1");
        database.runCommand(ping);
    }

    /**
     * Walks the server's database names and stops at the first case-sensitive exact match, closing
     * the cursor there.
     */
    public boolean databaseExists(MongoClient client, String dbName) {
        MongoCursor<String> s = client.listDatabaseNames().iterator();
        while(s.hasNext()) {
            String name = s.next();
            if(name.equals(dbName)) {
                s.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as databaseExists, over the collection names of the given database.
     */
    public boolean collectionExists(MongoDatabase db, String cName) {
        MongoCursor<String> s = db.listCollectionNames().iterator();
        while(s.hasNext()) {
            String name = s.next();
            if(name.equals(cName)) {
                s.close();
                return true;
            }
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The name setters take effect only at the next connect, which reads these fields.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getBannedCollectionName() {
        return bannedCollectionName;
    }

    public void setBannedCollectionName(String bannedCollectionName) {
        this.bannedCollectionName = bannedCollectionName;
    }

    public String getMutedCollectionName() {
        return mutedCollectionName;
    }

    public void setMutedCollectionName(String mutedCollectionName) {
        this.mutedCollectionName = mutedCollectionName;
    }

    public String getHistoryCollectionName() {
        return historyCollectionName;
    }

    public void setHistoryCollectionName(String historyCollectionName) {
        this.historyCollectionName = historyCollectionName;
    }

    /**
     * These handles are null until connect assigns them.
     */
    public MongoClient getClient() {
        return client;
    }

    public MongoDatabase getDatabase() {
        return database;
    }

    public MongoCollection<Document> getBannedCollection() {
        return bannedCollection;
    }

    public MongoCollection<Document> getMutedCollection() {
        return mutedCollection;
    }

    public MongoCollection<Document> getHistoryCollection() {
        return historyCollection;
    }

}
