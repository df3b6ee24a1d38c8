/*
 * Stand-in for the BungeeCord proxy, which no registry serves: it is not the proxy. It loads the
 * plugin jars of a plugins folder through the API's own PluginManager, lets players join with the
 * permissions they are granted, hands their typed commands on to the PluginManager, and fires
 * PlayerDisconnectEvent when they quit. Every message a player or the console receives is
 * printed with its name. Each other member of the proxy throws UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    // Player names are matched ignoring case, as the proxy does.
    private final Map<String, ProxiedPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<String> received = new ArrayList<>();
    private final CommandSender console = this.sender(CommandSender.class, "CONSOLE", null);

    /**
     * Becomes the proxy instance, then detects, loads and enables the plugins in pluginsFolder.
     */
    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
        this.pluginManager.detectPlugins(pluginsFolder);
        this.pluginManager.loadPlugins();
        this.pluginManager.enablePlugins();
    }

    /**
     * Runs one typed line: "join NAME [PERMISSION...]", "quit NAME", or "NAME /command args" where
     * NAME is a joined player or "console". Returns the messages sent while it ran, each as
     * "NAME: text".
     */
    public List<String> run(String line) {
        this.received.clear();
        String[] words = line.trim().split(" ");
        if (words[0].equals("join")) {
            Set<String> permissions = Set.of(Arrays.copyOfRange(words, 2, words.length));
            this.players.put(words[1], this.sender(ProxiedPlayer.class, words[1], permissions));
        } else if (words[0].equals("quit")) {
            this.pluginManager.callEvent(new PlayerDisconnectEvent(this.players.remove(words[1])));
        } else {
            CommandSender sender = words[0].equals("console") ? this.console : this.players.get(words[0]);
            String command = line.trim().substring(words[0].length()).trim();
            if (!this.pluginManager.dispatchCommand(sender, command.substring(1))) {
                System.out.println(words[0] + " typed a command that no plugin registered: " + command);
            }
        }
        return new ArrayList<>(this.received);
    }

    /**
     * A player or the console. Permissions null grants every permission, as the console has.
     * A player's id is derived from its name, so one who quits and joins again keeps it.
     */
    private <T extends CommandSender> T sender(Class<T> type, String name, Set<String> permissions) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return id;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return id.hashCode();
                case "sendMessage":
                    Object message = args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toLegacyText() : args[0];
                    String text = name + ": " + ChatColor.stripColor(String.valueOf(message));
                    System.out.println(text);
                    this.received.add(text);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        }));
    }

    /**
     * Reads lines from standard input and runs each, until the input ends. The argument is the
     * plugins folder, "plugins" by default.
     */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "plugins"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                proxy.run(line);
            }
        }
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives the key back unchanged and ignores args, while BungeeCord looks the key up in its
        // message bundle and formats it with args.
        return name;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(this.players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return this.players.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return this.console;
    }

    @Override
    public File getPluginsFolder() {
        return this.pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty here, while BungeeCord returns the commands disabled in its config.
        return Collections.emptyList();
    }

    /** The proxy's settings: commands typed are not logged, and nothing else is set. */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (self, method, args) -> {
            if (method.getName().equals("isLogCommands")) {
                return false;
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        // Throws here, while BungeeCord returns the online player with that id, or null.
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TaskScheduler getScheduler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOnlineCount() {
        // Throws here, while BungeeCord returns the number of connected players.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        // Throws here, while BungeeCord sends the message to every connected player.
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
