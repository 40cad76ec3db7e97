/*
 * Runs EquationBalancer on equation strings, taking the sign and condition flags from an
 * EquationView that holds the same text. It checks the stored signed coefficients, the printed
 * result, the multiSolution flag and the false return when no balance exists.
 */
package chemistry;

import com.calvira.balancer.EquationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The equation's flags come from an EquationView, as in the app. */
@RunWith(RobolectricTestRunner.class)
public class EquationBalancerTest {
    /**
     * The view is given the text first so its flags line up with the string's characters.
     */
    private static EquationBalancer balancer(String equation) throws ParseException {
        EquationView view = new EquationView(RuntimeEnvironment.getApplication());
        view.setText(equation);
        return new EquationBalancer(equation, view.getSignFlags(), view.getCatalystFlags());
    }

    private static EquationBalancer balanced(String equation) throws ParseException {
        EquationBalancer balancer = balancer(equation);
        assertTrue(balancer.balance());
        return balancer;
    }

    private static long[] coefficients(EquationBalancer balancer) {
        List<EquationBalancer.Ingredient> ingredients = balancer.getIngredients();
        long[] result = new long[ingredients.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ingredients.get(i).coefficient;
        return result;
    }

    @Test
    public void balancesChargesAndElectrons() throws ParseException {
        // All coefficients are 1 and none are printed. Charge balances as 3 + (−1) = 2.
        assertEquals("Fe^3++e^-→Fe^2+", balanced("Fe^3++e^-→Fe^2+").toString());
        EquationBalancer redox = balanced("MnO4^-+H^++Fe^2+→Mn^2++Fe^3++H2O");
        // Mn 1 = 1, O 4 = 4, H 8 = 8, Fe 5 = 5, and charge −1 + 8 + 10 = 2 + 15.
        assertArrayEquals(new long[]{1, 8, 5, 1, 5, 4}, coefficients(redox));
        assertTrue(redox.getIngredients().get(2).reactant);
        assertFalse(redox.getIngredients().get(3).reactant);
        assertFalse(redox.multiSolution);
    }

    @Test
    public void keepsHydratesConditionsAndReplacesTypedCoefficients() throws ParseException {
        // O 9 = 4 + 5 forces H2O's 5.
        assertEquals("CuSO4·5H2O→CuSO4+5H2O", balanced("CuSO4·5H2O→CuSO4+H2O").toString());
        // The condition text stays just left of the arrow in the output.
        assertEquals("2KClO3<MnO2>→2KCl+3O2↑", balanced("KClO3<MnO2>→KCl+O2↑").toString());
        // A typed coefficient does not constrain the result; the balanced one replaces it.
        assertEquals("2H2+O2→2H2O", balanced("4H2+O2→H2O").toString());
    }

    @Test
    public void aTermAfterMinusCountsAgainstItsSide() throws ParseException {
        // H2O written after '-' on the left counts as a product, giving CH4+2O2 → CO2+2H2O. Its
        // coefficient is stored as −2.
        EquationBalancer balancer = balanced("CH4+O2-H2O→CO2");
        assertArrayEquals(new long[]{1, 2, -2, 1}, coefficients(balancer));
        assertEquals("CH4+2O2-2H2O→CO2", balancer.toString());
    }

    @Test
    public void marksManySolutionsAndRefusesNone() throws ParseException {
        // Two free columns, each set to 1 before scaling, give this particular solution.
        EquationBalancer many = balanced("H2+O2→H2O+H2O2");
        assertTrue(many.multiSolution);
        assertEquals("4H2+3O2→2H2O+2H2O2", many.toString());
        // H2→O2 conserves nothing non-zero, so balance refuses it.
        assertFalse(balancer("H2→O2").balance());
    }
}
