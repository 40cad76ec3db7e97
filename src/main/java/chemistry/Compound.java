/*
 * Parses a chemical formula string into per-element counts, molar mass and ionic charge, and
 * formats it as a term with a coefficient. The public constructor calls the recursive parse at top
 * level; parse tries, in order, the whole string as one element or group, then strips whitespace
 * and arrows, then splits at a '·' adduct, a leading coefficient, a charge suffix, capital-letter
 * boundaries, a trailing coefficient and brackets. Results are built bottom-up with add, addCount,
 * scale and addCharge, each of which changes the receiving compound and returns it, so every parse
 * step starts from a fresh empty Compound. At top level the leading coefficient is kept apart as
 * the multiplier, while nested parsing folds every coefficient into the counts.
 */
package chemistry;

import android.util.Log;

import math.Count;

import java.text.ParseException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Instances are mutable and the building methods return this for chaining, so a compound shared by
 * reference, such as the static groups, should only be read, never used as the receiver of add or
 * scale.
 */
public class Compound
{
    //store the number of particle in the unit
    Map<ElementLookup,Count> counts;
    //the molar mass of the compound
    double mass;
    //store the ionic charge
    Count charge;

    //store the formula (used for displaying without modify)
    String formula;

    //Count used for the compound to form term in equation, not part of compound concept
    Count multiplier;

    //if the compound should be wrapped by a bracket
    boolean bracketed;

    //static compound for common chemical group
    private static Compound methyl;
    private static Compound ethyl;
    private static Compound propyl;
    private static Compound butyl;

    private static Compound phenyl;
    private static Compound benzyl;
    private static Compound acetyl;

    private static Compound water;

