/*
 * Handles a temporary mute command. It checks the sender, the arguments, the permission and the
 * target, turns a count and a time unit into an end timestamp, and stores a mute document keyed by
 * the target's UUID. onCommand has a silent path, chosen by a trailing "-s", and a public path;
 * the public path also broadcasts each mute to the server. Both paths then mute every other online
 * player on the target's IP address who is not already muted, and finally append the start and end
 * times to the target's history document. onTabComplete suggests values by argument position.
 */
package me.cybelor.punish.commands;

import static me.cybelor.punish.utils.MessageManager.consoleBad;
import static me.cybelor.punish.utils.MessageManager.consoleInfo;
import static me.cybelor.punish.utils.MessageManager.convertToMsg;
import static me.cybelor.punish.utils.MessageManager.playerBad;
import static me.cybelor.punish.utils.MessageManager.playerInfo;
import static me.cybelor.punish.utils.MessageManager.senderBad;
import static me.cybelor.punish.utils.MessageManager.silentInfo;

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
 * Serves as both executor and tab completer, so the argument positions in onTabComplete match
 * those parsed in onCommand: name, count, unit and optional flag.
 */
public class TempMuteCmd implements CommandExecutor, TabCompleter {
    /**
     * Gives access to the plugin's mongoDB holder, whose muted and history collections hold the
     * mute state.
     */
    private Punish plugin;

