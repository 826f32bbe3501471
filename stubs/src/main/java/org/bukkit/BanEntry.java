// Stand-in for Paper's org.bukkit.BanEntry: one entry of a ban list.
package org.bukkit;

import java.util.Date;
import java.util.function.Consumer;

public final class BanEntry<T> {
    private final T target;
    private final String reason;
    private final String source;
    private final Date expiration;
    private final Consumer<BanEntry<T>> remover;

    public BanEntry(T target, String reason, String source, Date expiration, Consumer<BanEntry<T>> remover) {
        this.target = target;
        this.reason = reason;
        this.source = source;
        this.expiration = expiration;
        this.remover = remover;
    }

    public T getBanTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    public String getSource() {
        return source;
    }

    /**
     * Null for a permanent ban.
     */
    public Date getExpiration() {
        return expiration;
    }

    /**
     * Lifts the ban, unless another ban on the same target has replaced this entry since.
     */
    public void remove() {
        remover.accept(this);
    }
}
