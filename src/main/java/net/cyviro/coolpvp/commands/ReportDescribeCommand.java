/*
 * Handles /rsreportdescribe <id> for players with rsreport.describe. It parses the id, selects
 * that report's player, reason and active flag, and sends them as four grey lines, or sends a
 * not-found message when no row matches. Any exception during the query prints the trace and sends
 * the describe error message.
 */
package net.cyviro.coolpvp.commands;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.cyviro.coolpvp.RSReport;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportDescribeCommand extends Command {

    private final RSReport plugin;

    public ReportDescribeCommand(RSReport plugin) {
        super("rsreportdescribe");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender cmdSender, String[] args) {
        if (!(cmdSender instanceof ProxiedPlayer)) {
            cmdSender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("notPlayerMessage"))));
            return;
        }
        ProxiedPlayer sender = (ProxiedPlayer)cmdSender;
        if (!sender.hasPermission("rsreport.describe")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("noPermissionMessage"))));
            return;
        }

        // Exactly one argument is accepted; any other count gets the usage message.
        if (args.length == 1) {
            int id = 0;
            try {
                // Accepts a signed decimal int; text such as "12a" or a value outside the int
                // range throws NumberFormatException and gets the number-format message.
                id = Integer.valueOf(args[0]);
            } catch (NumberFormatException ex) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxWrongNumberFormatMessage"))));
                return;
            }
            try (Connection conn = this.plugin.createConnection();
                 Statement stmt = conn.createStatement()) {
                // id is an int by now, so the query text is its decimal form; for example, 7 gives
                // "WHERE id = 7".
                ResultSet rs = stmt.executeQuery("SELECT player, reason, active FROM reports_info WHERE id = " + id);
                // id is the primary key, so at most one row can match and one next() call is
                // enough.
                if (rs.next()) {
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "#" + id));
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Player: " + rs.getString("player")));
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Reason: " + rs.getString("reason")));
                    sender.sendMessage(new TextComponent(ChatColor.GRAY + "Is Active: " + rs.getBoolean("active")));
                }
                else {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("reportNotOnDatabaseMessage"))));
                }
                // Closing the Statement at the end of the try also closes this ResultSet if an
                // exception skips this line.
                rs.close();
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakeDescribingReportMessage"))));
            }
        }
        else {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%","/rsreportdescribe <id>"))));
        }
    }
}
