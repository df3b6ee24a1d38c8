/*
 * Handles /rsreport <player> [reason...]. The sender must be a player with rsreport.use and not be
 * in cooldown, and the target must be online, must not be the sender, and must lack
 * rsreport.immune. The code then inserts a reports_info row with the target's name and either the
 * configured default reason or the remaining arguments joined and cut to 64 characters. On success
 * it confirms to the sender, starts the sender's cooldown unless they hold
 * rsreport.cooldown.immune, and notifies each online player who has rsreport.notify. The cooldown
 * lives in one ReportCooldown per command instance, so it carries across all uses.
 */
package net.cyviro.coolpvp.commands;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.cyviro.coolpvp.RSReport;
import net.cyviro.coolpvp.commands.cooldown.ReportCooldown;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportCommand extends Command {

    private final RSReport plugin;
    /**
     * Created once with the cooldown-time value read at construction, so later changes to that
     * config value do not reach it.
     */
    private final ReportCooldown cooldown;

    public ReportCommand(RSReport plugin) {
        super("rsreport");
        this.plugin = plugin;
        this.cooldown = new ReportCooldown(this.plugin, this.plugin.getConfig().getLong("cooldown-time"));
    }

    @Override
    public void execute(CommandSender cmdSender, String[] args) {
        if (!(cmdSender instanceof ProxiedPlayer)) {
            cmdSender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("notPlayerMessage"))));
            return;
        }
        ProxiedPlayer sender = (ProxiedPlayer)cmdSender;
        if (!sender.hasPermission("rsreport.use")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("noPermissionMessage"))));
            return;
        }
        // The cooldown is checked before the arguments, so a sender in cooldown gets the cooldown
        // message even when the usage is wrong; %TIMELEFT% is filled from getWaitingTime.
        if (!this.cooldown.checkPlayer(sender)) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&',
                this.plugin.getMessagesConfig().getString("cooldownMessage").replace("%TIMELEFT%",String.valueOf(this.cooldown.getWaitingTime(sender))))));
            return;
        }

        // Only zero arguments count as bad usage; a single argument means the default reason is
        // used.
        if (args.length < 1) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("invalidSyntaxMessage").replace("%USAGE%","/rsreport <player> <reason>"))));
            return;
        }

        // Looks up only players connected to this proxy, so an offline name yields null and cannot
        // be reported.
        ProxiedPlayer target = this.plugin.getProxy().getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("cannotReportOfflineMessage"))));
            return;
        }

        if (target.equals(sender)) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("cannotReportSelf"))));
            return;
        }

        if (target.hasPermission("rsreport.immune")) {
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("cannotReportSuchPlayerMessage"))));
            return;
        }

        // One argument means a report with the default reason; the branch below handles a reason
        // given in the arguments.
        if (args.length == 1) {
            boolean success = false;
            try (Connection conn = this.plugin.createConnection();
                 PreparedStatement stmt = conn.prepareStatement("INSERT INTO reports_info (player, reason) VALUES (?, ?)")) {
                stmt.setString(1, target.getName());
                // String.valueOf turns a null default reason into the text "null", so the NOT NULL
                // column still gets a value.
                stmt.setString(2, String.valueOf(this.plugin.getDefaultReason()));
                // Success requires exactly one inserted row; any exception leaves success false
                // and leads to the error message.
                int rowsAffected = stmt.executeUpdate();
                if (rowsAffected == 1) {
                    success = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            if (success) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("successfullyReportedPlayerMessage"))));
                // The cooldown starts only after a successful insert, so a failed report does not
                // lock the sender out.
                if (!sender.hasPermission("rsreport.cooldown.immune")) {
                    this.cooldown.putPlayerInCooldown(sender);
                }
                // Every online player holding rsreport.notify gets the message, with %REPORTED%
                // replaced by the target's name.
                for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                    if (player.hasPermission("rsreport.notify")) {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("notificationMessage").replace("%REPORTED%", target.getName()))));
                    }
                }
            }
            else {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakePlayerWasNotReported"))));
            }
        }

        else if (args.length > 1) {
            boolean success = false;
            // For example, "/rsreport Steve fly hacking" gives the reason "fly hacking".
            String reason = this.getReason(args);
            try (Connection conn = this.plugin.createConnection();
                 PreparedStatement stmt = conn.prepareStatement("INSERT INTO reports_info (player, reason) VALUES (?, ?)")) {
                stmt.setString(1, target.getName());
                // The reason column holds 64 characters, so a longer reason is cut to fit.
                stmt.setString(2, reason.length() > 64 ? reason.substring(0, 64) : reason);
                int rowsAffected = stmt.executeUpdate();
                if (rowsAffected == 1) {
                    success = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
            if (success) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("successfullyReportedPlayerMessage"))));
                if (!sender.hasPermission("rsreport.cooldown.immune")) {
                    this.cooldown.putPlayerInCooldown(sender);
                }
                for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
                    if (player.hasPermission("rsreport.notify")) {
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("notificationMessage").replace("%REPORTED%", target.getName()))));
                    }
                }
            }
            else {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', this.plugin.getMessagesConfig().getString("mistakePlayerWasNotReported"))));
            }
        }
    }

    /**
     * Joins every argument after the first, putting a space after each one, then trims;
     * ["Steve","fly","hacking"] builds "fly hacking " and returns "fly hacking".
     */
    private String getReason(String[] commandArgs) {
        String result = "";
        for (int c = 1; c < commandArgs.length; ++c) {
            result += commandArgs[c];
            result += " ";
        }
        return result.trim();
    }
}
