/*
 * Builds Compounds from formula strings and checks their element counts, molar mass, charge,
 * leading multiplier and printed forms, along with exact-case symbol lookup and rejected formulas.
 */
package chemistry;

import math.Count;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** Compound logs through android.util.Log, so it runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class CompoundTest {
    private static Count count(long n) {
        return new Count(n);
    }

    @Test
    public void readsCountsMassAndCharge() throws ParseException {
        // A parenthesised group is multiplied by the digit after it: (OH)2 gives O 2 and H 2.
        Compound lime = new Compound("Ca(OH)2");
        assertEquals(count(1), lime.getCount(ElementLookup.Ca));
        assertEquals(count(2), lime.getCount(ElementLookup.O));
        assertEquals(count(2), lime.getCount(ElementLookup.H));
        // 40.078 + 2×15.999 + 2×1.008 = 74.092.
        assertEquals(74.09, lime.getMass(), 0.005);

        Compound vitriol = new Compound("CuSO4·5H2O");
        // The hydrate's counts add the ·5H2O part: H 5×2 = 10, and O 4 + 5 = 9.
        assertEquals(count(10), vitriol.getCount(ElementLookup.H));
        assertEquals(count(9), vitriol.getCount(ElementLookup.O));
        // With a coefficient other than 1, a hydrate is wrapped in parentheses. A coefficient of 1
        // is omitted, and true prefixes '+'.
        assertEquals("2(CuSO4·5H2O)", vitriol.formatTerm(count(2), false));
        assertEquals("+CuSO4·5H2O", vitriol.formatTerm(count(1), true));
        // A typed leading 2 goes to multiplier and leaves the per-formula counts alone. The
        // balanced coefficient then replaces it in print.
        Compound twoVitriol = new Compound("2CuSO4·5H2O");
        assertEquals(count(2), twoVitriol.multiplier);
        assertEquals(count(1), twoVitriol.getCount(ElementLookup.Cu));
        assertEquals(count(10), twoVitriol.getCount(ElementLookup.H));
        assertEquals("3(CuSO4·5H2O)", twoVitriol.formatTerm(count(3), false));

        assertEquals(count(-2), new Compound("SO4^2-").charge);
        assertEquals(count(-1), new Compound("e^-").charge);
        assertEquals(count(3), new Compound("Me").getCount(ElementLookup.H));

        // toString drops the multiplier, and the counts stay per single formula.
        Compound water = new Compound("2H2O");
        assertEquals(count(2), water.multiplier);
        assertEquals("H2O", water.toString());
        assertEquals(count(2), water.getCount(ElementLookup.H));
        assertEquals("1/2", new Compound("0.5H2O").multiplier.toString());
        // A negative coefficient prints with '-' in place of the '+'.
        assertEquals("-3H2O", water.formatTerm(count(-3), true));
    }

    @Test
    public void looksUpSymbolsByExactCase() {
        assertEquals(ElementLookup.Co, ElementLookup.lookup("Co"));
        assertNull(ElementLookup.lookup("CO"));
        assertEquals("Og", ElementLookup.symbolOf(ElementLookup.values()[117]));
    }

    @Test
    public void rejectsBadFormulas() {
        // An unclosed parenthesis, an unknown symbol and a second decimal point each throw.
        assertThrows(ParseException.class, () -> new Compound("Ca(OH2"));
        assertThrows(ParseException.class, () -> new Compound("H2Xq"));
        assertThrows(ParseException.class, () -> new Compound("H2.3.4O"));
    }
}
