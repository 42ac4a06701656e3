/*
 * Static integer predicates and small offset helpers that test an index against fixed small sets,
 * built on named constants from minus one to eleven. The class holds no state, so the methods can
 * be called in any order. Some predicates are composed from narrower ones: isZeroOneOrNine and
 * isOtherThanEdges delegate to other checks instead of comparing directly.
 */
package com.valvonex.bitmapview.client;

public final class CodeChecks
{
    public final static int 	MINUS_ONE = -1;
    public final static int 	ZERO = 0;
    public final static int 	ONE = 1;
    public final static int 	TWO = 2;
    public final static int 	THREE = 3;
    public final static int 	FOUR = 4;
    public final static int 	FIVE = 5;
    public final static int 	SIX = 6;
    public final static int 	SEVEN = 7;
    public final static int 	EIGHT = 8;
    public final static int 	NINE = 9;
    public final static int 	TEN = 10;
    public final static int 	ELEVEN = 11;
    
    public static boolean isZeroOrNine(int index)
    {
        if ((index == ZERO) || (index == NINE))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
 
    public static boolean isZeroOrNineAlt(int index)
    {
        if ((index == ZERO) || (index == NINE))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
 
    public static boolean isZeroOrNineOther(int index)
    {
        if ((index == ZERO) || (index == NINE))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isOne(int index)
    {
        if (index == ONE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
     
    /**
     * Returns true for exactly 0, 1 and 9 by combining isZeroOrNineOther with isOne. For example,
     * 9 passes the first test and 2 fails both.
     */
    public static boolean isZeroOneOrNine(int index)
    {
        if ((isZeroOrNineOther(index)) || 
            (isOne(index)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isTenOrEleven(int index)
    {
        if ((index == TEN) || (index == ELEVEN))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Gives the opposite of isZeroOneOrNine, written out directly: false for 0, 1 and 9, and true
     * for every other int, including negatives such as -1.
     */
    public static boolean isOtherThanZeroOneNine(int index)
    {
        if ((index == ZERO) || (index == ONE) || (index == NINE))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Returns false for 0, 1, 9, 10 and 11 and true otherwise. For example, 10 matches
     * isZeroOrTen, so the result is false, while 5 matches none of the checks and gives true.
     */
    public static boolean isOtherThanEdges(int index)
    {
        if ((isZeroOrTen(index) ||
            isOneOrEleven(index) ||
            index == NINE) == true)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public static boolean isOneOrEleven(int index)
    {
        if ((index == ONE) ||
            (index == ELEVEN))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isZeroOrTen(int index)
    {
        if ((index == ZERO) ||
                (index == TEN))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isTwoToFour(int index)
    {
        if ((index == TWO) ||
            (index == THREE) ||
            (index == FOUR))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
     
    /**
     * Returns true for 0, 5 and 10. The combined condition is true only when no check matches, and
     * then false is returned. For 5, isFive is true, so the conjunction is false and the else
     * branch returns true.
     */
    public static boolean isZeroTenOrFive(int index)
    {
        if (((isZeroOrTen(index) != true) &&
            (isZeroOrTen(index) != true) &&
            (isFive(index) != true)) == true)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Plain int subtraction with no range check, so it wraps on overflow:
     * minusTwo(Integer.MIN_VALUE) yields Integer.MAX_VALUE - 1.
     */
    public static int minusTwo(int index)
    {
        return (index - TWO);
    }
    
    /**
     * Plain int addition that also wraps: plusTwo(Integer.MAX_VALUE) yields Integer.MIN_VALUE + 1.
     */
    public static int plusTwo(int index)
    {
        return (index + TWO);
    }
    
    public static boolean isSixOrEight(int number)
    {
        if ((number == SIX) || (number == EIGHT))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isFive(int number)
    {
        if (number == FIVE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
 }
