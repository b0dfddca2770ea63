package com.fenvator.app.sharyshop.data.bonuscards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvator.app.sharyshop.AppHost;
import com.fenvator.app.sharyshop.FriendsHost;
import com.fenvator.app.sharyshop.data.users.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BonusCardDatabaseTest {
    private BonusCardDatabase db;

    @Before
    public void setUp() throws Exception {
        AppHost.dropSingletons();
        db = BonusCardDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private static BonusCard card(Long remoteId, String name, int position, ArrayList<Long> shared) {
        // 1700000001500 has 500 ms; it loads back as 1700000001000, so the stored date keeps whole
        // seconds.
        return new BonusCard(0L, 7L, remoteId, 7L, name, "", "EAN_13", "4006381333931", position,
                new Date(1700000001500L), shared, false, false);
    }

    /**
     * Names come in the order loadAllBonusCards returns them, so comparing these lists checks the
     * order as well.
     */
    private List<String> names(boolean withDeleted) {
        List<String> r = new ArrayList<>();
        for (BonusCard c : db.loadAllBonusCards(withDeleted))
            r.add(c.name);
        return r;
    }

    @Test
    public void aCardWithoutLocalIdTakesTheRowOfItsRemoteId() {
        // The sharing list 12, 7 loads back in that order, so it is kept as given and not sorted.
        BonusCard first = card(5L, "Old", 1, new ArrayList<>(List.of(12L, 7L)));
        assertTrue(db.storeBonusCard(first));
        BonusCard loaded = db.loadAllBonusCards(true).get(0);
        assertEquals(List.of(12L, 7L), loaded.sharedProfileIds);
        assertEquals(1700000001000L, loaded.lastModificationDate.getTime());

        // The new card has local id 0 but the same remote id 5, so it overwrites the first row:
        // one name, the same local id, and its null sharing list replaces the old one instead of
        // keeping it.
        assertTrue(db.storeBonusCard(card(5L, "New", 1, null)));
        assertEquals(List.of("New"), names(true));
        // This also needs storeBonusCard to write the new local id back into the card it was
        // given.
        assertEquals(first.localBonusCardId, db.loadAllBonusCards(true).get(0).localBonusCardId);
        assertNull(db.loadAllBonusCards(true).get(0).sharedProfileIds);
    }

    @Test
    public void aCardSharedWithNoOneLoadsWithAnEmptyList() {
        // An empty sharing list loads as empty, not null, so the two stay apart.
        assertTrue(db.storeBonusCard(card(5L, "Alone", 1, new ArrayList<>())));
        assertEquals(List.of(), db.loadAllBonusCards(false).get(0).sharedProfileIds);
    }

    @Test
    public void storingAllReplacesEveryRowAndARepeatedRemoteIdKeepsTheLast() {
        // This card has no remote id; it is gone after storeAllBonusCards, so that call replaces
        // every row, not only those with remote ids.
        db.storeBonusCard(card(null, "Local", 1, null));
        // Remote id 2 comes twice and only "Bakery 2" remains; it loads before "Gym" because its
        // position, 1, is lower than 2.
        assertTrue(db.storeAllBonusCards(List.of(card(1L, "Gym", 2, null), card(2L, "Bakery", 1, null), card(2L, "Bakery 2", 1, null))));
        assertEquals(List.of("Bakery 2", "Gym"), names(true));
    }

    @Test
    public void aCardSavedWhileASyncRunsIsKept() throws Exception {
        FriendsHost me = FriendsHost.create("card.sync@example.org", "Card");
        Profile profile = new Profile(me.id, "card.sync@example.org", "Card", "s", "h", null);
        BonusCardManager manager = BonusCardManager.getInstance(RuntimeEnvironment.getApplication());
        manager.storeBonusCard(new BonusCard(0L, me.id, null, me.id, "Bakery", "", "EAN_13", "4006381333931", 1, null, null, false, false));
        Thread sync = new Thread(() -> manager.synchronizeWithServer(profile));
        Thread save = new Thread(() -> manager.storeBonusCard(new BonusCard(0L, me.id, null, me.id, "Gym", "", "CODE_128", "GYM-0042", 2, null, null, false, false)));
        synchronized (AppHost.service().state()) {
            sync.start();
            AppHost.waitForHeldRequest();
            save.start();
            // BLOCKED means the save waits on a lock; TERMINATED covers a save that needed none.
            // Either way it has gone as far as it can before the sync is let go.
            AppHost.waitFor(() -> save.getState() == Thread.State.BLOCKED || save.getState() == Thread.State.TERMINATED);
        }
        sync.join();
        save.join();
        assertEquals(List.of("Bakery", "Gym"), names(false));
    }

    @Test
    public void cardsLoadByPositionThenNameAndDeletedOnesOnlyOnRequest() {
        // Position 0 puts this deleted and dirty card first whenever deleted cards are loaded.
        BonusCard gone = card(null, "Gone", 0, null);
        gone.deleted = true;
        gone.dirty = true;
        for (BonusCard c : List.of(card(null, "bakery", 2, null), card(null, "Zoo", 1, null), card(null, "apple", 1, null), gone))
            db.storeBonusCard(c);
        // "apple" and "Zoo" share position 1 and "apple" comes first, though 'Z' (90) sorts before
        // 'a' (97) by code point, so names compare without case.
        assertEquals(List.of("apple", "Zoo", "bakery"), names(false));
        assertEquals(List.of("Gone", "apple", "Zoo", "bakery"), names(true));
        // Only this card was stored with dirty set; the other three were not.
        assertEquals("Gone", db.loadDirtyBonusCards().get(0).name);
        assertEquals(1, db.loadDirtyBonusCards().size());
    }
}