    static {
        try {
            // Each group is parsed in nested mode, so it keeps only element counts, mass and
            // charge, with an empty formula and no separate coefficient.
            water = parse("H2O", true).compound;

            methyl = parse("CH3", true).compound;
            ethyl = parse("C2H5", true).compound;
            propyl = parse("C3H7", true).compound;
            butyl = parse("C4H9", true).compound;

            phenyl = parse("C6H5", true).compound;
            benzyl = parse("C7H7", true).compound;
            acetyl = parse("CH3CO", true).compound;
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    //create a compound that represent empty compound
    private Compound()
    {
        // Seed for every parse step: no elements, zero mass and charge, coefficient 1 and no
        // brackets.
        this.formula = "";
        this.counts = new TreeMap<>();
        this.mass = 0;
        this.charge = new Count(0L);
        this.multiplier = new Count(1L);
        this.bracketed = false;
    }
    public Compound(String formula) throws ParseException //the compound from the parsing will only have 1 count
    {
        // These fields must be set before add runs, since add writes into counts and charge;
        // formula starts as the raw input.
        this.formula = formula;
        this.counts = new TreeMap<>();
        this.mass = 0;
        this.charge = new Count(0L);

        // For "2H2O" the top-level parse yields counts H2 O1, count 2 and formula "H2O", so the
        // multiplier becomes 2 while the counts stay per unit.
        ParseResult result = parse(formula, false);
        this.add(result.compound);
        this.multiplier = result.count;
        // Nested results leave the formula empty, so a plain "H2O" keeps the raw input as its
        // formula.
        if (result.compound.formula.length() > 0)
            this.formula = result.compound.formula;
        this.bracketed = result.bracketed;

        Log.i("Compound", "Compound = " + this.formula  + " Cnt = " + multiplier + " Bracket:" + this.bracketed);
    }

    /**
     * count is the top-level coefficient held outside the counts; bracketed tells formatTerm to
     * wrap the formula whenever a coefficient is printed.
     */
    private static class ParseResult
    {
        Compound compound;
        Count count;
        boolean bracketed;

        ParseResult(Compound compound)
        {
            this.compound = compound;
            this.count = new Count(1L);
            bracketed = false;
        }
        ParseResult(Compound compound, Count count)
        {
            this.compound = compound;
            this.count = count;
            bracketed = false;
        }
        ParseResult(Compound compound, boolean bracketed)
        {
            this.compound = compound;
            this.count = new Count(1L);
            this.bracketed = bracketed;
        }
    }

    /**
     * nested is false only for the whole term and every nested call passes true. So inner
     * coefficients multiply the counts, and only the top level yields a separate count and
     * bracketed flag. '·' and a leading coefficient must be handled before splitting at capitals,
     * or "2H2O" would split into "2" and "H2O" and fail.
     */
    private static ParseResult parse(String formula, boolean nested) throws ParseException
    {
        Log.i("Compound", "Parse " + formula);
        //处理空字符串
        if (formula.length() == 0)
            return new ParseResult(new Compound());

        //处理单个元素
        ElementLookup element = ElementLookup.lookup(formula);
        // A string that is exactly one element symbol becomes a count of 1 before any splitting is
        // tried.
        if (element != null)
            return new ParseResult((new Compound()).addCount(element, new Count(1L)));
        //处理电子
        if (formula.equals("e"))
            return new ParseResult(new Compound());

        //处理化合物团
        Compound group = findGroup(formula);
        // The group's counts are copied into a fresh compound with its own map, so later scale or
        // add calls on the result leave the shared group's map alone.
        if (group != null)
            return new ParseResult(new Compound().add(group));

        //去除开头，末尾的空格和箭头
        if (formula.charAt(0) == ' ' || formula.charAt(0) == '\n' || formula.charAt(0) == '\r' || formula.charAt(0) == '=' || formula.charAt(0) == '≡')
            return parse(formula.substring(1), nested);
        char end = formula.charAt(formula.length() - 1);
        // Trailing gas and precipitate arrows are dropped here too, so "CO2↑" parses as "CO2".
        if (end == ' ' || end == '\n' || end == '\r' || end == '=' || end == '≡' || end == '↑' || end == '↓')
            return parse(formula.substring(0, formula.length() - 1), nested);

        // layers[i] is the bracket depth at character i: an opening bracket raises the depth from
        // the next character on, and a closing bracket lowers it at its own position, so both
        // brackets sit at the outer depth. For "(OH)2" the values are 0,1,1,0,0.
        int[] layers = new int[formula.length()];
        layers[0] = 0;
        for (int i = 1; i < formula.length(); i++)
        {
            layers[i] = layers[i - 1];
            char c = formula.charAt(i - 1);
            if (c == '(' || c == '[' || c == '<')
                layers[i]++;
            c = formula.charAt(i);
            if (c == ')' || c == ']' || c == '>')
                layers[i]--;
        }
        // Only the depth at the last character is tested; "(OH" ends at depth 1 and is rejected.
        if (layers[formula.length() - 1] != 0)
            throw new ParseException("Bracket not paired <" + formula + ">", 0);
        //get the top level compound with '·' seperated
        for (int i = 0; i < formula.length(); i++)
        {
            // Only a top-level '·' joins parts. Both sides are parsed as nested, so "5H2O" adds
            // H10 O5. A leading coefficient of the whole term is read first, so "2CuSO4·5H2O"
            // keeps 2 as the term's count.
            if (layers[i] == 0 && formula.charAt(i) == '·' && (nested || !isNumeric(formula.charAt(0))))
            {
                Compound result = parse(formula.substring(0, i), true).compound;
                result = result.add(parse(formula.substring(i + 1), true).compound);
                // At top level the adduct is marked bracketed, so formatTerm prints
                // "2(CuSO4·5H2O)" rather than "2CuSO4·5H2O".
                return new ParseResult(result, !nested);
            }
        }
        //处理系数
        if (isNumeric(formula.charAt(0)))
        {
            for (int i = 1; i < formula.length(); i++)
            {
                // The coefficient ends at the first top-level non-numeric character; '.' counts as
                // numeric, so "0.5O2" gives 0.5. A string of digits only finds no end here and
                // falls through.
                if (layers[i] == 0 && !isNumeric(formula.charAt(i)))
                {
                    Count cnt = Count.parse(formula.substring(0, i));
                    String nForm = formula.substring(i);
                    ParseResult rest = parse(nForm, nested);
                    Compound compound = rest.compound;
                    // When nested, counts and mass are multiplied. At the top level, counts stay
                    // per unit and the coefficient is returned with the remainder as formula,
                    // keeping the remainder's bracketed flag.
                    if (nested)
                        return new ParseResult(compound.scale(cnt));
                    else
                        compound = compound.setFormula(nForm);
                    ParseResult result = new ParseResult(compound, cnt);
                    result.bracketed = rest.bracketed;
                    return result;
                }
            }

        }
        //处理末尾的电荷
        for (int i = formula.length() - 1; i >= 0; i--)
        {
            // The scan runs back from the end over digits and signs only; reaching '^' means a
            // charge suffix, and any other character stops it.
            if (formula.charAt(i) == '^')
            {
                // The sign must be the last character: "SO4^2-" gives charge -2 and "Na^+" gives
                // +1, while any other final character abandons the charge branch.
                char sign = formula.charAt(formula.length() - 1);
                boolean plus = true;
                if (sign == '-')
                    plus = false;
                else if (sign != '+')
                    break;
                Count cnt;
                // Nothing between '^' and the sign means a magnitude of 1.
                if (i + 1 == formula.length() - 1)
                    cnt = new Count(1L);
                else
                    cnt = Count.parse(formula.substring(i + 1, formula.length() - 1));
                // The charge is added to the nested parse of the text before '^', so a charged
                // formula returns count 1 and is not bracketed even at top level.
                return new ParseResult(parse(formula.substring(0, i), true).compound.addCharge(plus ? cnt : Count.negate(cnt)));
            }
            if (!isNumericOrSign(formula.charAt(i)))
                break;
        }
        //按照大写字母将表达式分开
        for (int i = 1; i < formula.length(); i++)
        {
            char c = formula.charAt(i);
            char last = formula.charAt(i - 1);
            // Splits before the first top-level capital or opening bracket, or before a lowercase
            // letter that follows a digit or closing bracket; "Ca(OH)2" becomes "Ca" and "(OH)2",
            // and recursion splits the rest. This runs before the bracket branch so "(NH4)(SO4)"
            // is not stripped as one bracket pair.
            if (layers[i] == 0 && (Character.isUpperCase(c) || c == '(' || c == '[' || c == '<' || (Character.isLowerCase(c) && (isNumeric(last) || last == ']' || last == ')' || last == '>'))))
            {
                Compound base = parse(formula.substring(0, i), true).compound;
                return new ParseResult(base.add(parse(formula.substring(i), true).compound));
            }
        }
        //处理末尾的系数
        if (isNumeric(formula.charAt(formula.length() - 1)))
        {
            // Reached only when no top-level split point exists; for "(OH)2" the 2 after ')' is
            // read and the inner O1 H1 is scaled to O2 H2.
            for (int i = formula.length() - 2; i >= 0; i--)
            {
                if (layers[i] == 0 && !isNumeric(formula.charAt(i)))
                {
                    Count cnt = Count.parse(formula.substring(i + 1));
                    Compound base = parse(formula.substring(0, i + 1), true).compound;
                    return new ParseResult(base.scale(cnt));
                }
            }
        }
        //处理括号
        if ((formula.charAt(0) == '[' && formula.charAt(formula.length() - 1) == ']') || (formula.charAt(0) == '(' && formula.charAt(formula.length() - 1) == ')'))
        {
            // The depth flag passes through unchanged; at top level an empty formula is replaced
            // by the inner text, so "(H2O)" displays as "H2O".
            ParseResult result =  parse(formula.substring(1, formula.length() - 1), nested);
            if (!nested && result.compound.formula.length() == 0)
                result.compound.setFormula(formula.substring(1, formula.length() - 1));
            return result;
        }
        // Angle-bracketed text parses to an empty compound, so its content adds no elements, mass
        // or charge.
        if (formula.charAt(0) == '<' && formula.charAt(formula.length() - 1) == '>')
            return new ParseResult(new Compound());
        throw new ParseException("Unknown chemical formula <" + formula + ">", 0);
    }

    /**
     * Matches the whole string exactly and returns the shared static instance itself; parse
     * reaches it only after element lookup fails, e.g. for "Me" once "MeOH" has been split before
     * 'O'.
     */
    public static Compound findGroup(String formula)
    {
        if (formula.equals("Me"))
            return methyl;
        if (formula.equals("Et"))
            return ethyl;
        if (formula.equals("Bu"))
            return butyl;
        if (formula.equals("Ph"))
            return phenyl;
        if (formula.equals("Bn"))
            return benzyl;
        return null;
    }

    private static boolean isNumeric(char c)
    {
        // '.' is included so decimal coefficients and charge magnitudes stay in one token.
        return (c >= '0' && c <= '9') || c == '.';
    }

    private static boolean isNumericOrSign(char c)
    {
        // Signs are included so the charge scan from the end can pass over the final '+' or '-'.
        return isNumeric(c) || c == '+' || c == '-';
    }

    public Compound add(Compound compound)
    {
        // Each element goes through addCount, which also updates mass; this compound's formula,
        // multiplier and bracketed flag are left unchanged.
        for (Map.Entry<ElementLookup, Count> entry : compound.counts.entrySet())
        {
            this.addCount(entry.getKey(), entry.getValue());
        }
        this.charge  = Count.add(this.charge, compound.charge);
        return this; //return itself to allow forming a single statement
    }

    public Compound addCount(ElementLookup element, Count cnt)
    {
        // A missing element starts at zero; mass grows by element mass times the added count,
        // which keeps mass consistent with counts.
        Count originalCnt = counts.get(element);
        if (originalCnt == null)
            originalCnt = new Count(0L);
        counts.put(element, Count.add(originalCnt, cnt));

        //Calculate Mass of the entire compound
        this.mass += element.mass * cnt.toDouble();
        return this;
    }

    private Compound setFormula(String formula)
    {
        this.formula = formula;
        return this;
    }

    /**
     * Adds to the current charge rather than replacing it; describe runs only for the log message.
     */
    public Compound addCharge(Count cnt)
    {
        Log.i("Compound", "Charge " + describe() + " with " + cnt);
        this.charge = Count.add(this.charge, cnt);
        return this;
    }

    public Count getCount(ElementLookup element)
    {
        // Absent elements report zero instead of null, so any element can be compared.
        Count cnt = counts.get(element);
        if (cnt != null)
            return cnt;
        else
            return new Count(0L);
    }

    public String describe()
    {
        // Builds a debug string: formula, each element symbol with its count (left out when 1,
        // printed as an integer when whole), the charge, and mass rounded to three decimals.
        StringBuilder sb = new StringBuilder();
        sb.append(this.formula).append("<");
        for (Map.Entry<ElementLookup, Count> entry : counts.entrySet())
        {
            sb.append(ElementLookup.symbolOf(entry.getKey()));
            if (!entry.getValue().equals(new Count(1L)))
            {
                double d = entry.getValue().toDouble();
                if (Math.round(d) == d)
                    sb.append((int)Math.round(d));
                else
                    sb.append(d);
            }
        }
        // Zero counts as non-negative, so a neutral compound shows "^0.0+".
        sb.append("^").append(Math.abs(charge.toDouble())).append(charge.toDouble() >= 0 ? "+" : "-");
        sb.append("> Mass=").append(Math.round(this.mass * 1000) / 1000.0);
        return sb.toString();
    }

    public String formatTerm(Count cnt, boolean autoSign)
    {
        StringBuilder sb = new StringBuilder();
        // A magnitude of 1 is not printed, non-negative values get "+" only with autoSign, and -1
        // becomes a bare "-"; for "H2O", cnt 2 with autoSign gives "+2H2O" and cnt -1 gives
        // "-H2O".
        boolean stripSign = Count.abs(cnt).equals(new Count(1L));
        if (cnt.isPositive() || cnt.isZero())
        {
            if (autoSign)
                sb.append("+");
            if (!stripSign)
                sb.append(cnt.toString());
        }
        else if (stripSign)
            sb.append("-");
        else
            sb.append(cnt.toString());
        // Parentheses appear only when a coefficient is actually printed, so a bracketed adduct
        // with count 1 is shown bare.
        if (this.bracketed && !stripSign)
            sb.append("(").append(formula).append(")");
        else
            sb.append(formula);
        return sb.toString();
    }

    public double getMass() { return mass; }

    public Compound scale(Count cnt)
    {
        // Multiplies every count, the mass and the charge in place, as for the 2 in "(OH)2".
        for (Map.Entry<ElementLookup, Count> entry : counts.entrySet())
        {
            entry.setValue(Count.multiply(entry.getValue(), cnt));
        }
        mass *= cnt.toDouble();
        this.charge = Count.multiply(this.charge, cnt);
        return this;
    }

    @Override
    public String toString() {
        // Only the display formula, without coefficient or charge.
        return formula;
    }
}
