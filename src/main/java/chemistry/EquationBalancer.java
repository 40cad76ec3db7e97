/*
 * Splits an equation string into signed reactant and product terms, with reaction conditions set
 * aside. It then balances the terms as a homogeneous linear system over exact fractions. The
 * constructor uses the caller's per-character flags to choose separators and condition text, and
 * builds each term as a Compound. balance() fills every Ingredient.coefficient, so it must run
 * before those coefficients are read or toString() prints the equation. After a false return the
 * coefficients are left untouched.
 */
package chemistry;

import math.Count;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Balances one equation row. Terms left of '→' are reactants, terms right of it products; a term
 * after a '-' counts against its side. Coefficients are found exactly, in Count.
 */
public class EquationBalancer
{
    /**
     * One term of the equation. coefficient is the balanced coefficient with the term's sign.
     */
    public static class Ingredient
    {
        public Compound compound;
        public long coefficient;
        public boolean reactant;
        //-1 for a term after a '-'
        int sign;

        Ingredient(Compound compound, boolean reactant, int sign)
        {
            this.compound = compound;
            this.reactant = reactant;
            this.sign = sign;
        }
    }

    //true when more than one independent solution exists
    public boolean multiSolution;

    /**
     * Kept in the order the terms appear, so every reactant comes before every product.
     */
    private List<Ingredient> ingredients;
    //reaction conditions written left and right of the arrow
    private String leftCondition;
    private String rightCondition;

    /**
     * signFlags[i] marks a '+' or '-' that separates terms; catalystFlags[i] marks a character of
     * a reaction condition, which belongs to no term.
     */
    public EquationBalancer(String equation, boolean[] signFlags, boolean[] catalystFlags) throws ParseException
    {
        // conditions[0] gathers condition text met before the arrow, and conditions[1] the text
        // after it.
        ingredients = new ArrayList<>();
        StringBuilder[] conditions = {new StringBuilder(), new StringBuilder()};
        StringBuilder term = new StringBuilder();
        boolean reactant = true;
        int sign = 1;
        // The loop runs one step past the end, with a virtual '→' there, to flush the last term.
        // For "H2+O2→H2O", the '+' at index 2 flushes H2, the arrow at index 5 flushes O2 and
        // switches to products, and the virtual arrow at index 9 flushes H2O.
        for (int i = 0; i <= equation.length(); i++)
        {
            char c = i < equation.length() ? equation.charAt(i) : '→';
            // A flagged condition character bypasses the term builder, so it never ends or splits
            // a term.
            if (i < catalystFlags.length && catalystFlags[i])
            {
                conditions[reactant ? 0 : 1].append(c);
                continue;
            }
            boolean separator = i < signFlags.length && signFlags[i];
            if (separator || c == '→')
            {
                // Empty runs, such as a leading '+' or an arrow with no terms before it, add no
                // ingredient. A Compound that cannot be parsed throws ParseException out of the
                // constructor.
                if (term.length() > 0)
                    ingredients.add(new Ingredient(new Compound(term.toString()), reactant, sign));
                term.setLength(0);
                // The sign set here applies to the term that starts after this separator. An arrow
                // resets it to +1.
                sign = separator && c == '-' ? -1 : 1;
                // Only a real arrow switches to products. The virtual end arrow just flushes.
                if (c == '→' && i < equation.length())
                    reactant = false;
            }
            else
                term.append(c);
        }
        leftCondition = conditions[0].toString();
        rightCondition = conditions[1].toString();
    }

