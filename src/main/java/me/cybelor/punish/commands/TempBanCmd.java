/*
 * Handles the temporary ban command, whose arguments are a player name, a whole number, a time
 * unit and an optional "-s". After checking each in turn it turns the number and unit into a span
 * through TimeUnits.fromString and stores a record whose end is the current time plus that span in
 * the banned collection. It then kicks the target if it is online and appends a start/end pair to
 * the player's history document. Online accounts that share the target's host address and have no
 * banned record are banned and kicked as well. Without "-s" each ban is broadcast to the server;
 * with it only the sender and silentInfo are told.
 */
package me.cybelor.punish.commands;

import java.util.ArrayList;
import java.util.List;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;
import me.cybelor.punish.utils.TimeUnits;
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
public class TempBanCmd implements CommandExecutor, TabCompleter {

    private Punish plugin;

    public TempBanCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, including each rejection, so Bukkit's own usage text is never
     * shown; senders other than a player or the console get no reply and nothing changes.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {
            // The checks run in this order: argument count, permission, known player, integer
            // duration, duration of at least 1, known unit, then the optional flag. The first
            // failure sends one message and stops before any database access.
            if (args.length < 3 || args.length > 4) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("usage: " + command.getUsage());
                } else {
                    MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                }
                return true;
            }

            if (!sender.hasPermission("punish.tempban")) {
                MessageManager.senderBad(sender, "You don't have permission to do that");
                return true;
            }

            OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);

            // Bukkit.getOfflinePlayer by name returns an object even for a name that never joined,
            // so only a player who has played before or is online now is accepted.
            if (!player.hasPlayedBefore() && !player.isOnline()) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("Couldn't find the player");
                } else {
                    MessageManager.playerBad((Player) sender, "Couldn't find the player");
                }
                return true;
            }

            int duration;

            // Integer.valueOf throws NumberFormatException both for non-digits and for values past
            // the int range, such as "3000000000", so both get the same message.
            try {
                duration = Integer.valueOf(args[1]);
            } catch (NumberFormatException e) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("Duration must be an integer");
                } else {
                    MessageManager.playerBad((Player) sender, "Duration must be an integer");
                }
                return true;
            }

            // Zero and negative counts are refused here, so fromString only ever receives a
            // duration of 1 or more.
            if (duration < 1) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("Duration can't be lower than 1");
                } else {
                    MessageManager.playerBad((Player) sender, "Duration can't be lower than 1");
                }
                return true;
            }

            // fromString combines the unit text and the count into a span and reports an unknown
            // unit as -1, which the next check relies on.
            long time = TimeUnits.fromString(args[2], duration);

            if (time == -1) {
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("Couldn't find the TimeUnit");
                } else {
                    MessageManager.playerBad((Player) sender, "Couldn't find the TimeUnit");
                }
                return true;
            }
            long current = Utils.getUTCTimeMillis();
            // end is an absolute timestamp: if current is 1,000,000 and fromString returns
            // 7,200,000, end is 8,200,000. That end is stored in the banned record and as
            // endOfBan, and current becomes startOfBan.
            long end = current + time;

            if (args.length == 4) {
                // The fourth argument must equal "-s" exactly; since this check runs after the
                // unit lookup, a bad unit is reported ahead of a bad flag.
                if (!args[3].equals("-s")) {
                    if (sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleBad("usage: " + command.getUsage());
                    } else {
                        MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                    }
                    return true;
                }

                // ban is first the UUID-only lookup filter, then gains end and ip and becomes the
                // inserted record.
                Document ban = new Document("uuid", player.getUniqueId().toString());

                // A player who already has a banned record is left as is: nothing is written,
                // kicked or announced, and no history entry is added.
                if (plugin.mongoDB.getBannedCollection().find(ban).first() != null) {
                    if (sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleInfo(player.getName() + " is already banned");
                    } else {
                        MessageManager.playerInfo((Player) sender, player.getName() + " is already banned");
                    }
                    return true;
                }

                ban.append("end", end);

                // The ip is the host address of the live connection, or "-1" when the target is
                // offline and has none.
                if (player.isOnline()) {
                    ban.append("ip", ((Player) player).getAddress().getAddress().getHostAddress());
                } else {
                    ban.append("ip", "-1");
                }

                plugin.mongoDB.getBannedCollection().insertOne(ban);

                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleInfo(player.getName() + " has been banned");
                } else {
                    MessageManager.playerInfo((Player) sender, player.getName() + " has been banned");
                }
                // Nothing is broadcast in this branch; apart from the kick text, the sender and
                // silentInfo are the only ones told, and both are told before the kick.
                MessageManager.silentInfo(player.getName() + " has been banned by " + sender.getName());

                if (player.isOnline()) {
                    // The kick text receives the duration (time), not the end timestamp. The
                    // target is kicked in this block, as in ban: once kicked it is offline, and a
                    // later isOnline check would skip the accounts sharing its address.
                    ((Player) player).kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, player, time));
                    // also ban other online accounts sharing this player's IP
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        // Matching accounts have the same host address string, no banned record
                        // and are not the target. Each is kicked with its own message and gets its
                        // own record with its own ip but the target's end, and none of them gets a
                        // history entry.
                        if (players.getAddress().getAddress().getHostAddress().equals(((Player) player).getAddress().getAddress().getHostAddress())
                                && plugin.mongoDB.getBannedCollection().find(new Document("uuid", players.getUniqueId().toString())).first() == null && !player.equals(players)) {
                            players.kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, players, time));
                            if (sender instanceof ConsoleCommandSender) {
                                MessageManager.consoleInfo(players.getName() + " has been banned");
                            } else {
                                MessageManager.playerInfo((Player) sender, players.getName() + " has been banned");
                            }
                            MessageManager.silentInfo(players.getName() + " has been banned by " + sender.getName());
                            ban = new Document("uuid", players.getUniqueId().toString());
                            ban.append("end", end);
                            ban.append("ip", players.getAddress().getAddress().getHostAddress());
                            plugin.mongoDB.getBannedCollection().insertOne(ban);
                        }
                    }
                }

                // History holds one document per UUID with a bans list. An existing document gets
                // a {startOfBan, endOfBan} pair appended, with the list created if absent, and is
                // replaced whole using the document just read as the filter, so its other fields,
                // such as the mute command's mutes list, are written back with it. A missing
                // document is created with a one-element list.
                Document filter = new Document("uuid", player.getUniqueId().toString());
                if (plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                    Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                    ArrayList<BasicBSONObject> bans = (ArrayList<BasicBSONObject>) history.get("bans");
                    if (bans == null) {
                        bans = new ArrayList<>();
                    }
                    bans.add(new BasicBSONObject("startOfBan", current).append("endOfBan", end));
                    history.put("bans", bans);
                    plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
                } else {
                    ArrayList<BasicBSONObject> bans = new ArrayList<>();
                    BasicBSONObject obj = new BasicBSONObject();
                    obj.put("startOfBan", current);
                    obj.put("endOfBan", end);
                    bans.add(obj);
                    Document history = new Document("uuid", player.getUniqueId().toString());
                    history.append("bans", bans);

                    plugin.mongoDB.getHistoryCollection().insertOne(history);
                }
            } else {
                // The non-silent branch repeats the same checks and writes, but it broadcasts each
                // ban to the server and only then confirms to the sender.
                Document ban = new Document("uuid", player.getUniqueId().toString());

                if (plugin.mongoDB.getBannedCollection().find(ban).first() != null) {
                    if (sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleInfo(player.getName() + " is already banned");
                    } else {
                        MessageManager.playerInfo((Player) sender, player.getName() + " is already banned");
                    }
                    return true;
                }

                ban.append("end", end);

                if (player.isOnline()) {
                    ban.append("ip", ((Player) player).getAddress().getAddress().getHostAddress());
                } else {
                    ban.append("ip", "-1");
                }

                plugin.mongoDB.getBannedCollection().insertOne(ban);

                MessageManager.silentInfo(player.getName() + " has been banned by " + sender.getName());
                Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerBannedBroadcastMessage, player, time));
                if (sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleInfo(player.getName() + " has been banned");
                } else {
                    MessageManager.playerInfo((Player) sender, player.getName() + " has been banned");
                }

                // Here the kick comes after the broadcast and the sender's confirmation, whereas
                // the silent branch tells the sender before kicking.
                if (player.isOnline()) {
                    ((Player) player).kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, player, time));

                    // also ban other online accounts sharing this player's IP
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        if (players.getAddress().getAddress().getHostAddress().equals(((Player) player).getAddress().getAddress().getHostAddress())
                                && plugin.mongoDB.getBannedCollection().find(new Document("uuid", players.getUniqueId().toString())).first() == null && !player.equals(players)) {
                            players.kickPlayer(MessageManager.convertToMsg(MessageManager.playerBannedMessage, players, time));
                            MessageManager.silentInfo(players.getName() + " has been banned by " + sender.getName());
                            Bukkit.broadcastMessage(MessageManager.convertToMsg(MessageManager.playerBannedBroadcastMessage, players, time));
                            if (sender instanceof ConsoleCommandSender) {
                                MessageManager.consoleInfo(players.getName() + " has been banned");
                            } else {
                                MessageManager.playerInfo((Player) sender, players.getName() + " has been banned");
                            }
                            ban = new Document("uuid", players.getUniqueId().toString());
                            ban.append("end", end);
                            ban.append("ip", players.getAddress().getAddress().getHostAddress());
                            plugin.mongoDB.getBannedCollection().insertOne(ban);

                        }
                    }
                }

                Document filter = new Document("uuid", player.getUniqueId().toString());
                if (plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                    Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                    ArrayList<BasicBSONObject> bans = (ArrayList<BasicBSONObject>) history.get("bans");
                    if (bans == null) {
                        bans = new ArrayList<>();
                    }
                    bans.add(new BasicBSONObject("startOfBan", current).append("endOfBan", end));
                    history.put("bans", bans);
                    plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
                } else {
                    ArrayList<BasicBSONObject> bans = new ArrayList<>();
                    BasicBSONObject obj = new BasicBSONObject();
                    obj.put("startOfBan", current);
                    obj.put("endOfBan", end);
                    bans.add(obj);
                    Document history = new Document("uuid", player.getUniqueId().toString());
                    history.append("bans", bans);

                    plugin.mongoDB.getHistoryCollection().insertOne(history);
                }
            }
            return true;
        }
        return true;
    }


    /**
     * Position one suggests online player names. Position two gets nothing, since the duration is
     * a free number. Position three lists each TimeUnits short form, and position four offers
     * "-s".
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list, unlike null, makes Bukkit offer no suggestions, so other sender kinds and
        // positions past the fourth get none.
        ArrayList<String> result = new ArrayList<>();

        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {
            if (args.length < 1 || args.length > 4) {
                return result;
            }

            if (args.length == 1) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    result.add(p.getName());
                }
            }
            if (args.length == 3) {
                // Units are offered in the enum's declaration order, one short form per constant.
                for (TimeUnits unit : TimeUnits.values()) {
                    result.add(unit.shorts);
                }
            }
            if (args.length == 4) {
                result.add("-s");
            }
        }
        return result;
    }
}
