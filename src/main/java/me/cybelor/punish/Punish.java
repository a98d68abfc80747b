/*
 * Plugin entry point that wires listeners and commands, loads message templates and MongoDB
 * settings from config.yml, and connects to MongoDB on an async task. onEnable runs registration,
 * then config loading, then the connection; the connection runs only when the config yields all
 * five Mongo settings. It holds the state shared with the listener and commands: the connection,
 * the frozen players list, the command-spy map and the lockdown flag. Once connected it sweeps
 * expired bans and mutes, and per-player helpers delete a single expired uuid record on demand.
 */
package me.cybelor.punish;

import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.cybelor.punish.commands.BanCmd;
import me.cybelor.punish.commands.CommandSpyCmd;
import me.cybelor.punish.commands.DupeIpCmd;
import me.cybelor.punish.commands.FreezeCmd;
import me.cybelor.punish.commands.HistoryCmd;
import me.cybelor.punish.commands.IpKickCmd;
import me.cybelor.punish.commands.LockDownCmd;
import me.cybelor.punish.commands.MuteCmd;
import me.cybelor.punish.commands.TempBanCmd;
import me.cybelor.punish.commands.TempMuteCmd;
import me.cybelor.punish.commands.UnBanCmd;
import me.cybelor.punish.commands.UnFreezeCmd;
import me.cybelor.punish.commands.UnMuteCmd;
import me.cybelor.punish.commands.staffChatCmd;
import me.cybelor.punish.utils.FreezedPlayers;
import me.cybelor.punish.utils.MessageManager;
import me.cybelor.punish.utils.MongoDBConnect;
import me.cybelor.punish.utils.Utils;
import me.cybelor.punish.utils.config.Config;
import me.cybelor.punish.utils.config.ConfigManager;