    public TempMuteCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so the server never prints the command's usage itself; every error goes
     * through the message helpers instead. Checks run in a fixed order and the first failure stops
     * the command: sender type, argument count, permission, player, count, unit, then flag.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders that are neither a player nor the console are ignored without any message.
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) { return true; }
        // Accepts three or four arguments: player, count, unit and an optional silent flag.
        if (args.length < 3 || args.length > 4) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("usage: " + command.getUsage());
            } else {
                playerBad((Player) sender, "usage: " + command.getUsage());
            }
            return true;
        }
        // permissions
        if (!sender.hasPermission("punish.tempmute")) {
            senderBad(sender, "You don't have permission to do that");
            return true;
        }

        // A name that has never joined and is not online is rejected, so a mute is only stored for
        // a known player's UUID.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0] );
        if (!player.hasPlayedBefore() && !player.isOnline()) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("Couldn't find the player");
            } else {
                playerBad((Player) sender, "Couldn't find the player");
            }
            return true;
        }

        int duration;
        try {
            // Integer.valueOf rejects non-numeric text and values outside int range, and both are
            // caught below. For example, "10" gives 10, while "ten" or "9999999999" produce the
            // error message.
            duration = Integer.valueOf(args[1]);
        } catch (NumberFormatException e) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("Duration must be an integer");
            } else {
                playerBad((Player) sender, "Duration must be an integer");
            }
            return true;
        }

        // Zero and negative counts are refused here, so a count such as 0 or -3 never reaches the
        // unit conversion.
        if (duration < 1) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("Duration can't be lower than 1");
            } else {
                playerBad((Player) sender, "Duration can't be lower than 1");
            }
            return true;
        }

        // fromString combines the unit text with the count into a span of time that is added to
        // the current time below; -1 marks an unknown unit.
        long time = TimeUnits.fromString(args[2], duration);
        if (time == -1L) {
            if (sender instanceof ConsoleCommandSender) {
                consoleBad("Couldn't find the TimeUnit");
            } else {
                playerBad((Player) sender, "Couldn't find the TimeUnit");
            }
            return true;
        }

        // calculate end of mute
        long current = Utils.getUTCTimeMillis();
        // end is an absolute timestamp: with current at 1,000,000 and time at 600,000 it is
        // 1,600,000. The same value goes into the muted document and into the history entry.
        long end = current + time;

        // if silent and proper
        if (args.length == 4) {
            // The flag is checked only after the time is computed, so a bad unit is reported
            // before a bad fourth argument.
            if (!args[3].equals("-s")) {
                if (sender instanceof ConsoleCommandSender) {
                    consoleBad("usage: " + command.getUsage());
                } else {
                    playerBad((Player) sender, "usage: " + command.getUsage());
                }
                return true;
            }
            Document mute = new Document("uuid", player.getUniqueId().toString());
            // A UUID that already has a muted document is left unchanged: the old end time is kept
            // and no history entry is added.
            if (plugin.mongoDB.getMutedCollection().find(mute).first() != null) {
                if (sender instanceof ConsoleCommandSender) {
                    consoleInfo(player.getName() + " is already muted");
                } else {
                    playerInfo((Player) sender, player.getName() + " is already muted");
                }
                return true;
            }
            // mute the main player
            mute.append("end", end);
            // The address is recorded only for an online target, cast from the OfflinePlayer;
            // offline targets get "-1" in the ip field.
            if (player.isOnline()) {
                mute.append("ip", ((Player) player).getAddress().getAddress().getHostAddress());
            } else {
                mute.append("ip", "-1");
            }

            // The document is inserted before the shared-IP loop runs, so the target already
            // counts as muted when that loop checks for existing mutes.
            plugin.mongoDB.getMutedCollection().insertOne(mute);
            if (player.isOnline()) {
                ((Player) player).sendMessage(convertToMsg(MessageManager.playerMutedMessage, player, time));
            }

            // notify the sender
            if (sender instanceof ConsoleCommandSender) {
                consoleInfo(player.getName() + " has been muted");
            } else {
                playerInfo((Player) sender, player.getName() + " has been muted");
            }

            // silentInfo is sent on both paths; only the public path also calls
            // Bukkit.broadcastMessage.
            silentInfo(player.getName() + " has been muted by " + sender.getName());

            // also mute the online players that share the main player's ip
            if (player.isOnline()) {
                // Runs only for an online target, since its address is the comparison key. Each
                // other online player with the same host address and no muted document gets its
                // own document with the same end, so all of these mutes expire together. The
                // target is excluded by the equals check and also by the muted lookup, because its
                // document was just inserted.
                for (Player players : Bukkit.getOnlinePlayers()) {
                    if ((players.getAddress().getAddress().getHostAddress().equals(((Player) player).getAddress().getAddress().getHostAddress()))
                            && (plugin.mongoDB.getMutedCollection().find(new Document("uuid", players.getUniqueId().toString())).first() == null)
                            && (!player.equals(players))) {
                        // send message to player
                        players.sendMessage(convertToMsg(MessageManager.playerMutedMessage, players, time));
                        // notify the sender
                        if (sender instanceof ConsoleCommandSender) {
                            consoleInfo(players.getName() + " has been muted");
                        } else {
                            playerInfo((Player) sender, players.getName() + " has been muted");
                        }
                        silentInfo(players.getName() + " has been muted by " + sender.getName());

                        // mute in the database
                        mute = new Document("uuid", players.getUniqueId().toString());
                        mute.append("end", end);
                        mute.append("ip", players.getAddress().getAddress().getHostAddress());
                        plugin.mongoDB.getMutedCollection().insertOne(mute);
                    }
                }
            }

            // add start and end of mute to database
            Document filter = new Document("uuid", player.getUniqueId().toString());
            // The history collection holds one document per UUID, with a "mutes" list of start and
            // end pairs.
            if (plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                // if has already been entered into database
                Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
                // If the existing history document has no "mutes" field, a new list is started so
                // the entry is still recorded.
                ArrayList<BasicBSONObject> mutes = (ArrayList) history.get("mutes");
                if (mutes == null) {
                    mutes = new ArrayList<>();
                }
                mutes.add(new BasicBSONObject("startOfMute", current).append("endOfMute", end));
                history.put("mutes", mutes);
                // The document read again here is used as the filter, so replaceOne matches the
                // stored history document and swaps in the version with the appended entry.
                plugin.mongoDB.getHistoryCollection().replaceOne(plugin.mongoDB.getHistoryCollection().find(filter).first(), history);
            } else {
                // if first entry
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

        // Public path: the same steps as the silent one, plus Bukkit.broadcastMessage for the
        // target and for each shared-IP player.
        Document mute = new Document("uuid", player.getUniqueId().toString());
        if (plugin.mongoDB.getMutedCollection().find(mute).first() != null) {
            if (sender instanceof ConsoleCommandSender) {
                consoleInfo(player.getName() + " is already muted");
            } else {
                playerInfo((Player) sender, player.getName() + " is already muted");
            }
            return true;
        }
        // mute the main player
        mute.append("end", end);
        if (player.isOnline()) {
            mute.append("ip", ((Player) player).getAddress().getAddress().getHostAddress());
        } else {
            mute.append("ip", "-1");
        }
        plugin.mongoDB.getMutedCollection().insertOne(mute);

        // send message to player
        if (player.isOnline()) {
            ((Player) player).sendMessage(convertToMsg(MessageManager.playerMutedMessage, player, time));
        }

        // broadcast the mute
        silentInfo(player.getName() + " has been muted by " + sender.getName());
        // convertToMsg receives the span time rather than the end timestamp, as in the message
        // sent to the target.
        Bukkit.broadcastMessage(convertToMsg(MessageManager.playerMutedBroadcastMessage, player, time));
        // notify the sender
        if (sender instanceof ConsoleCommandSender) {
            consoleInfo(player.getName() + " has been muted");
        } else {
            playerInfo((Player) sender, player.getName() + " has been muted");
        }

        // also mute the online players that share the main player's ip
        if (player.isOnline()) {
            // The same shared-IP pass as in the silent path, except that each extra player's mute
            // is also broadcast.
            for (Player players : Bukkit.getOnlinePlayers()) {
                if ((players.getAddress().getAddress().getHostAddress().equals(((Player) player).getAddress().getAddress().getHostAddress()))
                        && (plugin.mongoDB.getMutedCollection().find(new Document("uuid", players.getUniqueId().toString())).first() == null)
                        && (!player.equals(players))) {
                    // send message to player
                    players.sendMessage(convertToMsg(MessageManager.playerMutedMessage, players, time));
                    // broadcast the mute
                    silentInfo(players.getName() + " has been muted by " + sender.getName());
                    Bukkit.broadcastMessage(convertToMsg(MessageManager.playerMutedBroadcastMessage, players, time));
                    // notify the sender
                    if (sender instanceof ConsoleCommandSender) {
                        consoleInfo(players.getName() + " has been muted");
                    } else {
                        playerInfo((Player) sender, players.getName() + " has been muted");
                    }
                    // mute in the database
                    mute = new Document("uuid", players.getUniqueId().toString());
                    mute.append("end", end);
                    mute.append("ip", players.getAddress().getAddress().getHostAddress());
                    plugin.mongoDB.getMutedCollection().insertOne(mute);
                }
            }
        }

        // add start and end of mute to db
        Document filter = new Document("uuid", player.getUniqueId().toString());
        if (plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
            Document history = plugin.mongoDB.getHistoryCollection().find(filter).first();
            ArrayList<BasicBSONObject> mutes = (ArrayList) history.get("mutes");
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

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // An empty list is returned for senders that are neither player nor console, and for
        // argument counts outside 1 to 4.
        List<String> result = new ArrayList<>();
        if (!(sender instanceof Player) && !(sender instanceof ConsoleCommandSender)) {
            return result;
        }

        if (args.length < 1 || args.length > 4) { return result; }

        if (args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                result.add(p.getName());
            }
        }
        // Position 2, the count, gets no suggestions; position 3 lists the short form of every
        // TimeUnits constant.
        if (args.length == 3) {
            for (TimeUnits units : TimeUnits.values()) {
                result.add(units.shorts);
            }
        }

        if (args.length == 4) {
            result.add("-s");
        }
        return result;
    }
}
