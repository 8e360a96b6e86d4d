/*
 * Tests temporary bans with scripted console and player commands on the launched server. It also
 * covers the periodic removal of expired entries from the vanilla ban list, and calls the duration
 * parser directly. Each test undoes its own bans: the kicked player is unbanned and the permanent
 * test entry is removed.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.util.Date;

import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserBanListEntry;

import org.junit.jupiter.api.Test;

/** /tempban, /unban and the per-second purge, through the host launcher. */
class BanCommandsTest {

    @Test
    void tempbanKicksBlocksRejoinUntilUnban() {
        String out = Game.run("join Griefer", "console tempban Griefer 30m спам");
        // The kick text carries the end time and then, after a colon, the reason given in the
        // command.
        assertTrue(out.contains("[disconnect Griefer] Вы забанены до "), out);
        assertTrue(out.contains(": спам"), out);
        assertTrue(out.contains("[console] Забанен Griefer до "), out);
        // Rejoining is refused by the vanilla ban check while the entry is still active.
        assertTrue(Game.run("join Griefer").contains("[disconnect Griefer] You are banned"));
        assertTrue(Game.run("console unban Griefer").contains("Unbanned Griefer"));
        assertFalse(Game.run("join Griefer").contains("[disconnect"));
        assertNotNull(Launcher.get().server.getPlayerList().getPlayerByName("Griefer"));
    }

    @Test
    void badDurationsAndLowLevelsAreRefused() {
        for (String bad : new String[] {"0d", "400d", "2x"}) {
            // Zero, an overlong 400 days and an unknown unit all get the same usage hint.
            assertTrue(Game.run("console tempban Nobody " + bad).contains("Срок: 30m, 12h, 3d, 1w"), bad);
        }
        String out = Game.run("join Helper op 2", "play Helper", "/tempban Nobody 1h", "play Steve");
        // A level-2 operator is not offered the command at all, so it requires a higher level.
        assertTrue(out.contains("Unknown or incomplete command"), out);
        assertFalse(out.contains("Забанен"), out);
    }

    @Test
    void expiredBansArePurgedEverySecond() {
        var bans = Launcher.get().server.getPlayerList().getBans();
        var gone = PlayerList.offlineProfile("Gone");
        var forever = PlayerList.offlineProfile("Forever");
        // This expiry is one second in the past, so the purge must drop the entry during the wait.
        bans.add(new UserBanListEntry(gone, null, "test", new Date(System.currentTimeMillis() - 1000), null));
        // A null expiry makes the ban permanent, and the purge must keep it.
        bans.add(new UserBanListEntry(forever, null, "test", null, null));
        Game.run("wait 21");
        assertNull(bans.get(gone));
        assertNotNull(bans.get(forever));
        // Removes the permanent entry so that it does not outlive this test.
        bans.remove(bans.get(forever));
    }

    @Test
    void parseSumsUnitGroupsInAnyCase() {
        // 1 day + 12 hours = 36 h = 129 600 000 ms, and the unit letters match in either case.
        assertEquals(129_600_000L, BanCommands.parse("1d12H"));
        assertEquals(1_800_000L, BanCommands.parse("30m"));
        assertEquals(604_800_000L, BanCommands.parse("1W"));
        // A bare number, a space between groups or empty text all parse to 0, which callers treat
        // as invalid.
        assertEquals(0, BanCommands.parse("12"));
        assertEquals(0, BanCommands.parse("1d 2h"));
        assertEquals(0, BanCommands.parse(""));
    }
}
