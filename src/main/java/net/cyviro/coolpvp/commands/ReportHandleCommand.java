/*
 * Marks reports as handled by setting active to false, for players who have rsreport.handle.
 * "/rsreporthandle <id>" updates one report by id, and "/rsreporthandle player <name>" updates
 * every active report for that name. Both forms touch only rows that are still active, so running
 * a command again on reports already handled affects no rows and sends the mistake message.
 */
package net.cyviro.coolpvp.commands;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import net.cyviro.coolpvp.RSReport;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportHandleCommand extends Command {
    private final RSReport plugin;

    public ReportHandleCommand(RSReport plugin) {
        super("rsreporthandle");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender cmdSender, String[] args) {
        if (!(cmdSender instanceof ProxiedPlayer)) {
            cmdSender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("notPlayerMessage"))));
            return;
        }
        ProxiedPlayer sender = (ProxiedPlayer)cmdSender;
        if (!sender.hasPermission("rsreport.handle")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("noPermissionMessage"))));
            return;
        }

        if (args.length == 1) {
            int id = 0;
            boolean success = false;
            try {
                // Non-numeric or out-of-range text gets the number-format message and stops before
                // any database access.
                id = Integer.valueOf(args[0]);
            } catch (NumberFormatException ex) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxWrongNumberFormatMessage"))));
                return;
            }
            try (Connection conn = this.plugin.createConnection();
                 Statement stmt = conn.createStatement()) {
                // Because of "active = true", a missing id and an id already handled both affect 0
                // rows, and both get the same message as a database error.
                int rowsAffected = stmt.executeUpdate("UPDATE reports_info SET active = false WHERE id = " + id + " and active = true");
                // id is the primary key, so a successful update affects exactly one row.
                if (rowsAffected == 1) {
                    success = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            if (success) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("reportHandledMessage"))));
            }
            else {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakeHandlingReportMessage"))));
            }
        }

        else if (args.length == 2) {
            // The keyword must be exactly "player", case-sensitive; the usage message shown names
            // only the id form.
            if (!args[0].equals("player")) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%", "/rsreporthandle <id>"))));
                return;
            }
            String name = args[1];
            boolean success = false;
            try (Connection conn = this.plugin.createConnection();
                 PreparedStatement stmt = conn.prepareStatement("UPDATE reports_info SET active = false WHERE player = ? and active = true")) {
                stmt.setString(1, name);
                int rowsAffected = stmt.executeUpdate();
                // One name can have many reports, so any positive count succeeds; for example,
                // three active reports give rowsAffected 3.
                if (rowsAffected > 0) {
                    success = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            if (success) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("reportsHandledMessage"))));
            }
            else {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakeHandlingReportsMessage"))));
            }
        }

        else {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%","/rsreporthandle <id>"))));
            return;
        }
    }
}