import org.bson.Document;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Punish extends JavaPlugin {

    public ConfigManager manager;
    public Config config;
    public MongoDBConnect mongoDB;
    /**
     * Frozen players list; onEnable replaces it with a fresh empty list after startup.
     */
    public ArrayList<FreezedPlayers> freezed = new ArrayList<FreezedPlayers>();
    /**
     * Watcher UUID to the UUIDs whose commands they see; Events.onPlayerCommand reads it on every
     * command.
     */
    public HashMap<UUID, ArrayList<UUID>> cmdSpy = new HashMap<>();
    /**
     * Read by the login handler; loadConfig resets it and then takes its value from the config.
     */
    public boolean lockDown = false;

    @Override
    public void onEnable() {
        super.onEnable();

        // Driver logging is cut to warnings and above so routine connection output stays out of
        // the console.
        Logger mongoLogger = Logger.getLogger( "org.mongodb.driver" );
        mongoLogger.setLevel(Level.WARNING);

        // Registration comes before the config loads, so listener and commands exist even when
        // loading fails and a shutdown is requested.
        registerEventsAndCommands();

        ArrayList<String> result = loadConfig();

        // A null result means loadConfig found a missing Mongo setting and already asked for
        // shutdown; mongoDB then stays null.
        if (result == null) {
            return;
        }

        // The indexes follow the order in which loadConfig adds the values: uri, database, banned,
        // muted, history.
        initMongoDB(result.get(0), result.get(1), result.get(2), result.get(3), result.get(4));

        freezed = new ArrayList<FreezedPlayers>();
    }

    public void registerEventsAndCommands() {

        getServer().getPluginManager().registerEvents(new Events(this), this);

        // Commands that offer tab completion use the same object as executor and completer. Each
        // name must be declared in the plugin's descriptor, since getCommand returns null for an
        // unknown name.
        BanCmd ban = new BanCmd(this);
        getCommand("ban").setExecutor(ban);
        getCommand("ban").setTabCompleter(ban);
        TempBanCmd tempban = new TempBanCmd(this);
        getCommand("tempban").setExecutor(tempban);
        getCommand("tempban").setTabCompleter(tempban);
        MuteCmd mute = new MuteCmd(this);
        getCommand("mute").setExecutor(mute);
        getCommand("mute").setTabCompleter(mute);
        TempMuteCmd tempmute = new TempMuteCmd(this);
        getCommand("tempmute").setExecutor(tempmute);
        getCommand("tempmute").setTabCompleter(tempmute);
        UnBanCmd unban = new UnBanCmd(this);
        getCommand("unban").setExecutor(unban);
        UnMuteCmd unmute = new UnMuteCmd(this);
        getCommand("unmute").setExecutor(unmute);
        HistoryCmd history = new HistoryCmd(this);
        getCommand("history").setExecutor(history);
        IpKickCmd ipKick = new IpKickCmd(this);
        getCommand("ipkick").setExecutor(ipKick);
        LockDownCmd lockDown = new LockDownCmd(this);
        getCommand("lockdown").setExecutor(lockDown);
        FreezeCmd freeze = new FreezeCmd(this);
        getCommand("freeze").setExecutor(freeze);
        UnFreezeCmd unFreeze = new UnFreezeCmd(this);
        getCommand("unfreeze").setExecutor(unFreeze);
        DupeIpCmd dupeip = new DupeIpCmd(this);
        getCommand("dupeip").setExecutor(dupeip);
        staffChatCmd staffChat = new staffChatCmd(this);
        getCommand("staffchat").setExecutor(staffChat);
        CommandSpyCmd commandSpy = new CommandSpyCmd(this);
        getCommand("commandspy").setExecutor(commandSpy);

    }

    /**
     * The connection object is built on the calling thread but connect and ping run on an async
     * task, so onEnable returns before the database is ready. The connected flag is set only after
     * ping succeeds, and until then the login handler refuses everyone. Any exception during
     * connect or ping shuts down the whole server, and a successful connect starts the
     * expired-record sweeps.
     */
    public void initMongoDB(String uri, String databaseName, String BannedCollectionName, String MutedCollectionName, String HistoryCollectionName) {
        mongoDB = new MongoDBConnect(uri, databaseName, BannedCollectionName, MutedCollectionName, HistoryCollectionName);
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                mongoDB.connect();
                mongoDB.ping();
                mongoDB.setConnected(true);
                MessageManager.consoleGood("Database connected");
                updateBans();
                updateMutes();
            } catch (Exception e) {
                MessageManager.consoleBad("Failed to connect to MongoDB. Shutting down");
                getServer().shutdown();
            }
        });
    }

    /**
     * Repeats the connect, ping and sweep steps on the existing mongoDB object without the success
     * message, so initMongoDB must have run first.
     */
    public void checkMongoDB() {
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                mongoDB.connect();
                mongoDB.ping();
                mongoDB.setConnected(true);
                updateBans();
                updateMutes();
            } catch (Exception e) {
                MessageManager.consoleBad("Failed to connect to MongoDB. Shutting down");
                getServer().shutdown();
            }
        });
    }

    /**
     * Builds the default messages, writes them as defaults, then reads the config back and applies
     * it. It returns the five Mongo settings, or null after requesting shutdown when any of them
     * is empty.
     */
    public ArrayList<String> loadConfig() {

        // Reset before the default is added, so the default written for lockDown is false.
        lockDown = false;

        // Hard-coded templates built from ChatColor codes; they serve as the default values
        // written to the config below. Placeholders in braces are left in the text for
        // MessageManager.
        MessageManager.prefix = ChatColor.DARK_RED + "[" + ChatColor.RED + "Punish" + ChatColor.DARK_RED + "] " + ChatColor.RESET;
        MessageManager.broadcastPrefix = ChatColor.DARK_RED + "[" + ChatColor.RED + "Punish " + ChatColor.GREEN + ChatColor.BOLD + "Broadcast" + ChatColor.RESET + ChatColor.DARK_RED + "] " + ChatColor.RESET;
        MessageManager.staffChatPrefix = ChatColor.DARK_RED + "[" + ChatColor.RED + "Punish " + ChatColor.GREEN + ChatColor.BOLD + "StaffChat" + ChatColor.RESET +  ChatColor.DARK_RED + "] " + ChatColor.RESET;
        MessageManager.silentPrefix = ChatColor.DARK_RED + "[" + ChatColor.RED + "Punish " + ChatColor.GREEN + ChatColor.BOLD + "Silent" + ChatColor.RESET +  ChatColor.DARK_RED + "] " + ChatColor.RESET;
        MessageManager.playerBannedMessage = "{prefix}" + ChatColor.RED + "You are banned for {n}" + ChatColor.GREEN + ChatColor.BOLD + "{t}";
        MessageManager.playerBannedBroadcastMessage = "{bprefix}" + ChatColor.GOLD + "{p} has been banned for " + ChatColor.GREEN + ChatColor.BOLD + "{t}";
        MessageManager.playerMutedMessage = "{prefix}" + ChatColor.RED + "You are muted for " + ChatColor.GOLD + "{t}";
        MessageManager.playerMutedBroadcastMessage = "{bprefix}" + ChatColor.GOLD + "{p} has been muted for " + ChatColor.GREEN + ChatColor.BOLD + "{t}";
        MessageManager.playerUnbannedBroadcastMessage = "{bprefix}" + ChatColor.GOLD + "{p} has been unbanned";
        MessageManager.playerUnmutedMessage = "{prefix}" + ChatColor.GOLD + "You have been unmuted";
        MessageManager.playerUnmutedBroadcastMessage = "{bprefix}" + ChatColor.GOLD + "{p} has been unmuted";
        MessageManager.playerKickMessage = "{prefix}" + ChatColor.RED + "You have been kicked from the server";
        MessageManager.playerKickBroadcastMessage = "{bprefix}" + ChatColor.RED + "{p}" + ChatColor.GOLD + " has been kicked from the server";

        ArrayList<String> result = new ArrayList<String>();

        manager = new ConfigManager(this);
        config = manager.getNewConfig("config.yml");

        // Empty defaults mean a freshly written config fails the check below and stops the server
        // until the Mongo settings are filled in.
        String uri = "";
        String databaseName = "";
        String BannedCollectionName = "";
        String MutedCollectionName = "";
        String HistoryCollectionName = "";

        config.addDefault("mongoDB-uri", uri);
        config.addDefault("mongoDB-database", databaseName);
        config.addDefault("mongoDB-BannedCollection", BannedCollectionName);
        config.addDefault("mongoDB-MutedCollection", MutedCollectionName);
        config.addDefault("mongoDB-HistoryCollection", HistoryCollectionName);
        config.addDefault("lockDown", lockDown);
        // Section signs are swapped for ampersands so the file holds editable codes; for example
        // ChatColor.DARK_RED + "[" becomes "&4[".
        config.addDefault("prefix", MessageManager.prefix.replace("§", "&"));
        config.addDefault("broadcastPrefix", MessageManager.broadcastPrefix.replace("§", "&"));
        config.addDefault("staffChatPrefix", MessageManager.staffChatPrefix.replace("§", "&"));
        config.addDefault("silentPrefix", MessageManager.silentPrefix.replace("§", "&"));
        config.addDefault("playerBannedMessage", MessageManager.playerBannedMessage.replace("§", "&"));
        config.addDefault("playerBannedBroadcastMessage", MessageManager.playerBannedBroadcastMessage.replace("§", "&"));
        config.addDefault("playerMutedMessage", MessageManager.playerMutedMessage.replace("§", "&"));
        config.addDefault("playerMutedBroadcastMessage", MessageManager.playerMutedBroadcastMessage.replace("§", "&"));
        config.addDefault("playerUnbannedBroadcastMessage", MessageManager.playerUnbannedBroadcastMessage.replace("§", "&"));
        config.addDefault("playerUnmutedMessage", MessageManager.playerUnmutedMessage.replace("§", "&"));
        config.addDefault("playerUnmutedBroadcastMessage", MessageManager.playerUnmutedBroadcastMessage.replace("§", "&"));
        config.addDefault("playerKickMessage", MessageManager.playerKickMessage.replace("§", "&"));
        config.addDefault("playerKickBroadcastMessage", MessageManager.playerKickBroadcastMessage.replace("§", "&"));

        // Copying defaults makes keys absent from the file read back the values added above.
        config.options().copyDefaults(true);
        config.defaultSaveConfig();

        // Values are read only after the defaults are in place, so each getString here finds a
        // value even when the key was missing from the file.
        lockDown = config.getBoolean("lockDown");
        // Prefixes lose all four placeholders, so a prefix cannot pull in another prefix, a name
        // or a time; for example "&c{p}Punish" becomes red "Punish".
        MessageManager.prefix = ChatColor.translateAlternateColorCodes('&', config.getString("prefix")).replace("{prefix}", "").replace("{bprefix}", "").replace("{p}", "").replace("{t}", "");
        MessageManager.broadcastPrefix = ChatColor.translateAlternateColorCodes('&', config.getString("broadcastPrefix")).replace("{prefix}", "").replace("{bprefix}", "").replace("{p}", "").replace("{t}", "");
        MessageManager.staffChatPrefix = ChatColor.translateAlternateColorCodes('&', config.getString("staffChatPrefix")).replace("{prefix}", "").replace("{bprefix}", "").replace("{p}", "").replace("{t}", "");
        MessageManager.silentPrefix = ChatColor.translateAlternateColorCodes('&', config.getString("silentPrefix")).replace("{prefix}", "").replace("{bprefix}", "").replace("{p}", "").replace("{t}", "");
        MessageManager.playerBannedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerBannedMessage"));
        MessageManager.playerBannedBroadcastMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerBannedBroadcastMessage"));
        MessageManager.playerMutedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerMutedMessage"));
        MessageManager.playerMutedBroadcastMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerMutedBroadcastMessage"));
        // Unban and unmute broadcasts carry no time, so {t} is removed; the personal unmute and
        // kick messages also lose {p}.
        MessageManager.playerUnbannedBroadcastMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerUnbannedBroadcastMessage")).replace("{t}", "");
        MessageManager.playerUnmutedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerUnmutedMessage")).replace("{t}", "").replace("{p}", "");
        MessageManager.playerUnmutedBroadcastMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerUnmutedBroadcastMessage")).replace("{t}", "");
        MessageManager.playerKickMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerKickMessage")).replace("{t}", "").replace("{p}", "");
        MessageManager.playerKickBroadcastMessage = ChatColor.translateAlternateColorCodes('&', config.getString("playerKickBroadcastMessage")).replace("{t}", "");

        uri = config.getString("mongoDB-uri");
        databaseName = config.getString("mongoDB-database");
        BannedCollectionName = config.getString("mongoDB-BannedCollection");
        MutedCollectionName = config.getString("mongoDB-MutedCollection");
        HistoryCollectionName = config.getString("mongoDB-HistoryCollection");

        // Any one empty Mongo setting stops startup.
        if (uri.equals("") || databaseName.equals("") || BannedCollectionName.equals("") || MutedCollectionName.equals("") || HistoryCollectionName.equals("")) {
            MessageManager.consoleBad("Invalid MongoDB information. Shutting down");
            getServer().shutdown();
            return null;
        }

        // Order must match the parameter order of initMongoDB, which onEnable reads by index.
        result.add(uri);
        result.add(databaseName);
        result.add(BannedCollectionName);
        result.add(MutedCollectionName);
        result.add(HistoryCollectionName);

        return result;
    }

    /**
     * Scans every ban record on an async task and deletes those whose end is now or past; records
     * marked -1 never expire and are kept.
     */
    public void updateBans() {
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            MongoCursor<Document> iterator = mongoDB.getBannedCollection().find().iterator();
            while (iterator.hasNext()) {
                Document doc = iterator.next();
                long end = doc.getLong("end");
                if (end == -1) continue;
                long now = Utils.getUTCTimeMillis();
                long diff = end - now;
                if (diff <= 0) {
                    // The whole document is the delete filter, so it matches that exact record.
                    mongoDB.getBannedCollection().deleteOne(doc);
                }
            }
        });
    }

    /**
     * Same sweep as updateBans, applied to the muted collection.
     */
    public void updateMutes() {
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            MongoCursor<Document> iterator = mongoDB.getMutedCollection().find().iterator();
            while (iterator.hasNext()) {
                Document doc = iterator.next();
                long end = doc.getLong("end");
                if (end == -1) continue;
                long now = Utils.getUTCTimeMillis();
                long diff = end - now;
                if (diff <= 0) {
                    mongoDB.getMutedCollection().deleteOne(doc);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and checks only the uuid record, leaving any ip record
     * untouched; it returns quietly when no record exists or the ban is permanent.
     */
    public void updateBan(OfflinePlayer player) {
        Document filter = new Document("uuid", player.getUniqueId().toString());
        Document ban = mongoDB.getBannedCollection().find(filter).first();
        if (ban == null) return;
        long end = ban.getLong("end");
        if (end == -1) return;
        long now = Utils.getUTCTimeMillis();
        long diff = end - now;
        if (diff <= 0) {
            mongoDB.getBannedCollection().deleteOne(ban);
        }
    }

    /**
     * Same check as updateBan against the muted collection, again only for the uuid record.
     */
    public void updateMute(OfflinePlayer player) {
        Document filter = new Document("uuid", player.getUniqueId().toString());
        Document mute = mongoDB.getMutedCollection().find(filter).first();
        if (mute == null) return;
        long end = mute.getLong("end");
        if (end == -1) return;
        long now = Utils.getUTCTimeMillis();
        long diff = end - now;
        if (diff <= 0) {
            mongoDB.getMutedCollection().deleteOne(mute);
        }
    }

}
