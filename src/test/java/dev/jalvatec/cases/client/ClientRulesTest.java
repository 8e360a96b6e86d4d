/*
 * Checks pure client helpers against fixed examples: the bulk case price with tiered discounts,
 * the coin label with its Russian plural forms, the DailyScreen time text and the Ui.Scheme chosen
 * by rarity number or by name. Each test calls the static helper or record method directly, so no
 * screen or game state is involved.
 */
package dev.jalvatec.cases.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.jalvatec.cases.Net;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The client rules the shop, HUD, daily and ratings screens rest on. */
class ClientRulesTest {
    /**
     * Wraps the unit price and the parallel tier lists (counts and percents) in a CaseView with
     * filler values everywhere else, then returns its priceFor(count).
     */
    private static int price(int price, int count, List<Integer> counts, List<Integer> percents) {
        return new Net.CaseView("c", "C", "", "", "RARE", price, "coins", List.of(), List.of(), counts, percents, List.of())
                .priceFor(count);
    }

    @Test
    void priceForTakesTheLargestReachedDiscountRoundedUp() {
        // Reaching 3 cases gives 10% off and reaching 5 gives 15%: 4 × 100 = 400 less 10% is 360,
        // 5 × 100 = 500 less 15% is 425, and one case reaches no tier and pays full price.
        List<Integer> counts = List.of(3, 5), percents = List.of(10, 15);
        assertEquals(100, price(100, 1, counts, percents));
        assertEquals(270, price(100, 3, counts, percents));
        assertEquals(360, price(100, 4, counts, percents));
        assertEquals(425, price(100, 5, counts, percents));
        // 33 less 10% is 29.7, which is rounded up to 30.
        assertEquals(30, price(33, 1, List.of(1), List.of(10)));
        // Tiers listed out of order still resolve to the largest one reached: 10 cases reach both,
        // and 15% off 1000 gives 850.
        assertEquals(850, price(100, 10, List.of(5, 3), List.of(15, 10)));
        // Two cases at 900 000 000 make 1 800 000 000 before the discount, close to the int limit,
        // and 10% off leaves 1 620 000 000.
        assertEquals(1_620_000_000, price(900_000_000, 2, List.of(2), List.of(10)));
    }

    @Test
    void coinsTakeRussianPluralFormsAndSpaceGroups() {
        // Numbers ending in 1 take монета, endings 2 to 4 take монеты and the rest take монет,
        // with 11 to 14 taking монет despite their last digit.
        assertEquals("1 монета", CasesClient.coins(1));
        assertEquals("21 монета", CasesClient.coins(21));
        assertEquals("101 монета", CasesClient.coins(101));
        assertEquals("2 монеты", CasesClient.coins(2));
        assertEquals("24 монеты", CasesClient.coins(24));
        assertEquals("5 монет", CasesClient.coins(5));
        assertEquals("0 монет", CasesClient.coins(0));
        assertEquals("11 монет", CasesClient.coins(11));
        assertEquals("12 монет", CasesClient.coins(12));
        assertEquals("114 монет", CasesClient.coins(114));
        // Thousands are separated by spaces.
        assertEquals("1 234 567 монет", CasesClient.coins(1234567));
        // A negative amount keeps its sign and takes the монет form, even though it ends in 1.
        assertEquals("-1 монет", CasesClient.coins(-1));
    }

    @Test
    void timeShowsHoursMinutesOrSeconds() {
        // 3725 seconds is 1 h 2 min 5 s: with whole hours the text shows hours and zero-padded
        // minutes and drops seconds; under an hour only minutes show, and under a minute only
        // seconds.
        assertEquals("1Ч 02М", DailyScreen.time(3725));
        assertEquals("2М", DailyScreen.time(125));
        assertEquals("59С", DailyScreen.time(59));
        // Zero seconds still shows as 1С.
        assertEquals("1С", DailyScreen.time(0));
        // Hours do not wrap at a day: 90000 seconds is 25 hours.
        assertEquals("25Ч 00М", DailyScreen.time(90000));
    }

    @Test
    void schemesByRarityAndByName() {
        // Rarity numbers outside the known range clamp to the nearest end: −3 gives COMMON and 9
        // gives LEGENDARY.
        assertEquals(Ui.Scheme.COMMON, Ui.Scheme.byRarity(0));
        assertEquals(Ui.Scheme.EPIC, Ui.Scheme.byRarity(3));
        assertEquals(Ui.Scheme.COMMON, Ui.Scheme.byRarity(-3));
        assertEquals(Ui.Scheme.LEGENDARY, Ui.Scheme.byRarity(9));
        // A lower-case name still matches, while an unknown name and null both give DEFAULT.
        assertEquals(Ui.Scheme.RARE, Ui.Scheme.byName("rare"));
        assertEquals(Ui.Scheme.DEFAULT, Ui.Scheme.byName("nope"));
        assertEquals(Ui.Scheme.DEFAULT, Ui.Scheme.byName(null));
    }
}