    /**
     * Finds the smallest whole coefficients, the first non-zero one positive, that conserve every
     * element and the charge. Returns false when only all-zero coefficients do.
     */
    public boolean balance()
    {
        // Each ingredient is one unknown, one column of the matrix.
        int n = ingredients.size();
        // A TreeSet orders enum constants by ordinal, so the rows come in atomic-number order.
        Set<ElementLookup> elements = new TreeSet<>();
        for (Ingredient ingredient : ingredients)
            elements.addAll(ingredient.compound.counts.keySet());

        // One row per element and one for the charge; a product's column is negated.
        List<Count[]> rows = new ArrayList<>();
        for (ElementLookup element : elements)
        {
            Count[] row = new Count[n];
            for (int j = 0; j < n; j++)
                row[j] = columnValue(j, ingredients.get(j).compound.getCount(element));
            rows.add(row);
        }
        Count[] chargeRow = new Count[n];
        for (int j = 0; j < n; j++)
            chargeRow[j] = columnValue(j, ingredients.get(j).compound.charge);
        rows.add(chargeRow);

        // Reduced row echelon form; pivotColumns[r] is the column of row r's pivot.
        List<Integer> pivotColumns = new ArrayList<>();
        int r = 0;
        // Gauss–Jordan elimination. A column with no non-zero entry at or below row r gets no
        // pivot and becomes a free variable.
        for (int col = 0; col < n && r < rows.size(); col++)
        {
            int pivot = r;
            while (pivot < rows.size() && rows.get(pivot)[col].isZero())
                pivot++;
            if (pivot == rows.size())
                continue;
            Count[] pivotRow = rows.get(pivot);
            // Swaps the pivot row up into position r, so that rows.get(k) ends up belonging to
            // pivotColumns.get(k).
            rows.set(pivot, rows.get(r));
            rows.set(r, pivotRow);
            Count lead = pivotRow[col];
            // Scales the pivot row so its leading entry is exactly 1.
            for (int j = 0; j < n; j++)
                pivotRow[j] = Count.divide(pivotRow[j], lead);
            // Clears this column in every other row, above as well as below, which leaves the
            // matrix fully reduced.
            for (int k = 0; k < rows.size(); k++)
            {
                Count[] row = rows.get(k);
                Count factor = row[col];
                if (k == r || factor.isZero())
                    continue;
                for (int j = 0; j < n; j++)
                    row[j] = Count.add(row[j], Count.negate(Count.multiply(factor, pivotRow[j])));
            }
            pivotColumns.add(col);
            r++;
        }

        // With no free column, the only solution is all zeros. With more than one, the ratios are
        // not fixed, so setting every free variable to 1 picks one solution among many.
        int freeCount = n - pivotColumns.size();
        if (freeCount == 0)
            return false;
        multiSolution = freeCount > 1;

        // Every free coefficient is set to 1, and each pivot coefficient follows from its row.
        Count[] solution = new Count[n];
        for (int j = 0; j < n; j++)
            solution[j] = pivotColumns.contains(j) ? new Count(0L) : new Count(1L);
        // In a reduced row the pivot is 1 and the other pivot columns are 0. So pivot = −Σ(free
        // entries × 1). For H2+O2→H2O, the rows become [1,0,−1] and [0,1,−1/2], which gives [1,
        // 1/2, 1].
        for (int k = 0; k < pivotColumns.size(); k++)
        {
            Count value = new Count(0L);
            for (int j = 0; j < n; j++)
            {
                if (!pivotColumns.contains(j))
                    value = Count.add(value, Count.negate(rows.get(k)[j]));
            }
            solution[pivotColumns.get(k)] = value;
        }

        // Scale to the smallest whole numbers with the first non-zero one positive.
        long scale = 1;
        // Builds the lcm of all denominators as scale/gcd·d. For [1, 1/2, 1] it gives 2, so the
        // wholes are [2,1,2].
        for (Count value : solution)
            scale = scale / Count.gcd(scale, value.getDenominator()) * value.getDenominator();
        long[] wholes = new long[n];
        // Starts at 0 because gcd(0,x)=|x|. At least one free value is 1, so the divisor ends
        // non-zero.
        long divisor = 0;
        long firstSign = 0;
        for (int j = 0; j < n; j++)
        {
            wholes[j] = Count.multiply(solution[j], new Count(scale)).getNumerator();
            divisor = Count.gcd(divisor, wholes[j]);
            // Records the sign of the first non-zero whole. Multiplying by it turns the whole
            // vector so its first non-zero entry is positive.
            if (firstSign == 0)
                firstSign = Long.signum(wholes[j]);
        }
        for (int j = 0; j < n; j++)
        {
            Ingredient ingredient = ingredients.get(j);
            // Multiplying by the term's sign makes a term written after '-' store a negative
            // coefficient: CH4+O2-H2O→CO2 stores −2 for H2O.
            ingredient.coefficient = wholes[j] / divisor * firstSign * ingredient.sign;
        }
        return true;
    }

    //a term's count as it stands in the conservation equations
    private Count columnValue(int j, Count count)
    {
        Ingredient ingredient = ingredients.get(j);
        // Reactant columns carry +sign and product columns −sign, so each row's sum equal to zero
        // means conservation. A '-' product therefore lands on the reactant side, and vice versa.
        return Count.multiply(count, new Count(ingredient.reactant ? ingredient.sign : -ingredient.sign));
    }

    public List<Ingredient> getIngredients()
    {
        return ingredients;
    }

    /**
     * The balanced equation: each side's terms through Compound.formatTerm, the conditions kept
     * beside the arrow.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        boolean reactant = true;
        for (Ingredient ingredient : ingredients)
        {
            // Writes the conditions and the arrow just before the first product, and restarts the
            // '+' prefixing for the new side.
            if (reactant && !ingredient.reactant)
            {
                sb.append(leftCondition).append("→").append(rightCondition);
                reactant = false;
                first = true;
            }
            // Passes whether a term is first on its side. Per CompoundTest, true writes a leading
            // sign ('+' or '-').
            sb.append(ingredient.compound.formatTerm(new Count(ingredient.coefficient), !first));
            first = false;
        }
        // With no products at all, the arrow and conditions still close the string.
        if (reactant)
            sb.append(leftCondition).append("→").append(rightCondition);
        return sb.toString();
    }
}
