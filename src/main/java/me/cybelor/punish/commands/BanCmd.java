/*
 * Handles the ban command, for players and the console only, and always returns true. It checks
 * the argument count and permission, then checks that the named player is online or has played
 * before. It inserts a uuid-keyed document into the banned collection held by plugin.mongoDB and
 * kicks the target if online. Any other online player on the same host address who has no ban
 * document is also banned and kicked. It then appends a start/end entry to the target's history
 * document. A second argument "-s" runs the same steps without the public broadcasts; any other
 * second argument only prints usage.
 */
package me.cybelor.punish.commands;

import java.util.ArrayList;
import java.util.List;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;
import me.cybelor.punish.utils.Utils;

import org.bson.BasicBSONObject;
import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BanCmd implements CommandExecutor, TabCompleter {

    /**
     * Used only for plugin.mongoDB, which supplies the banned and history collections that every
     * write in this class goes through.
     */
    private Punish plugin;

    public BanCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * Suppressed for the name-based Bukkit.getOfflinePlayer(String) lookup below, which Bukkit
     * marks deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Other sender kinds, such as command blocks, get no reply; returning true also stops
        // Bukkit from printing its own usage text.
        if(!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) return true;
        //ban takes the player name and an optional "-s" for a silent ban
        if(args.length < 1 || args.length > 2) {
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleBad("usage: " + command.getUsage());
            else MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
            return true;
        }
        if(!sender.hasPermission("punish.ban")) {
            MessageManager.senderBad(sender, "You don't have permission to do that");
            return true;
        }
        OfflinePlayer p = Bukkit.getOfflinePlayer(args[0]);
        // A name the server has never seen still yields an OfflinePlayer, so this check is what
        // rejects unknown names.
        if(!p.hasPlayedBefore() && !p.isOnline()) {
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleBad("Couldn't find the player");
            else MessageManager.playerBad((Player) sender, "Couldn't find the player");
            return true;
        }
        // Taken once, so the history entry's startOfBan is the same instant for the whole command.
        long current = Utils.getUTCTimeMillis();
        // No assignment changes this value, so every ban document, kick message and history entry
        // this command writes carries end -1.
        long end = -1;
        if(args.length == 2) {
            if(args[1].equals("-s")) {
                {
                    // The document starts as uuid-only so it can serve first as the lookup filter;
                    // the appends below turn it into the stored record, which is why the duplicate
                    // check must run before them.
                    Document ban = new Document("uuid", p.getUniqueId().toString());
                    if(plugin.mongoDB.getBannedCollection().find(ban).first() != null) {
                        if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(p.getName() + " is already banned");
                        else MessageManager.playerInfo((Player) sender, p.getName() + " is already banned");
                        return true;
                    }
                    ban.append("end", end);
                    // The address can only be read from a live connection; an offline target gets
                    // "-1" in the ip field.
                    if(p.isOnline()) ban.append("ip", ((Player)p).getAddress().getAddress().getHostAddress());
                    else ban.append("ip", "-1");
                    plugin.mongoDB.getBannedCollection().insertOne(ban);
                }
                if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(p.getName() + " has been banned");
                else MessageManager.playerInfo((Player) sender, p.getName() + " has been banned");
                // Unlike the public path, there is no Bukkit.broadcastMessage here; the ban is
                // still reported through silentInfo with the sender's name.
                MessageManager.silentInfo(p.getName() + " has been banned by " + sender.getName());
                // Only an online target has an address to compare, so alternate accounts are swept
                // only in this case.
                if(p.isOnline()) {
                    ((Player) p).kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, p, end));
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        Document playerWithIp = new Document("uuid", players.getUniqueId().toString());
                        // A player is caught only if they share the target's host address, have no
                        // banned document yet, and are not the target. Example: the target and two
                        // other players share one address, and one of them is already banned; only
                        // the other one is kicked and gets a document.
                        if(players.getAddress().getAddress().getHostAddress().equals(((Player) p).getAddress().getAddress().getHostAddress()) && plugin.mongoDB.getBannedCollection().find(playerWithIp).first() == null && !p.equals(players)) {
                            players.kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, players, end));
                            if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(players.getName() + " has been banned");
                            else MessageManager.playerInfo((Player) sender, players.getName() + " has been banned");
                            MessageManager.silentInfo(players.getName() + " has been banned by " + sender.getName());
                            Document ban = new Document("uuid", players.getUniqueId().toString());
                            ban.append("end", end);
                            ban.append("ip", players.getAddress().getAddress().getHostAddress());
                            // Each caught player gets their own ban document with their address,
                            // but no history entry; history below is written only for the target.
                            plugin.mongoDB.getBannedCollection().insertOne(ban);
                        }
                    }
                }
                {
                    Document filter = new Document("uuid", p.getUniqueId().toString());
                    // The history document is fetched up to three times here; the last fetch is
                    // used as the replaceOne filter, so the whole document is swapped for the copy
                    // with the new entry.
                    if(plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                        Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                        ArrayList<BasicBSONObject> bans = (ArrayList<BasicBSONObject>) history.get("bans");
                        // A history document without a "bans" field starts a fresh list instead of
                        // failing on null.
                        if(bans == null) bans = new ArrayList<>();
                        bans.add(new BasicBSONObject("startOfBan", current).append("endOfBan", end));
                        history.put("bans", bans);
                        plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
                        return true;
                    }
                    // First ban for this uuid: a new history document is created holding a
                    // one-element bans list.
                    ArrayList<BasicBSONObject> bans = new ArrayList<>();
                    BasicBSONObject obj = new BasicBSONObject();
                    obj.put("startOfBan", current);
                    obj.put("endOfBan", end);
                    bans.add(obj);
                    Document history = new Document("uuid", p.getUniqueId().toString());
                    history.append("bans", bans);
                    plugin.mongoDB.getHistoryCollection().insertOne(history);
                    return true;
                }
            }
            // Reached only when the second argument is something other than "-s"; nothing has been
            // written to the database at this point.
            if(sender instanceof ConsoleCommandSender) MessageManager.consoleBad("usage: " + command.getUsage());
            else MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
            return true;
        }
        {
            // Same duplicate check and insert as the silent branch; the duplicate check stops a
            // second document for the same uuid.
            Document ban = new Document("uuid", p.getUniqueId().toString());
            if(plugin.mongoDB.getBannedCollection().find(ban).first() != null) {
                if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(p.getName() + " is already banned");
                else MessageManager.playerInfo((Player) sender, p.getName() + " is already banned");
                return true;
            }
            ban.append("end", end);
            if(p.isOnline()) ban.append("ip", ((Player)p).getAddress().getAddress().getHostAddress());
            else ban.append("ip", "-1");
            plugin.mongoDB.getBannedCollection().insertOne(ban);
        }
        // The public broadcast is the only step that sets this path apart from the silent one.
        Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerBannedBroadcastMessage, p, end));
        if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(p.getName() + " has been banned");
        else MessageManager.playerInfo((Player) sender, p.getName() + " has been banned");
        MessageManager.silentInfo(p.getName() + " has been banned by " + sender.getName());
        if(p.isOnline()) {
            ((Player) p).kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, p, end));
            for (Player players : Bukkit.getOnlinePlayers()) {
                Document playerWithIp = new Document("uuid", players.getUniqueId().toString());
                // Same matching rule as in the silent branch, but here each caught player is also
                // announced through a broadcast.
                if(players.getAddress().getAddress().getHostAddress().equals(((Player) p).getAddress().getAddress().getHostAddress()) && plugin.mongoDB.getBannedCollection().find(playerWithIp).first() == null && !p.equals(players)) {
                    players.kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, players, end));
                    MessageManager.silentInfo(players.getName() + " has been banned by " + sender.getName());
                    Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerBannedBroadcastMessage, players, end));
                    if(sender instanceof ConsoleCommandSender) MessageManager.consoleInfo(players.getName() + " has been banned");
                    else MessageManager.playerInfo((Player) sender, players.getName() + " has been banned");
                    Document ban = new Document("uuid", players.getUniqueId().toString());
                    ban.append("end", end);
                    ban.append("ip", players.getAddress().getAddress().getHostAddress());
                    plugin.mongoDB.getBannedCollection().insertOne(ban);
                }
            }
        }
        {
            // Identical history update to the silent branch: append to an existing bans list or
            // create the history document.
            Document filter = new Document("uuid", p.getUniqueId().toString());
            if(plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                ArrayList<BasicBSONObject> bans = (ArrayList<BasicBSONObject>) history.get("bans");
                if(bans == null) bans = new ArrayList<>();
                bans.add(new BasicBSONObject("startOfBan", current).append("endOfBan", end));
                history.put("bans", bans);
                plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
                return true;
            }
            ArrayList<BasicBSONObject> bans = new ArrayList<>();
            BasicBSONObject obj = new BasicBSONObject();
            obj.put("startOfBan", current);
            obj.put("endOfBan", end);
            bans.add(obj);
            Document history = new Document("uuid", p.getUniqueId().toString());
            history.append("bans", bans);
            plugin.mongoDB.getHistoryCollection().insertOne(history);
            return true;
        }
    }

    /**
     * The first argument suggests online player names. The second suggests only "-s". Nothing is
     * suggested beyond two arguments.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        ArrayList<String> result = new ArrayList<>();
        // Other sender kinds get an empty list, matching the check at the top of onCommand.
        if(!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) return result;
        if(args.length < 1 || args.length > 2) return result;
        // Names are gathered whatever has already been typed in args[0].
        if(args.length == 1) for(Player p : Bukkit.getOnlinePlayers()) {result.add(p.getName());}
        else result.add("-s");
        return result;
    }
}
