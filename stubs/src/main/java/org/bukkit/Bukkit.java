// Stand-in for Paper's org.bukkit.Bukkit: static access to the running stand-in server.
package org.bukkit;

import io.papermc.paper.ban.BanListType;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    /**
     * PROFILE is the only ban list type the stand-in has.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBanList(BanListType<T> type) {
        return (T) server.getProfileBanList();
    }
}
