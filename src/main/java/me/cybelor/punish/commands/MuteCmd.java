/*
 * Handles the mute command: after checking the sender kind, the argument count, the permission and
 * that the named player is known, it writes a record keyed by the player's UUID into the muted
 * collection, then appends a start/end pair to that player's document in the history collection.
 * Without the "-s" second argument the mute is also broadcast to every player; with it, only the
 * sender, the silentInfo channel and the muted players are told. When the target is online, every
 * other online account with the same host address that has no muted record gets its own record and
 * messages too. Both branches run the same steps in nearly the same order, and onTabComplete
 * suggests a name and then the flag.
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

/**
 * Acts as both executor and tab completer for the command, and keeps the plugin only to reach its
 * mongoDB collections.
 */
public class MuteCmd implements CommandExecutor, TabCompleter {

    private Punish plugin;

    public MuteCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, including each rejection, so Bukkit never prints its own usage
     * text; each failure sends its own message and returns early. Senders that are neither a
     * player nor the console fall through to the last return with no reply and no change.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {
            // The count is checked before the permission, so a sender without permission who gives
            // a wrong number of arguments sees the usage instead of the permission error. Accepted
            // forms are a name alone, or a name followed by the flag.
            if (args.length < 1 || args.length > 2) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("usage: " + command.getUsage());
                } else {
                    MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                }
                return true;
            }

            if (!sender.hasPermission("punish.mute")) {
                MessageManager.senderBad(sender, "You don't have permission to do that");
                return true;
            }

            OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);

            // Bukkit.getOfflinePlayer by name returns an object even for a name that never joined,
            // so the target is accepted only if it has played here before or is online now.
            if (!player.hasPlayedBefore() && !player.isOnline()) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("Couldn't find the player");
                } else {
                    MessageManager.playerBad((Player) sender, "Couldn't find the player");
                }
                return true;
            }
            // current becomes the history start stamp; end stays -1 for every mute issued here,
            // since the command takes no duration, and that same -1 goes into the muted record,
            // the history entry and the message text.
            long current = Utils.getUTCTimeMillis();
            long end = -1;
            if (args.length == 2) {
                // Any second argument other than exactly "-s" (case-sensitive) is rejected before
                // anything is read from or written to the database.
                if (!args[1].equals("-s")) {
                    if (sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleBad("usage: " + command.getUsage());
                    } else {
                        MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                    }
                    return true;
                }

                // mute starts as a UUID-only document so it can first serve as the lookup filter
                // and then, once end and ip are appended, become the inserted record.
                Document mute = new Document("uuid", player.getUniqueId().toString());

                // An existing record for this UUID stops the command here with both collections
                // unchanged, so repeating the command creates neither a second record nor a new
                // history entry.
                if (plugin.mongoDB.getMutedCollection().find(mute).first() != null) {
                    if (sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleInfo(player.getName() + " is already muted");
                    } else {
                        MessageManager.playerInfo((Player) sender, player.getName() + " is already muted");
                    }
                    return true;
                }

                mute.append("end", end);

                // The stored ip is the host address string of the live connection; an offline
                // target has no connection, so "-1" is written instead.
                if (player.isOnline()) {
                    mute.append("ip", ((Player) player).getAddress().getAddress().getHostAddress());
                } else {
                    mute.append("ip", "-1");
                }

                plugin.mongoDB.getMutedCollection().insertOne(mute);

                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleInfo(player.getName() + " has been muted");
                } else {
                    MessageManager.playerInfo((Player) sender, player.getName() + " has been muted");
                }
                // Nothing is broadcast in this branch: besides the sender, only silentInfo and the
                // muted players learn of it.
                MessageManager.silentInfo(player.getName() + " has been muted by " + sender.getName());

                if (player.isOnline()) {
                    ((Player) player).sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, player, end));
                    // also mute other online accounts sharing this player's IP
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        // An account qualifies when its host address string equals the target's,
                        // it has no muted record yet, and it is not the target. Each gets its own
                        // record with its own ip and the same end. None of these accounts gets a
                        // history entry, since the history update below uses only the target's
                        // UUID.
                        if (players.getAddress().getAddress().getHostAddress().equals(((Player) player).getAddress().getAddress().getHostAddress())
                                && plugin.mongoDB.getMutedCollection().find(new Document("uuid", players.getUniqueId().toString())).first() == null && !player.equals(players)) {
                            players.sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, players, end));
                            if (sender instanceof ConsoleCommandSender) {
                                MessageManager.consoleInfo(players.getName() + " has been muted");
                            } else {
                                MessageManager.playerInfo((Player) sender, players.getName() + " has been muted");
                            }
                            MessageManager.silentInfo(players.getName() + " has been muted by " + sender.getName());
                            mute = new Document("uuid", players.getUniqueId().toString());
                            mute.append("end", end);
                            mute.append("ip", players.getAddress().getAddress().getHostAddress());
                            plugin.mongoDB.getMutedCollection().insertOne(mute);
                        }
                    }
                }

                // History holds one document per UUID with a mutes list. An existing document gets
                // a {startOfMute, endOfMute} pair appended, with the list created if the field is
                // absent, and is replaced whole, using the document just read as the filter;
                // otherwise a new document with a one-element list is inserted. For a mute at
                // current = 1000 the pair stored is {1000, -1}.
                Document filter = new Document("uuid", player.getUniqueId().toString());
                if (plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                    Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                    ArrayList<BasicBSONObject> mutes = (ArrayList<BasicBSONObject>) history.get("mutes");
                    if (mutes == null) {
                        mutes = new ArrayList<>();
                    }
                    mutes.add(new BasicBSONObject("startOfMute", current).append("endOfMute", end));
                    history.put("mutes", mutes);
                    plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
                } else {
                    ArrayList<BasicBSONObject> mutes = new ArrayList<>();
                    BasicBSONObject obj = new BasicBSONObject();
                    obj.put("startOfMute", current);
                    obj.put("endOfMute", end);
                    mutes.add(obj);
                    Document history = new Document("uuid", player.getUniqueId().toString());
                    history.append("mutes", mutes);

                    plugin.mongoDB.getHistoryCollection().insertOne(history);
                }
                return true;
            } else {
                // The non-silent branch runs the same checks and writes, but it broadcasts the
                // mute to the whole server for the target and for each matched account, and the
                // sender's confirmation comes after that broadcast.
                Document mute = new Document("uuid", player.getUniqueId().toString());

                if (plugin.mongoDB.getMutedCollection().find(mute).first() != null) {
                    if (sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleInfo(player.getName() + " is already muted");
                    } else {
                        MessageManager.playerInfo((Player) sender, player.getName() + " is already muted");
                    }
                    return true;
                }

                mute.append("end", end);

                if (player.isOnline()) {
                    mute.append("ip", ((Player) player).getAddress().getAddress().getHostAddress());
                } else {
                    mute.append("ip", "-1");
                }

                plugin.mongoDB.getMutedCollection().insertOne(mute);

                // Only the target gets the personal message; an offline target is told nothing,
                // and the broadcast, the sender and silentInfo still report the mute.
                if (player.isOnline()) {
                    ((Player) player).sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, player, end));
                }

                MessageManager.silentInfo(player.getName() + " has been muted by " + sender.getName());
                Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerMutedBroadcastMessage, player, end));
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleInfo(player.getName() + " has been muted");
                } else {
                    MessageManager.playerInfo((Player) sender, player.getName() + " has been muted");
                }

                if (player.isOnline()) {

                    // also mute other online accounts sharing this player's IP
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        if (players.getAddress().getAddress().getHostAddress().equals(((Player) player).getAddress().getAddress().getHostAddress())
                                && plugin.mongoDB.getMutedCollection().find(new Document("uuid", players.getUniqueId().toString())).first() == null && !player.equals(players)) {
                            players.sendMessage(MessageManager.convertToMsg(MessageManager.playerMutedMessage, players, end));
                            MessageManager.silentInfo(players.getName() + " has been muted by " + sender.getName());
                            Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerMutedBroadcastMessage, players, end));
                            if (sender instanceof ConsoleCommandSender) {
                                MessageManager.consoleInfo(players.getName() + " has been muted");
                            } else {
                                MessageManager.playerInfo((Player) sender, players.getName() + " has been muted");
                            }
                            mute = new Document("uuid", players.getUniqueId().toString());
                            mute.append("end", end);
                            mute.append("ip", players.getAddress().getAddress().getHostAddress());
                            plugin.mongoDB.getMutedCollection().insertOne(mute);

                        }
                    }
                }

                Document filter = new Document("uuid", player.getUniqueId().toString());
                if (plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                    Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                    ArrayList<BasicBSONObject> mutes = (ArrayList<BasicBSONObject>) history.get("mutes");
                    if (mutes == null) {
                        mutes = new ArrayList<>();
                    }
                    mutes.add(new BasicBSONObject("startOfMute", current).append("endOfMute", end));
                    history.put("mutes", mutes);
                    plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
                } else {
                    ArrayList<BasicBSONObject> mutes = new ArrayList<>();
                    BasicBSONObject obj = new BasicBSONObject();
                    obj.put("startOfMute", current);
                    obj.put("endOfMute", end);
                    mutes.add(obj);
                    Document history = new Document("uuid", player.getUniqueId().toString());
                    history.append("mutes", mutes);

                    plugin.mongoDB.getHistoryCollection().insertOne(history);
                }
                return true;
            }
        }
        return true;
    }


    /**
     * Suggests online players' names for the first argument and "-s" for the second. Any
     * other position gets an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, unlike null, makes Bukkit offer no suggestions, so senders other than a
        // player or the console, and any position past the second, get none.
        ArrayList<String> result = new ArrayList<>();

        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {
            if (args.length < 1 || args.length > 2) {
                return result;
            }

            if (args.length == 1) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    result.add(p.getName());
                }
            } else {
                result.add("-s");
            }
        }
        return result;
    }
}
