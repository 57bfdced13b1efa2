/*
 * Gives the saved coin total to the shop through coinBase, then buys one item until the limit of
 * two is reached, and finally empties the money and tries another item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shop: the saved coin total is the money; a purchase asks first and takes the price; an item is bought twice at the most; short money refuses. */
public class ShopTest {
    static int money() throws Exception {
        return Emulator.intField("shopMoney");
    }

    @Test
    public void buyingAsksChargesAndStopsAtTwo() throws Exception {
        Emulator.startFirstLevel();
        // Set before the pause menu opens, so the shop shows 5000 on arrival.
        Emulator.setField("coinBase", Integer.valueOf(5000));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14);
        // The fourth row of the pause menu opens the shop, state 26.
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue("the shop", Emulator.waitForState(26));
        Emulator.frames(3);
        assertEquals(5000, money());
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("buying asks first", Emulator.flag("confirmOpen"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(Emulator.flag("confirmOpen"));
        int afterOne = money();
        assertTrue("the price is taken", afterOne < 5000);
        // One press opens the confirmation and the next accepts the second purchase.
        Emulator.keys(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
        assertTrue("the second costs more or the same", money() < afterOne);
        int afterTwo = money();
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse("a third is refused", Emulator.flag("confirmOpen"));
        assertEquals(afterTwo, money());
        // With both fields at zero the money is 0; RIGHT_SOFT returns to the pause menu and FIRE
        // on the row the cursor kept reopens the shop.
        Emulator.setField("moneySpent", Integer.valueOf(0));
        Emulator.setField("coinBase", Integer.valueOf(0));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(14);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitForState(26));
        Emulator.frames(3);
        // Moves to another item, so the refusal comes from money and not from the two-purchase
        // limit.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse("no money: refused", Emulator.flag("confirmOpen"));
        assertEquals("with its notice", GameScreen.getString(0, 175), Emulator.field("statusText"));
    }
}
