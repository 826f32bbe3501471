// Stand-in for Paper's io.papermc.paper.ban.BanListType: only the profile ban list exists.
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

public final class BanListType<T> {
    public static final BanListType<ProfileBanList> PROFILE = new BanListType<>();

    private BanListType() {
    }
}
