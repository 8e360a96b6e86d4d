// Stand-in for Minecraft's BanListEntry: creation time, source, optional end and reason of a ban.
package net.minecraft.server.players;

import java.util.Date;

public abstract class BanListEntry<T> {
    private final T user;
    private final Date expires;
    private final String reason;

    /**
     * The created date and source are dropped here, unlike Minecraft, which keeps them.
     */
    public BanListEntry(T user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    public T getUser() { return user; }

    public Date getExpires() { return expires; }

    public String getReason() { return reason; }

    public boolean hasExpired() { return expires != null && expires.before(new Date()); }
}
