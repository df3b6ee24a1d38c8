/*
 * Sets up a BungeeCord proxy plugin that keeps player reports in a MySQL table. On enable it
 * copies the bundled config.yml and messages.yml into the data folder when they are missing, loads
 * both, builds a JDBC connection string from the address and database settings, and creates the
 * reports_info table. Only after that does it register the four report commands, each of which
 * holds this plugin instance. The commands read messages and the default reason through the
 * getters here and open a fresh connection for each use through createConnection. Any failure
 * during enable prints the stack trace and unregisters the plugin's commands and listeners.
 */
package net.cyviro.coolpvp;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import net.cyviro.coolpvp.commands.ReportCommand;
import net.cyviro.coolpvp.commands.ReportDescribeCommand;
import net.cyviro.coolpvp.commands.ReportHandleCommand;
import net.cyviro.coolpvp.commands.ReportListCommand;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class RSReport extends Plugin {

    private Configuration config;
    private Configuration messagesConfig;
    private File configurationFile;
    private File messagesConfigurationFile;
    private String mySqlConnectionString;
    private String mySqlUser;
    private String mySqlPassword;
    /**
     * Read from "default-reason"; ReportCommand stores it as the reason when a report is made
     * without one.
     */
    private String defaultReason;

    @Override
    public void onEnable() {
        try {
            if (!this.getDataFolder().exists()) {
                // mkdir creates only the last directory level; if it fails, the file copy below
                // throws and the catch block aborts enabling.
                this.getDataFolder().mkdir();
            }
            this.configurationFile = new File(this.getDataFolder(), "config.yml");
            if (!this.configurationFile.exists()) {
                // The bundled resource is copied only when no file exists, so a server owner's
                // edits survive restarts; Files.copy without options would also throw if the
                // target already existed.
                InputStream configurationResourceStream = this.getResourceAsStream("config.yml");
                Files.copy(configurationResourceStream, this.configurationFile.toPath());
                configurationResourceStream.close();
            }
            this.messagesConfigurationFile = new File(this.getDataFolder(), "messages.yml");
            if (!this.messagesConfigurationFile.exists()) {
                InputStream messagesConfigurationResourceStream = this.getResourceAsStream("messages.yml");
                Files.copy(messagesConfigurationResourceStream, this.messagesConfigurationFile.toPath());
                messagesConfigurationResourceStream.close();
            }
            // Loading happens after both copies, so each file exists at this point.
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.configurationFile);
            this.messagesConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.messagesConfigurationFile);

            this.defaultReason = config.getString("default-reason");

            // Loads the MySQL driver class; if it is not on the classpath, this throws
            // ClassNotFoundException, the catch runs, and no command is registered.
            Class.forName("com.mysql.jdbc.Driver");
            String address = config.getString("address");
            String database = config.getString("database");
            this.mySqlUser = config.getString("user");
            this.mySqlPassword = config.getString("password");
            this.mySqlConnectionString = "jdbc:mysql://" + address + "/" + database;

            // Try-with-resources closes the statement and then the connection, even when the
            // CREATE fails.
            try (Connection conn = this.createConnection();
                 Statement stmt = conn.createStatement()) {
                // The player column holds 16 characters and the reason column 64, which is why
                // ReportCommand cuts reasons at 64; active defaults to true, so new rows count as
                // open reports. IF NOT EXISTS lets this run on every enable.
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS reports_info (" +
                        "id INT AUTO_INCREMENT PRIMARY KEY," +
                        "player VARCHAR(16) NOT NULL," +
                        "reason VARCHAR(64) NOT NULL," +
                        "active BOOLEAN DEFAULT true" +
                        ")");
            }

            // Commands are registered only after the table exists; ReportCommand's constructor
            // also reads cooldown-time from the loaded config.
            this.getProxy().getPluginManager().registerCommand(this, new ReportCommand(this));
            this.getProxy().getPluginManager().registerCommand(this, new ReportHandleCommand(this));
            this.getProxy().getPluginManager().registerCommand(this, new ReportListCommand(this));
            this.getProxy().getPluginManager().registerCommand(this, new ReportDescribeCommand(this));

        } catch (Exception e) {
            // Removes any commands already registered before the failure; onDisable is the
            // inherited one, since this class does not override it.
            e.printStackTrace(System.err);
            this.getProxy().getPluginManager().unregisterCommands(this);
            this.getProxy().getPluginManager().unregisterListeners(this);
            this.onDisable();

        }
    }

    public Configuration getConfig() {
        return this.config;
    }

    public Configuration getMessagesConfig() {
        return this.messagesConfig;
    }

    public File getConfigurationFile() {
        return this.configurationFile;
    }

    public File getMessagesConfigurationFile() {
        return this.messagesConfigurationFile;
    }

    public String getMySqlConnectionString() {
        return this.mySqlConnectionString;
    }

    public String getMySqlUser() {
        return this.mySqlUser;
    }

    public String getMySqlPassword() {
        return this.mySqlPassword;
    }

    public String getDefaultReason() {
        return this.defaultReason;
    }


    /**
     * Each call opens a new connection that the caller must close; every caller shown does this
     * with try-with-resources.
     */
    public Connection createConnection() throws SQLException {
        return DriverManager.getConnection(this.mySqlConnectionString, this.mySqlUser, this.mySqlPassword);
    }
}
