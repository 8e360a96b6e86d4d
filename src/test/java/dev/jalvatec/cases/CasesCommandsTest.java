/*
 * Checks the case commands on the launched server against the real config folder. It covers
 * defaults and legacy-score migration on start, list and info output, dry-run simulation, and
 * reload. Tests that add case files delete them and reload again, so the other tests see only the
 * default example case.
 */
package dev.jalvatec.cases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Server start and /cases, /cases info, /cases simulate, /cases reload, through the host launcher. */
class CasesCommandsTest {
    private static final Path CASES = Game.DIR.resolve("config/jalvatec_cases");

    @Test
    void serverStartWritesDefaultsAndMigratesOnce() throws Exception {
        Game.run("/cases");
        assertTrue(Files.exists(CASES.resolve("example.json")));
        assertTrue(Files.exists(CASES.resolve("auction/config.json")));
        assertTrue(Files.exists(CASES.resolve("auction/prices.json")));
        var server = Launcher.get().server;
        // The coins objective must exist after startup.
        assertNotNull(server.getScoreboard().getObjective("coins"));
        // The migration flag is set after the first start.
        assertTrue(PendingCredits.get(server).migrated());
        // a second start finds the migration done and does not credit new legacy scores
        Game.run("score balance Latecomer 70");
        Launcher.get().restart();
        // Migration credits are keyed by the lowercased player name.
        assertTrue(PendingCredits.get(Launcher.get().server).all().stream()
                .noneMatch(c -> c.key().equals("migration:latecomer")));
    }

    @Test
    void listsAndDescribesCases() throws Exception {
        assertTrue(Game.run("/cases").contains("Пример кейса (example) — 100 монет"));
        String info = Game.run("/cases info example");
        assertTrue(info.contains("Diamond [гарант 1]"), info);
        assertTrue(info.contains("Гарант: 0/10"), info);
        assertTrue(Game.run("/cases info nope").contains("Нет такого кейса"));
        // Tab completion offers the loaded case ids after "/cases info ".
        assertTrue(Game.run("complete /cases info ").contains("[complete] example"));
        Files.writeString(CASES.resolve("gems.json"), """
                {"name": "Самоцветы", "price": 2, "currency": "deluxe", "items": [
                  {"stack": {"id": "minecraft:emerald", "count": 1}, "weight": 1}]}""");
        Game.run("/cases reload");
        // Steve's deluxe balance is read before opening, to check that the 2-deluxe price is
        // deducted.
        long deluxe = Economy.deluxe(Launcher.get().server.getPlayerList().getPlayerByName("Steve"));
        String out = Game.run("/cases", "/cases info gems", "/cases open gems");
        // The temporary case is removed before the assertions, so a failure leaves no extra file
        // behind.
        Files.delete(CASES.resolve("gems.json"));
        Game.run("/cases reload");
        assertTrue(out.contains("Самоцветы (gems) — 2 делюксов") && out.contains("Самоцветы — 2 делюксов"), out);
        assertTrue(out.contains("Осталось делюксов: " + (deluxe - 2)), out);
    }

    @Test
    void simulateNeedsLevelTwo() {
        String table = Game.run("/cases simulate example 1000");
        assertTrue(table.contains("1000 открытий вхолостую"), table);
        // 34.78% is one item's share of the total weight as printed in the table.
        assertTrue(table.contains("(по весу 34.78%)"), table);
        // The dry run leaves the guarantee counter at 0/10.
        assertTrue(Game.run("/cases info example").contains("Гарант: 0/10"));
        String refused = Game.run("join Pleb", "play Pleb", "/cases simulate example 10", "play Steve");
        // A player without level 2 gets "Incorrect argument", and no table is printed.
        assertTrue(refused.contains("Incorrect argument for command"), refused);
        assertFalse(refused.contains("открытий вхолостую"), refused);
    }

    @Test
    void reloadRewritesLegacyRewardsAndSkipsBrokenFiles() throws Exception {
        Files.writeString(CASES.resolve("legacy.json"), """
                {"name": "Старый", "price": 5, "items": [
                  {"command": "scoreboard players add {player} balance 40", "weight": 1}]}""");
        Files.writeString(CASES.resolve("broken.json"), "{\"name\": ");
        String out = Game.run("/cases reload");
        // Two cases load, example and legacy, while the broken file is skipped without failing the
        // reload.
        assertTrue(out.contains("Кейсов загружено: 2"), out);
        // The legacy scoreboard command is rewritten inside the file as a money give for the same
        // 40.
        assertTrue(Files.readString(CASES.resolve("legacy.json")).contains("money give {player} 40 Награда кейса"));
        assertTrue(Game.run("/cases").contains("Старый (legacy)"));
        Files.delete(CASES.resolve("legacy.json"));
        Files.delete(CASES.resolve("broken.json"));
        // With both files gone, only the example case remains.
        assertEquals(1, CaseService.reload(Launcher.get().server));
    }
}
