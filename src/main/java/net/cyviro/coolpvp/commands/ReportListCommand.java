/*
 * Handles "/rsreportlist all" and "/rsreportlist player <name>" for players with rsreport.list.
 * The all form reads the player column of up to ten active reports and shows each distinct name
 * with how many of those rows name it. The player form lists the id and reason of every active
 * report for one name. Each form reads all rows and closes the connection before sending anything,
 * and any exception sends the listing error message.
 */
package net.cyviro.coolpvp.commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.cyviro.coolpvp.RSReport;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportListCommand extends Command {
    private final RSReport plugin;

    public ReportListCommand(RSReport plugin) {
        super("rsreportlist");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender cmdSender, String[] args) {
        if (!(cmdSender instanceof ProxiedPlayer)) {
            cmdSender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("notPlayerMessage"))));
            return;
        }
        ProxiedPlayer sender = (ProxiedPlayer) cmdSender;
        if (!sender.hasPermission("rsreport.list")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("noPermissionMessage"))));
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%","/rsreportlist all or /rsreportlist player"))));
            return;
        }
        if (args[0].equals("all")) {
            try (Connection conn = this.plugin.createConnection();
                 Statement stmt = conn.createStatement()) {
                // LIMIT caps rows, not players, and there is no ORDER BY, so the database picks
                // which ten; if Steve has 12 active reports, the list can show at most "Steve
                // (10)".
                ResultSet rs = stmt.executeQuery("SELECT player FROM reports_info WHERE active = true LIMIT 10");
                // Maps each name to its row count; Hashtable iteration order is not row order, so
                // the output order can differ from the query order. Player is NOT NULL, so no null
                // key reaches put.
                Hashtable<String, Integer> reports = new Hashtable<String, Integer>();
                while (rs.next()) {
                    String name = rs.getString("player");
                    // For rows Alex, Steve, Alex the map ends as Alex=2, Steve=1.
                    if (reports.containsKey(name)) {
                        reports.put(name, reports.get(name) + 1);
                    } else {
                        reports.put(name, 1);
                    }
                }
                rs.close();
                // These explicit closes run before the messages go out; the later close by
                // try-with-resources is a no-op on JDBC objects already closed.
                stmt.close();
                conn.close();
                // Covers both an empty table and a table with no active reports.
                if (reports.size() == 0) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("noActiveReportsMessage"))));
                    return;
                }
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "The ten first active reports:"));
                reports.forEach((playerName, count) -> {
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + playerName + " (" + count + ")"));
                });
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakeListingReportsMessage"))));
            }
            return;
        }
        if (args[0].equals("player")) {
            // The player form needs a name as its second argument.
            if (args.length == 1) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%","/rsreportlist all or /rsreportlist player"))));
                return;
            }
            String name = args[1];
            try (Connection conn = this.plugin.createConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT id, reason FROM reports_info WHERE player = ? and active = true")) {
                stmt.setString(1, name);
                ResultSet rs = stmt.executeQuery();
                List<TextComponent> reportMessages = new ArrayList<TextComponent>();
                while (rs.next()) {
                    // For example, id 5 with reason "fly" becomes "#5 --> Reason: 'fly'".
                    reportMessages.add(new TextComponent(ChatColor.GRAY + "#" + rs.getInt("id") + " --> Reason: '" + rs.getString("reason") + "'"));
                }
                rs.close();
                stmt.close();
                conn.close();
                // Also reached for a name that was never reported, since that query returns no
                // rows.
                if (reportMessages.size() == 0) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("noActiveReportsForSuchPlayerMessage"))));
                    return;
                }
                sender.sendMessage(new TextComponent(ChatColor.GRAY + "The active reports for " + name + ":"));
                for (TextComponent tc : reportMessages) {
                    sender.sendMessage(tc);
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakeListingReportsMessage"))));
            }
            return;
        }
        // Any other first argument, including "All" because equals is case-sensitive, gets the
        // usage message.
        sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%","/rsreportlist all or /rsreportlist player"))));
    }
}
