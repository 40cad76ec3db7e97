/*
 * Exact rational arithmetic on two longs. Every result is built through the private constructor,
 * which reduces it to lowest terms with a positive denominator. Because of that, equals and
 * hashCode can compare the fields directly. parse reads plain decimals into this form, and gcd
 * serves both the reduction and callers' scaling.
 */
package math;

import java.text.ParseException;

/**
 * An exact number: a fraction of two longs kept in lowest terms, the denominator positive.
 * Counts, charges and coefficients of formulas are kept this way so that balancing stays exact.
 */
public class Count
{
    private final long numerator;
    private final long denominator;

    public Count(long value)
    {
        this(value, 1L);
    }

    /**
     * Reduces by the gcd, negated when the denominator is negative so both parts flip sign. (2,
     * −4) becomes −1/2, and (0, 5) becomes 0/1.
     */
    private Count(long numerator, long denominator)
    {
        long gcd = gcd(numerator, denominator);
        if (denominator < 0)
            gcd = -gcd;
        this.numerator = numerator / gcd;
        this.denominator = denominator / gcd;
    }

    /**
     * Reads digits with at most one '.': "2" gives 2, "1.25" gives 5/4. Anything else, such as
     * "1.2.3" or ".", throws ParseException.
     */
    public static Count parse(String text) throws ParseException
    {
        // Every digit is appended to the numerator. Each digit after the point also multiplies the
        // denominator by 10, so "1.25" becomes 125/100, reduced to 5/4, and "0.5" becomes 1/2.
        long numerator = 0;
        long denominator = 1;
        boolean point = false;
        boolean digits = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A second '.', a sign or any other character falls through to the exception, reported
            // at that index.
            if (c == '.' && !point)
                point = true;
            else if (c >= '0' && c <= '9')
            {
                numerator = numerator * 10 + (c - '0');
                if (point)
                    denominator *= 10;
                digits = true;
            }
            else
                throw new ParseException("Not a number <" + text + ">", i);
        }
        // An empty text or a lone "." has no digits and is rejected at position 0.
        if (!digits)
            throw new ParseException("Not a number <" + text + ">", 0);
        return new Count(numerator, denominator);
    }

    /**
     * Euclid's algorithm on absolute values. It returns a non-negative result, and gcd(0, x) =
     * |x|.
     */
    public static long gcd(long a, long b)
    {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0)
        {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    public static Count add(Count a, Count b)
    {
        // Cross-multiplies, leaving the constructor to reduce: 1/2 + 1/3 = (3+2)/6 = 5/6.
        return new Count(a.numerator * b.denominator + b.numerator * a.denominator, a.denominator * b.denominator);
    }

    public static Count negate(Count a)
    {
        return new Count(-a.numerator, a.denominator);
    }

    public static Count multiply(Count a, Count b)
    {
        return new Count(a.numerator * b.numerator, a.denominator * b.denominator);
    }

    public static Count divide(Count a, Count b)
    {
        // Multiplying by the reciprocal puts b's numerator in the denominator; the constructor
        // then restores a positive sign there.
        return new Count(a.numerator * b.denominator, a.denominator * b.numerator);
    }

    public static Count abs(Count a)
    {
        return new Count(Math.abs(a.numerator), a.denominator);
    }

    public long getNumerator() { return numerator; }

    public long getDenominator() { return denominator; }

    public double toDouble()
    {
        return (double) numerator / denominator;
    }

    public boolean isPositive()
    {
        return numerator > 0;
    }

    public boolean isZero()
    {
        return numerator == 0;
    }

    @Override
    public boolean equals(Object o)
    {
        // Field equality is enough because every instance is in lowest terms with a positive
        // denominator.
        if (!(o instanceof Count))
            return false;
        Count other = (Count) o;
        return numerator == other.numerator && denominator == other.denominator;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(numerator) * 31 + Long.hashCode(denominator);
    }

    @Override
    public String toString()
    {
        return denominator == 1 ? String.valueOf(numerator) : numerator + "/" + denominator;
    }
}
