/*
 * Tracks a per-player report cooldown on a BungeeCord proxy, keyed by UUID and storing the epoch
 * second the cooldown began. putPlayerInCooldown stamps the time, checkPlayer removes expired
 * entries and says whether the player may act, and getWaitingTime gives the seconds left. A
 * disconnect listener, registered in the constructor, drops the player's entry.
 */
package net.cyviro.coolpvp.commands.cooldown;

import java.util.Hashtable;
import java.util.UUID;

import net.cyviro.coolpvp.RSReport;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ReportCooldown {

    /**
     * Values are whole epoch seconds, so cooldowns have one-second granularity.
     */
    protected Hashtable<UUID, Long> cooldownPlayers = new Hashtable<>();
    protected final long cooldownSeconds;
    protected final RSReport plugin;

    public ReportCooldown(RSReport plugin, long cooldown ){
        this.cooldownSeconds = cooldown;
        this.plugin = plugin;
        ProxyServer.getInstance().getPluginManager().registerListener(this.plugin, new ReportCooldownEvents(this));
    }

    public void putPlayerInCooldown(ProxiedPlayer user){
        long timeInSeconds = System.currentTimeMillis() / 1000;
        cooldownPlayers.put(user.getUniqueId(), timeInSeconds);
    }

    public boolean checkPlayer(ProxiedPlayer player){
        if(!cooldownPlayers.containsKey(player.getUniqueId())) return true;
        else {
            // With cooldownSeconds 60 and a stamp of 1000, the player is free again from second
            // 1060.
            if(System.currentTimeMillis() / 1000 >= cooldownPlayers.get(player.getUniqueId()) + cooldownSeconds) {
                cooldownPlayers.remove(player.getUniqueId());
                return true;
            }
            else return false;
        }
    }
    public long getWaitingTime(ProxiedPlayer player){
        // Needs an entry for the player, as after checkPlayer returned false; at second 1045 this
        // gives 60 - 45 = 15.
        return cooldownSeconds - (System.currentTimeMillis() / 1000 - cooldownPlayers.get(player.getUniqueId()));
    }

    protected class ReportCooldownEvents implements Listener {

        private final ReportCooldown cooldownInst;
        public ReportCooldownEvents(ReportCooldown cooldown){
            cooldownInst = cooldown;
        }

        @EventHandler
        public void onPlayerDisconnect(PlayerDisconnectEvent event){
            if(cooldownInst.cooldownPlayers.containsKey(event.getPlayer().getUniqueId())){
                cooldownInst.cooldownPlayers.remove(event.getPlayer().getUniqueId());
            }
        }
    }
}
