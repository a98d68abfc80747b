// Stand-in for a Bukkit game server, not a real one: it loads plugins/*.jar, ticks one main thread,
// fires the events that players cause and reads console lines that play the players' part. It has
// no worlds, entities or network.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Run in a server folder: java -cp punish-stubs-1.0-all.jar standin.GameServer. Console lines are
 * a plugin command run as the console, or one of: join NAME ADDRESS, leave NAME, as NAME TEXT,
 * op NAME, deop NAME, tp NAME X Y Z, list, complete COMMAND LINE, stop.
 */
public class GameServer implements Server, BukkitScheduler, PluginManager {

    private final File folder;
    private final File playedFile;
    private final Consumer<String> out;
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    // Keyed by the lower-case name, as names are matched regardless of case.
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, String> played = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "async task");
        thread.setDaemon(true);
        return thread;
    });
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("[console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private volatile boolean running = true;
    private long currentTick;

    /** out receives every line the server prints; it may be called from any thread. */
    public GameServer(File folder, Consumer<String> out) throws IOException {
        this.folder = folder;
        this.out = out;
        // Names that have joined once, kept across restarts.
        this.playedFile = new File(folder, "played.txt");
        if (playedFile.exists()) {
            for (String name : Files.readAllLines(playedFile.toPath())) {
                played.put(name.toLowerCase(), name);
            }
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(new File("."), System.out::println);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, GameServer.class.getClassLoader());
            server.load(loader, loader.findResource("plugin.yml"));
        }
        Thread stdin = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    server.console(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, "console reader");
        stdin.setDaemon(true);
        stdin.start();
        server.run();
    }

    /**
     * Loads a plugin as a server loads a jar: reads its plugin.yml, creates its main class from the
     * given loader, gives it its name, data folder and commands, and calls onEnable.
     */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader, URL pluginYml) throws Exception {
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, String.class, File.class);
        init.setAccessible(true);
        init.invoke(plugin, this, name, new File(folder, "plugins/" + name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin) { };
            command.setUsage((String) entry.getValue().get("usage"));
            commands.put(entry.getKey().toLowerCase(), command);
        }
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Ticks every 50 ms until shutdown, then disables the plugins. */
    public void run() throws InterruptedException {
        while (running) {
            tick();
            Thread.sleep(50);
        }
        plugins.forEach(JavaPlugin::onDisable);
        workers.shutdownNow();
    }

    /** One tick of the main thread: the console lines that arrived, then the timers that are due. */
    public void tick() {
        for (String line; (line = consoleLines.poll()) != null; ) {
            try {
                handle(line);
            } catch (Exception e) {
                out.accept("Could not run \"" + line + "\": " + e);
            }
        }
        currentTick++;
        for (Timer timer : timers) {
            if (timer.cancelled) {
                timers.remove(timer);
            } else if (currentTick >= timer.next) {
                timer.next = currentTick + timer.period;
                timer.task.run();
            }
        }
    }

    /** Queues a console line for the next tick. */
    public void console(String line) {
        consoleLines.add(line);
    }

    private void handle(String line) throws IOException {
        String[] words = line.split(" ");
        if (commands.containsKey(words[0].toLowerCase())) {
            dispatch(console, line);
            return;
        }
        switch (words[0]) {
            case "join" -> join(words[1], words[2]);
            case "leave" -> online.remove(player(words[1]).getName().toLowerCase());
            case "as" -> as(player(words[1]), line.split(" ", 3)[2]);
            case "op" -> ops.add(words[1].toLowerCase());
            case "deop" -> ops.remove(words[1].toLowerCase());
            case "tp" -> player(words[1]).teleport(new Location(null, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "list" -> online.values().forEach(player -> out.accept(player.getName() + " " + player.getAddress().getAddress().getHostAddress()
                    + " " + player.location.getX() + " " + player.location.getY() + " " + player.location.getZ()));
            case "complete" -> complete(line.substring("complete ".length()));
            case "stop" -> shutdown();
            case "" -> { }
            default -> out.accept("Unknown command: " + words[0]);
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private void join(String name, String address) throws IOException {
        // Only PlayerLoginEvent is fired here. Bukkit also fires pre-login and join events, and
        // this code always uses port 25565.
        StandInPlayer player = new StandInPlayer(name, offlineUuid(name), new InetSocketAddress(InetAddress.getByName(address), 25565));
        PlayerLoginEvent event = new PlayerLoginEvent(player, "localhost", player.address.getAddress(), player.address.getAddress());
        callEvent(event);
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out.accept(name + " could not join: " + event.getKickMessage());
            return;
        }
        online.put(name.toLowerCase(), player);
        if (played.putIfAbsent(name.toLowerCase(), name) == null) {
            Files.writeString(playedFile.toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        out.accept(name + " joined");
    }

    // Text starting with "/" is a command, anything else chat.
    private void as(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, event.getMessage().substring(1));
            }
            return;
        }
        // This chat event is fired on the tick thread with async set to false. Bukkit fires it
        // from a separate chat thread for messages that players send.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, text, new LinkedHashSet<>(online.values()));
        callEvent(event);
        if (!event.isCancelled()) {
            String message = "<" + player.getName() + "> " + event.getMessage();
            event.getRecipients().forEach(recipient -> recipient.sendMessage(message));
            console.sendMessage(message);
        }
    }

    // A line ending in a space completes an empty last argument.
    private void complete(String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        out.accept(String.valueOf(command.tabComplete(console, parts[0], Arrays.copyOfRange(parts, 1, parts.length))));
    }

    /** Hands the event to the matching handlers in priority order. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.annotation.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                out.accept("Could not pass " + event.getClass().getSimpleName() + " to " + handler.method.getName() + ": " + e.getCause());
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so handlers are not tied to a plugin and no check is
        // made that the plugin is enabled, where Bukkit throws for a disabled plugin. Only public
        // methods are scanned here, while Bukkit also picks up the listener class's own non-public
        // handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, annotation));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = workers.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Timer timer = new Timer(task, currentTick + delay, period);
        timers.add(timer);
        return timer;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a copy taken at the time of the call. Bukkit returns a read-only view that
        // follows later joins and leaves.
        return new ArrayList<>(online.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer player = online.get(name.toLowerCase());
        if (player != null) {
            return player;
        }
        String known = played.getOrDefault(name.toLowerCase(), name);
        // This always derives the offline-mode UUID from the name and never looks the name up, as
        // an online-mode Bukkit server does.
        return new StandInPlayer(known, offlineUuid(known), null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) {
            return player;
        }
        String name = played.values().stream().filter(known -> offlineUuid(known).equals(id)).findFirst().orElse(null);
        return new StandInPlayer(name, id, null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.uuid.equals(id)).findFirst().orElse(null);
    }

    @Override
    public int broadcastMessage(String message) {
        List<CommandSender> recipients = getRecipients();
        recipients.forEach(recipient -> recipient.sendMessage(message));
        return recipients.size();
    }

    @Override
    public int broadcast(String message, String permission) {
        int count = 0;
        for (CommandSender sender : getRecipients()) {
            if (sender.hasPermission(permission)) {
                sender.sendMessage(message);
                count++;
            }
        }
        return count;
    }

    private List<CommandSender> getRecipients() {
        List<CommandSender> recipients = new ArrayList<>(online.values());
        recipients.add(console);
        return recipients;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Stops the main loop; safe from any thread, onEnable included. */
    @Override
    public void shutdown() {
        running = false;
    }

    // The UUID an offline-mode server gives a name.
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private static final class Timer implements BukkitTask {
        private final Runnable task;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        private Timer(Runnable task, long next, long period) {
            this.task = task;
            this.next = next;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** A player known by name; online while it is the object kept in the online map. */
    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private Location location = new Location(null, 0, 64, 0);

        private StandInPlayer(String name, UUID uuid, InetSocketAddress address) {
            this.name = name;
            this.uuid = uuid;
            this.address = address;
        }

        @Override
        public boolean isOnline() {
            return name != null && online.get(name.toLowerCase()) == this;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean hasPlayedBefore() {
            return name != null && played.containsKey(name.toLowerCase());
        }

        @Override
        public Player getPlayer() {
            return isOnline() ? this : null;
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // The permission name is ignored and only op status counts. On Bukkit, a permission's
            // declared default or a permissions plugin can also grant or deny it.
            return name != null && ops.contains(name.toLowerCase());
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public void kickPlayer(String message) {
            // This removes the player without firing a kick or quit event, both of which Bukkit
            // fires when it kicks someone.
            if (isOnline()) {
                online.remove(name.toLowerCase());
                out.accept(name + " was kicked: " + message);
            }
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public boolean teleport(Location location) {
            this.location = location;
            return true;
        }
    }
}
