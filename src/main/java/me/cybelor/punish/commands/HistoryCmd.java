/*
 * Answers a staff request for a player's ban or mute history. The history is read from one
 * document per player in the history collection, matched by the player's UUID string. onCommand
 * checks the sender type, the argument shape, the permission and whether the player is known. It
 * then picks the "bans" or "mutes" array and renders it five entries per page, newest first. Each
 * entry shows its start time after Utils.toLocal and its length, or "Eternity" when the end is -1.
 * Every path returns true, so Bukkit never prints the command's usage line by itself.
 */
package me.cybelor.punish.commands;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.cybelor.punish.Punish;
import me.cybelor.punish.utils.MessageManager;
import me.cybelor.punish.utils.Utils;

import org.bson.Document;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Expects a player name, the word bans or mutes, and an optional page number; the usage text shown
 * on errors comes from command.getUsage().
 */
public class HistoryCmd implements CommandExecutor {
    /**
     * Gives access to plugin.mongoDB, whose history collection holds the per-player documents read
     * below.
     */
    private Punish plugin;

    public HistoryCmd(Punish plugin) {
        this.plugin = plugin;
    }

    /**
     * args[0] is the player name, args[1] selects "bans" or "mutes" in any letter case, and
     * args[2] is an optional page number counted from 1. A sender that is neither a player nor the
     * console gets no reply, because the outer check falls straight through to the final return
     * true.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(sender instanceof Player || sender instanceof ConsoleCommandSender) {

            // Only two or three arguments are accepted; fewer or more go to the usage message at
            // the end of the method.
            if(args.length >= 2 && args.length <= 3) {
                // Anything other than bans or mutes is a usage error; console and players are
                // answered through separate MessageManager calls because the player variant takes
                // a Player.
                if(!args[1].equalsIgnoreCase("bans") && !args[1].equalsIgnoreCase("mutes")) {
                    if(sender instanceof ConsoleCommandSender) {
                        MessageManager.consoleBad("usage: " + command.getUsage());
                        return true;
                    }
                    MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                    return true;
                } else if(args[1].equalsIgnoreCase("bans")){
                    // The same permission node guards both the bans branch and the mutes branch.
                    if (sender.hasPermission("punish.staff.history")) {
                        // The target is looked up by name so that offline players can be found;
                        // hasPlayedBefore or isOnline filters out names that have never joined
                        // this server.
                        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
                        if (player.hasPlayedBefore() || player.isOnline()) {
                            // Documents are matched on the UUID in its string form, so the stored
                            // "uuid" field must use that same text form.
                            Document filter = new Document("uuid", player.getUniqueId().toString());
                            // A missing document and a document without a "bans" key both end in
                            // the same "has no bans" reply further down.
                            if (this.plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                                if (this.plugin.mongoDB.getHistoryCollection().find(filter).first().containsKey("bans")){
                                    int bansInPage = 5;
                                    Document history = this.plugin.mongoDB.getHistoryCollection().find(filter).first();
                                    // Unchecked cast: the "bans" value must come back as a list of
                                    // sub-documents, each holding long fields startOfBan and
                                    // endOfBan, and the list is read from its end.
                                    ArrayList<Document> bans = (ArrayList<Document>) history.get("bans");
                                    // The page count is the ceiling of size divided by five. With
                                    // 12 bans, 12 / 5 = 2 with remainder 2, so there are 3 pages;
                                    // with 10 bans there are exactly 2. An empty array gives 0
                                    // pages.
                                    int pages = bans.size() / bansInPage;
                                    if(bans.size() % bansInPage != 0) pages++;
                                    // With no page argument, page 1 is shown; for 12 bans the loop
                                    // reads indexes 11, 10, 9, 8 and 7. If the array is empty, the
                                    // header reads "(1/0)" and no entries follow it.
                                    if (args.length == 2) {
                                        String msg = ChatColor.GOLD + "----------" + ChatColor.WHITE + player.getName() + "s Bans " +
                                                "history: (1/" + pages +")" + ChatColor.GOLD + "----------\n";
                                        // newest entries are listed first
                                        for(int i = 0; i <  Math.min(bansInPage, bans.size()); i++){
                                            Document ban = bans.get(bans.size() - 1 - i);
                                            long start = ban.getLong("startOfBan");
                                            long end = ban.getLong("endOfBan");
                                            long startLocal = Utils.toLocal(start);
                                            // A new formatter is built for each entry, and it
                                            // formats in the JVM's default time zone.
                                            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                            Date startDate = new Date(startLocal);
                                            String startlocalS = sdfDate.format(startDate);
                                            String durationS;
                                            // An end of -1 marks an entry with no end; any other
                                            // end has the start subtracted from it and the
                                            // difference goes to getTimeToString, so both fields
                                            // must be in the same unit.
                                            if(end != -1) {
                                                long duration = end - start;
                                                durationS = MessageManager.getTimeToString(duration);
                                            } else{
                                                durationS = "Eternity";
                                            }
                                            // Each entry adds two lines, "Started at" and
                                            // "Duration", each ending in a newline, and the whole
                                            // page is sent in one sendMessage call.
                                            msg = msg + ChatColor.RESET + "" + ChatColor.RED + "Started at: " + ChatColor.GREEN + ChatColor.BOLD + startlocalS + ChatColor.RED + "\nDuration: " +
                                                    ChatColor.GREEN + ChatColor.BOLD + durationS + "\n";
                                        }
                                        sender.sendMessage(msg);
                                        return true;
                                    } else {
                                        // A non-numeric page such as "two" stops here with an
                                        // error, and Integer.valueOf also rejects numbers beyond
                                        // the int range.
                                        String page = args[2];
                                        int pageI = 0;
                                        try {
                                            pageI = Integer.valueOf(page);
                                        } catch (NumberFormatException e) {
                                            sender.sendMessage(ChatColor.RED + "Page must be a number");
                                            return true;
                                        }
                                        // Pages outside 1..pages are rejected with the valid range
                                        // in the message; with 0 pages every number fails and the
                                        // message reads "between 1 and 0".
                                        if(pageI >= 1 && pageI <= pages) {
                                            String msg = ChatColor.GOLD + "----------" + ChatColor.WHITE + player.getName() + "s Bans " +
                                                    "history: ("+ pageI + "/" + pages +")" + ChatColor.GOLD + "----------\n";
                                            // Runs at most five steps; on the last page fewer
                                            // entries may remain, which the check inside handles.
                                            for (int i = 0; i < Math.min(bansInPage, bans.size()); i++) {
                                                // past the oldest entry: send what was collected, without the trailing newline
                                                if(bans.size() - 1 - i - ((pageI - 1) * bansInPage) < 0){
                                                    if(i > 0){
                                                        msg = msg.substring(0, msg.length() - 1);
                                                    }
                                                    sender.sendMessage(msg);
                                                    return true;
                                                }
                                                // The index is size - 1 - i - (page - 1) * 5. For 12
                                                // bans on page 3, i = 0 gives 1, i = 1 gives 0 and i
                                                // = 2 gives -1, so two entries are shown before the
                                                // early return above.
                                                Document ban = bans.get(bans.size() - 1 - i - ((pageI - 1) * bansInPage));
                                                long start = ban.getLong("startOfBan");
                                                long end = ban.getLong("endOfBan");
                                                long startLocal = Utils.toLocal(start);
                                                SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                                Date startDate = new Date(startLocal);
                                                String startlocalS = sdfDate.format(startDate);
                                                String durationS;
                                                // Same rule as on the first page: -1 means no end,
                                                // otherwise the duration is end minus start.
                                                if(end != -1) {
                                                    long duration = end - start;
                                                    durationS = MessageManager.getTimeToString(duration);
                                                } else{
                                                    durationS = "Eternity";
                                                }
                                                msg = msg + ChatColor.RESET + "" + ChatColor.RED + "Started at: " + ChatColor.GREEN + ChatColor.BOLD + startlocalS + ChatColor.RED + "\nDuration: " +
                                                        ChatColor.GREEN + ChatColor.BOLD + durationS + "\n";

                                            }
                                            // Reached when every step of the loop found an entry,
                                            // for example a full page of five or a history of
                                            // fewer than five. The message keeps its trailing
                                            // newline in this case.
                                            sender.sendMessage(msg);
                                            return true;
                                        } else {
                                            // Also the reply for any page number when the array is
                                            // empty.
                                            sender.sendMessage(ChatColor.RED + "Page must be a between 1 and " + pages);
                                            return true;
                                        }
                                    }
                                } else {
                                    // A document that exists but has no "bans" key is answered
                                    // exactly like having no document at all.
                                    if(sender instanceof ConsoleCommandSender){
                                        MessageManager.consoleBad( player.getName() + " has no bans");
                                        return true;
                                    }
                                    MessageManager.playerBad((Player) sender, player.getName() + " has no bans");
                                    return true;
                                }
                            } else {
                                if(sender instanceof ConsoleCommandSender){
                                    MessageManager.consoleBad( player.getName() + " has no bans");
                                    return true;
                                }
                                MessageManager.playerBad((Player) sender, player.getName() + " has no bans");
                                return true;
                            }

                        } else {
                            // Names the server has never seen, and that are not online, end here.
                            if(sender instanceof ConsoleCommandSender){
                                MessageManager.consoleBad("Couldn't find the player");
                                return true;
                            }
                            MessageManager.playerBad((Player) sender, "Couldn't find the player");
                            return true;
                        }
                    } else{
                        // senderBad takes any CommandSender, so no console/player split is needed
                        // for the permission reply.
                        MessageManager.senderBad(sender, "You don't have permission to do that");
                        return true;
                    }
                } else {
                    // Runs the same steps as the bans branch, but reads the "mutes" array with its
                    // startOfMute and endOfMute fields; only the words in the replies differ.
                    if (sender.hasPermission("punish.staff.history")) {
                        OfflinePlayer player = Bukkit.getOfflinePlayer(args[0]);
                        if (player.hasPlayedBefore() || player.isOnline()) {
                            Document filter = new Document("uuid", player.getUniqueId().toString());
                            if (this.plugin.mongoDB.getHistoryCollection().find(filter).first() != null) {
                                if (this.plugin.mongoDB.getHistoryCollection().find(filter).first().containsKey("mutes")) {
                                    int mutesInPage = 5;
                                    Document history = this.plugin.mongoDB.getHistoryCollection().find(filter).first();
                                    ArrayList<Document> mutes = (ArrayList<Document>) history.get("mutes");
                                    // Same ceiling division: 7 mutes give 7 / 5 = 1, plus 1 for
                                    // the remainder, so 2 pages.
                                    int pages = mutes.size() / mutesInPage;
                                    if (mutes.size() % mutesInPage != 0) pages++;
                                    if (args.length == 2) {
                                        String msg = ChatColor.GOLD + "----------" + ChatColor.WHITE + player.getName() + "s Mutes " +
                                                "history: (1/" + pages + ")" + ChatColor.GOLD + "----------\n";
                                        // newest entries are listed first
                                        for (int i = 0; i < Math.min(mutesInPage, mutes.size()); i++) {
                                            // On the default page, 7 mutes are read at indexes 6,
                                            // 5, 4, 3 and 2.
                                            Document mute = mutes.get(mutes.size() - 1 - i);
                                            long start = mute.getLong("startOfMute");
                                            long end = mute.getLong("endOfMute");
                                            long startLocal = Utils.toLocal(start);
                                            SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                            Date startDate = new Date(startLocal);
                                            String startlocalS = sdfDate.format(startDate);
                                            String durationS;
                                            if (end != -1) {
                                                long duration = end - start;
                                                durationS = MessageManager.getTimeToString(duration);
                                            } else {
                                                durationS = "Eternity";
                                            }
                                            msg = msg + ChatColor.RESET + "" + ChatColor.RED + "Started at: " + ChatColor.GREEN + ChatColor.BOLD + startlocalS + ChatColor.RED + "\nDuration: " +
                                                    ChatColor.GREEN + ChatColor.BOLD + durationS + "\n";
                                        }
                                        sender.sendMessage(msg);
                                        return true;
                                    } else {
                                        String page = args[2];
                                        int pageI = 0;
                                        try {
                                            // A non-numeric page ends the command with an error
                                            // instead of falling back to page 1.
                                            pageI = Integer.valueOf(page);
                                        } catch (NumberFormatException e) {
                                            sender.sendMessage(ChatColor.RED + "Page must be a number");
                                            return true;
                                        }
                                        if (pageI >= 1 && pageI <= pages) {
                                            String msg = ChatColor.GOLD + "----------" + ChatColor.WHITE + player.getName() + "s Mutes " +
                                                    "history: (" + pageI + "/" + pages + ")" + ChatColor.GOLD + "----------\n";
                                            // For 7 mutes on page 2, the index is 7 - 1 - i - 5 =
                                            // 1 - i, so i = 0 and i = 1 add entries and i = 2
                                            // triggers the early return.
                                            for (int i = 0; i < Math.min(mutesInPage, mutes.size()); i++) {
                                                // past the oldest entry: send what was collected, without the trailing newline
                                                if (mutes.size() - 1 - i - ((pageI - 1) * mutesInPage) < 0) {
                                                    if (i > 0) {
                                                        msg = msg.substring(0, msg.length() - 1);
                                                    }
                                                    sender.sendMessage(msg);
                                                    return true;
                                                }
                                                Document mute = mutes.get(mutes.size() - 1 - i - ((pageI - 1) * mutesInPage));
                                                long start = mute.getLong("startOfMute");
                                                long end = mute.getLong("endOfMute");
                                                long startLocal = Utils.toLocal(start);
                                                SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                                Date startDate = new Date(startLocal);
                                                String startlocalS = sdfDate.format(startDate);
                                                String durationS;
                                                // An end of -1 shows "Eternity"; otherwise the end
                                                // minus the start is formatted.
                                                if (end != -1) {
                                                    long duration = end - start;
                                                    durationS = MessageManager.getTimeToString(duration);
                                                } else {
                                                    durationS = "Eternity";
                                                }
                                                msg = msg + ChatColor.RESET + "" + ChatColor.RED + "Started at: " + ChatColor.GREEN + ChatColor.BOLD + startlocalS + ChatColor.RED + "\nDuration: " +
                                                        ChatColor.GREEN + ChatColor.BOLD + durationS + "\n";

                                            }
                                            sender.sendMessage(msg);
                                            return true;
                                        } else {
                                            sender.sendMessage(ChatColor.RED + "Page must be a between 1 and " + pages);
                                            return true;
                                        }
                                    }
                                } else {
                                    // A history document without a "mutes" key gives the same
                                    // reply as a player with no document.
                                    if (sender instanceof ConsoleCommandSender) {
                                        MessageManager.consoleBad(player.getName() + " has no mutes");
                                        return true;
                                    }
                                    MessageManager.playerBad((Player) sender, player.getName() + " has no mutes");
                                    return true;
                                }
                            } else {
                                if (sender instanceof ConsoleCommandSender) {
                                    MessageManager.consoleBad(player.getName() + " has no mutes");
                                    return true;
                                }
                                MessageManager.playerBad((Player) sender, player.getName() + " has no mutes");
                                return true;
                            }

                        } else {
                            if (sender instanceof ConsoleCommandSender) {
                                MessageManager.consoleBad("Couldn't find the player");
                                return true;
                            }
                            MessageManager.playerBad((Player) sender, "Couldn't find the player");
                            return true;
                        }
                    } else {
                        MessageManager.senderBad(sender, "You don't have permission to do that");
                        return true;
                    }
                }
            } else {
                // Reached when the argument count is not two or three.
                if(sender instanceof ConsoleCommandSender) {
                    MessageManager.consoleBad("usage: " + command.getUsage());
                    return true;
                }
                MessageManager.playerBad((Player) sender, "usage: " + command.getUsage());
                return true;
            }
        }
        // Only senders that are neither a player nor the console reach this line, and they receive
        // no message.
        return true;
    }
}
