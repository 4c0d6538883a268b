/*
 * Holds two kinds of static data that other code reads directly: int constants with small values
 * from 0 to 64, and int arrays of large ids. The int constants are static final with literal
 * initializers, so Java copies their values into each class that uses them when that class is
 * compiled, and changing one here means recompiling its users. The arrays are built once, when the
 * class initializes, and every reader shares the same array objects, whose elements any code can
 * overwrite. Each array keeps its values in ascending order, so java.util.Arrays.binarySearch
 * works on it without sorting first.
 */
package app.theme.attrs;

/**
 * Being final, the class cannot be subclassed. No constructor is declared, so Java supplies a
 * public no-argument one, but an instance holds nothing because every field is static.
 */
public final class ResourceIds {
    /**
     * Values are not unique across names: themeAttrBigA1, themeAttrBigA4, themeAttrBigF0 and
     * others are all 0, so a value alone cannot tell which name produced it. A switch cannot use
     * two names with the same value as case labels, because Java rejects duplicate case constants.
     */
    public static final int themeAttrBigA = 5;

    /**
     * The suffix-0 fields form one run across both groups: themeAttrA0 is 11, and each later
     * letter adds 1 up to themeAttrZ0 at 36. The run goes on here at 37, skips 38 to reach
     * themeAttrBigB0 at 39, and ends at themeAttrBigD0 at 41. From themeAttrBigF0 the suffix-0
     * values start again at 0.
     */
    public static final int themeAttrBigA0 = 37;

    /**
     * The suffix-1 values here start at 0, and themeAttrBigE1 and themeAttrBigG1 go back to 0.
     * From there the values rise by one per letter.
     */
    public static final int themeAttrBigA1 = 0;

    public static final int themeAttrBigA2 = 2;

    /**
     * The suffix-4 fields climb by one per letter from 0 here to themeAttrBigK4 at 10.
     * themeAttrBigL4 then takes 12 and themeAttrBigM4 takes 14, so 11 and 13 do not occur in this
     * stretch. themeAttrBigO4 restarts at 0.
     */
    public static final int themeAttrBigA4 = 0;

    /**
     * The suffix-5 fields make one run read across both groups. themeAttrA5 is 10 and each later
     * letter adds 1, up to themeAttrZ5 at 35, and the run goes on here at 36 through
     * themeAttrBigS5 at 54. themeAttrBigT5 jumps to 57, and the run reaches themeAttrBigZ5 at 63.
     */
    public static final int themeAttrBigA5 = 36;

    /**
     * The bare-letter fields rise by one per letter from themeAttrBigA at 5 to themeAttrBigL at
     * 16. themeAttrBigN stands alone at 3. The sequence starts again at 0 at themeAttrBigP,
     * themeAttrB, themeAttrK, themeAttrN and themeAttrV.
     */
    public static final int themeAttrBigB = 6;

    public static final int themeAttrBigB0 = 39;

    public static final int themeAttrBigB1 = 1;

    public static final int themeAttrBigB2 = 3;

    public static final int themeAttrBigB3 = 0;

    public static final int themeAttrBigB4 = 1;

    public static final int themeAttrBigB5 = 37;

    public static final int themeAttrBigC = 7;

    public static final int themeAttrBigC0 = 40;

    public static final int themeAttrBigC1 = 2;

    public static final int themeAttrBigC2 = 4;

    public static final int themeAttrBigC4 = 2;

    public static final int themeAttrBigC5 = 38;

    public static final int themeAttrBigD = 8;

    public static final int themeAttrBigD0 = 41;

    public static final int themeAttrBigD2 = 5;

    public static final int themeAttrBigD3 = 0;

    public static final int themeAttrBigD4 = 3;

    public static final int themeAttrBigD5 = 39;

    public static final int themeAttrBigE = 9;

    public static final int themeAttrBigE1 = 0;

    public static final int themeAttrBigE2 = 6;

    public static final int themeAttrBigE4 = 4;

    public static final int themeAttrBigE5 = 40;

    public static final int themeAttrBigF = 10;

    public static final int themeAttrBigF0 = 0;

    /**
     * The suffix-2 run goes from themeAttrBigE2 at 6 to 10 here, so 7 through 9 never occur in
     * that stretch.
     */
    public static final int themeAttrBigF2 = 10;

    public static final int themeAttrBigF3 = 0;

    public static final int themeAttrBigF4 = 5;

    public static final int themeAttrBigF5 = 41;

    public static final int themeAttrBigG = 11;

    public static final int themeAttrBigG0 = 1;

    public static final int themeAttrBigG1 = 0;

    public static final int themeAttrBigG2 = 11;

    public static final int themeAttrBigG3 = 1;

    public static final int themeAttrBigG4 = 6;

    public static final int themeAttrBigG5 = 42;

    public static final int themeAttrBigH = 12;

    public static final int themeAttrBigH0 = 2;

    public static final int themeAttrBigH1 = 1;

    public static final int themeAttrBigH3 = 2;

    public static final int themeAttrBigH4 = 7;

    public static final int themeAttrBigH5 = 43;

    /**
     * A name missing from a letter's group is simply absent: themeAttrBigA has no suffix-3 field,
     * for example, so writing themeAttrBigA3 fails to compile rather than yielding a default.
     */
    public static final int themeAttrBigI = 13;

    public static final int themeAttrBigI0 = 3;

    public static final int themeAttrBigI1 = 2;

    public static final int themeAttrBigI2 = 0;

    public static final int themeAttrBigI3 = 3;

    public static final int themeAttrBigI4 = 8;

    public static final int themeAttrBigI5 = 44;

    public static final int themeAttrBigJ = 14;

    public static final int themeAttrBigJ0 = 4;

    public static final int themeAttrBigJ1 = 3;

    public static final int themeAttrBigJ2 = 1;

    public static final int themeAttrBigJ3 = 4;

    public static final int themeAttrBigJ4 = 9;

    public static final int themeAttrBigJ5 = 45;

    public static final int themeAttrBigK = 15;

    public static final int themeAttrBigK0 = 5;

    public static final int themeAttrBigK1 = 4;

    public static final int themeAttrBigK3 = 5;

    public static final int themeAttrBigK4 = 10;

    public static final int themeAttrBigK5 = 46;

    public static final int themeAttrBigL = 16;

    public static final int themeAttrBigL0 = 6;

    public static final int themeAttrBigL1 = 5;

    public static final int themeAttrBigL2 = 0;

    public static final int themeAttrBigL3 = 6;

    public static final int themeAttrBigL4 = 12;

    public static final int themeAttrBigL5 = 47;

    public static final int themeAttrBigM1 = 6;

    public static final int themeAttrBigM2 = 1;

    public static final int themeAttrBigM3 = 7;

    public static final int themeAttrBigM4 = 14;

    public static final int themeAttrBigM5 = 48;

    public static final int themeAttrBigN = 3;

    public static final int themeAttrBigN0 = 0;

    public static final int themeAttrBigN1 = 7;

    public static final int themeAttrBigN3 = 8;

    public static final int themeAttrBigN5 = 49;

    public static final int themeAttrBigO0 = 1;

    public static final int themeAttrBigO1 = 8;

    public static final int themeAttrBigO2 = 0;

    public static final int themeAttrBigO3 = 9;

    public static final int themeAttrBigO4 = 0;

    public static final int themeAttrBigO5 = 50;

    public static final int themeAttrBigP = 0;

    public static final int themeAttrBigP1 = 9;

    public static final int themeAttrBigP2 = 1;

    public static final int themeAttrBigP5 = 51;

    public static final int themeAttrBigQ = 1;

    public static final int themeAttrBigQ0 = 0;

    public static final int themeAttrBigQ1 = 10;

    public static final int themeAttrBigQ3 = 0;

    public static final int themeAttrBigQ4 = 0;

    public static final int themeAttrBigQ5 = 52;

    public static final int themeAttrBigR = 2;

    public static final int themeAttrBigR0 = 1;

    public static final int themeAttrBigR1 = 11;

    public static final int themeAttrBigR2 = 0;

    public static final int themeAttrBigR3 = 1;

    public static final int themeAttrBigR4 = 1;

    public static final int themeAttrBigR5 = 53;

    public static final int themeAttrBigS = 3;

    public static final int themeAttrBigS0 = 2;

    public static final int themeAttrBigS1 = 12;

    public static final int themeAttrBigS2 = 1;

    public static final int themeAttrBigS3 = 2;

    public static final int themeAttrBigS4 = 2;

    public static final int themeAttrBigS5 = 54;

    public static final int themeAttrBigT = 4;

    public static final int themeAttrBigT1 = 13;

    public static final int themeAttrBigT2 = 2;

    public static final int themeAttrBigT3 = 3;

    public static final int themeAttrBigT4 = 3;

    public static final int themeAttrBigT5 = 57;

    public static final int themeAttrBigU = 5;

    public static final int themeAttrBigU0 = 0;

    public static final int themeAttrBigU1 = 14;

    public static final int themeAttrBigU3 = 4;

    public static final int themeAttrBigU4 = 4;

    public static final int themeAttrBigU5 = 58;

    public static final int themeAttrBigV = 6;

    public static final int themeAttrBigV0 = 1;

    public static final int themeAttrBigV1 = 15;

    public static final int themeAttrBigV2 = 0;

    public static final int themeAttrBigV3 = 5;

    public static final int themeAttrBigV4 = 5;

    public static final int themeAttrBigV5 = 59;

    public static final int themeAttrBigW = 7;

    public static final int themeAttrBigW0 = 2;

    public static final int themeAttrBigW1 = 16;

    public static final int themeAttrBigW2 = 1;

    public static final int themeAttrBigW3 = 6;

    public static final int themeAttrBigW4 = 6;

    public static final int themeAttrBigW5 = 60;

    public static final int themeAttrBigX = 8;

    public static final int themeAttrBigX0 = 3;

    /**
     * The suffix-1 run goes from themeAttrBigW1 at 16 to 19 here. The skipped 17 and 18 do occur
     * elsewhere, as themeAttrL1 and themeAttrM1.
     */
    public static final int themeAttrBigX1 = 19;

    public static final int themeAttrBigX2 = 2;

    public static final int themeAttrBigX3 = 7;

    public static final int themeAttrBigX4 = 7;

    public static final int themeAttrBigX5 = 61;

    public static final int themeAttrBigY = 9;

    public static final int themeAttrBigY0 = 4;

    public static final int themeAttrBigY1 = 20;

    public static final int themeAttrBigY4 = 8;

    public static final int themeAttrBigY5 = 62;

    public static final int themeAttrBigZ = 10;

    public static final int themeAttrBigZ0 = 5;

    public static final int themeAttrBigZ2 = 0;

    public static final int themeAttrBigZ3 = 0;

    public static final int themeAttrBigZ4 = 9;

    public static final int themeAttrBigZ5 = 63;

    public static final int themeAttrA0 = 11;

    public static final int themeAttrA1 = 6;

    public static final int themeAttrA2 = 0;

    public static final int themeAttrA3 = 1;

    public static final int themeAttrA4 = 1;

    public static final int themeAttrA5 = 10;

    /**
     * This continues the suffix-5 run one past themeAttrBigZ5 (63). The other suffix-6 fields,
     * themeAttrC6, themeAttrD6 and themeAttrE6, hold only 0, 1 and 2.
     */
    public static final int themeAttrA6 = 64;

    public static final int themeAttrB = 0;

    public static final int themeAttrB0 = 12;

    public static final int themeAttrB1 = 7;

    public static final int themeAttrB2 = 1;

    public static final int themeAttrB3 = 2;

    public static final int themeAttrB4 = 2;

    public static final int themeAttrB5 = 11;

    public static final int themeAttrC = 1;

    public static final int themeAttrC0 = 13;

    public static final int themeAttrC1 = 8;

    public static final int themeAttrC2 = 2;

    public static final int themeAttrC4 = 3;

    public static final int themeAttrC5 = 12;

    public static final int themeAttrC6 = 0;

    public static final int themeAttrD = 2;

    public static final int themeAttrD0 = 14;

    public static final int themeAttrD1 = 9;

    public static final int themeAttrD3 = 0;

    public static final int themeAttrD4 = 4;

    public static final int themeAttrD5 = 13;

    public static final int themeAttrD6 = 1;

    public static final int themeAttrE = 3;

    public static final int themeAttrE0 = 15;

    public static final int themeAttrE1 = 10;

    public static final int themeAttrE2 = 1;

    public static final int themeAttrE3 = 1;

    public static final int themeAttrE4 = 5;

    public static final int themeAttrE5 = 14;

    public static final int themeAttrE6 = 2;

    public static final int themeAttrF = 4;

    public static final int themeAttrF0 = 16;

    public static final int themeAttrF1 = 11;

    public static final int themeAttrF2 = 2;

    public static final int themeAttrF3 = 2;

    public static final int themeAttrF4 = 6;

    public static final int themeAttrF5 = 15;

    public static final int themeAttrG = 5;

    public static final int themeAttrG0 = 17;

    public static final int themeAttrG1 = 12;

    public static final int themeAttrG2 = 3;

    public static final int themeAttrG3 = 3;

    public static final int themeAttrG4 = 7;

    public static final int themeAttrG5 = 16;

    public static final int themeAttrH = 6;

    public static final int themeAttrH0 = 18;

    public static final int themeAttrH1 = 13;

    public static final int themeAttrH2 = 4;

    public static final int themeAttrH3 = 4;

    public static final int themeAttrH4 = 8;

    public static final int themeAttrH5 = 17;

    public static final int themeAttrI = 7;

    public static final int themeAttrI0 = 19;

    public static final int themeAttrI1 = 14;

    /**
     * themeAttrH2 is 4 and this is 6, so the lowercase suffix-2 run has no field with value 5.
     */
    public static final int themeAttrI2 = 6;

    public static final int themeAttrI3 = 5;

    public static final int themeAttrI4 = 9;

    public static final int themeAttrI5 = 18;

    public static final int themeAttrJ0 = 20;

    public static final int themeAttrJ1 = 15;

    public static final int themeAttrJ2 = 7;

    public static final int themeAttrJ3 = 6;

    public static final int themeAttrJ4 = 10;

    public static final int themeAttrJ5 = 19;

    public static final int themeAttrK = 0;

    public static final int themeAttrK0 = 21;

    public static final int themeAttrK1 = 16;

    public static final int themeAttrK2 = 8;

    public static final int themeAttrK3 = 7;

    public static final int themeAttrK4 = 11;

    public static final int themeAttrK5 = 20;

    public static final int themeAttrL = 1;

    public static final int themeAttrL0 = 22;

    public static final int themeAttrL1 = 17;

    public static final int themeAttrL2 = 9;

    public static final int themeAttrL3 = 8;

    public static final int themeAttrL4 = 12;

    public static final int themeAttrL5 = 21;

    public static final int themeAttrM0 = 23;

    public static final int themeAttrM1 = 18;

    public static final int themeAttrM3 = 9;

    public static final int themeAttrM4 = 13;

    public static final int themeAttrM5 = 22;

    public static final int themeAttrN = 0;

    public static final int themeAttrN0 = 24;

    public static final int themeAttrN1 = 19;

    public static final int themeAttrN2 = 0;

    public static final int themeAttrN3 = 10;

    public static final int themeAttrN4 = 14;

    public static final int themeAttrN5 = 23;

    public static final int themeAttrO = 1;

    public static final int themeAttrO0 = 25;

    public static final int themeAttrO2 = 1;

    public static final int themeAttrO3 = 11;

    public static final int themeAttrO4 = 15;

    public static final int themeAttrO5 = 24;

    public static final int themeAttrP = 2;

    public static final int themeAttrP0 = 26;

    public static final int themeAttrP1 = 0;

    public static final int themeAttrP2 = 2;

    public static final int themeAttrP3 = 12;

    public static final int themeAttrP4 = 16;

    public static final int themeAttrP5 = 25;

    public static final int themeAttrQ = 3;

    public static final int themeAttrQ0 = 27;

    public static final int themeAttrQ1 = 1;

    public static final int themeAttrQ2 = 3;

    public static final int themeAttrQ3 = 13;

    public static final int themeAttrQ4 = 17;

    public static final int themeAttrQ5 = 26;

    public static final int themeAttrR = 4;

    public static final int themeAttrR0 = 28;

    public static final int themeAttrR2 = 4;

    public static final int themeAttrR3 = 14;

    public static final int themeAttrR4 = 18;

    public static final int themeAttrR5 = 27;

    public static final int themeAttrS = 5;

    public static final int themeAttrS0 = 29;

    public static final int themeAttrS1 = 0;

    public static final int themeAttrS2 = 5;

    public static final int themeAttrS3 = 15;

    public static final int themeAttrS4 = 19;

    public static final int themeAttrS5 = 28;

    public static final int themeAttrT = 6;

    public static final int themeAttrT0 = 30;

    public static final int themeAttrT1 = 1;

    public static final int themeAttrT2 = 6;

    public static final int themeAttrT3 = 16;

    public static final int themeAttrT4 = 20;

    public static final int themeAttrT5 = 29;

    public static final int themeAttrU0 = 31;

    public static final int themeAttrU2 = 7;

    public static final int themeAttrU3 = 17;

    public static final int themeAttrU4 = 21;

    public static final int themeAttrU5 = 30;

    public static final int themeAttrV = 0;

    public static final int themeAttrV0 = 32;

    public static final int themeAttrV1 = 0;

    public static final int themeAttrV2 = 8;

    public static final int themeAttrV3 = 18;

    public static final int themeAttrV4 = 22;

    public static final int themeAttrV5 = 31;

    public static final int themeAttrW = 1;

    public static final int themeAttrW0 = 33;

    public static final int themeAttrW2 = 9;

    public static final int themeAttrW3 = 19;

    public static final int themeAttrW4 = 23;

    public static final int themeAttrW5 = 32;

    public static final int themeAttrX = 2;

    public static final int themeAttrX0 = 34;

    public static final int themeAttrX1 = 0;

    public static final int themeAttrX3 = 20;

    public static final int themeAttrX4 = 24;

    public static final int themeAttrX5 = 33;

    public static final int themeAttrY = 3;

    public static final int themeAttrY0 = 35;

    public static final int themeAttrY1 = 1;

    public static final int themeAttrY2 = 0;

    public static final int themeAttrY4 = 25;

    public static final int themeAttrY5 = 34;

    public static final int themeAttrZ = 4;

    public static final int themeAttrZ0 = 36;

    public static final int themeAttrZ2 = 1;

    public static final int themeAttrZ3 = 0;

    public static final int themeAttrZ5 = 35;
    /**
     * Eight elements, so the valid indices are 0 to 7. Example: Arrays.binarySearch(themeAttrIdsA,
     * 2130969242) returns 5, the sixth slot. Searching 2130969241 instead finds insertion point 5
     * and returns -6, which is -(5) - 1. Every element in these arrays fits in a signed int: the
     * largest, 2130969760 in themeAttrIdsD2, is below 2147483647.
     */
    public static final int[] themeAttrIdsA = {
        16842964, 16843919, 16844096, 2130968989, 2130969010, 2130969242,
        2130969243, 2130969556
    };
    /**
     * Two elements, and they are adjacent values, 2130969239 and 2130969240.
     */
    public static final int[] themeAttrIdsJ = {2130969239, 2130969240};
    /**
     * Seven elements: three values around 2130968660 and four spread above 2130969100.
     */
    public static final int[] themeAttrIdsM = {
        2130968659, 2130968670, 2130968672, 2130969102, 2130969296,
        2130969366, 2130969730
    };
    /**
     * Eighteen elements. 16843039 appears here and also in themeAttrIdsBigO, themeAttrIdsC3,
     * themeAttrIdsP3 and themeAttrIdsP4. The pair 2130969497 and 2130969500 also shows up in
     * several other arrays.
     */
    public static final int[] themeAttrIdsU = {
        16843039, 16843840, 2130968668, 2130968685, 2130968686, 2130968687,
        2130968688, 2130968689, 2130968691, 2130968692, 2130968693,
        2130969078, 2130969379, 2130969381, 2130969382, 2130969385,
        2130969497, 2130969500
    };
    /**
     * Thirteen elements, starting with the consecutive values 16843071 and 16843072.
     */
    public static final int[] themeAttrIdsBigM = {
        16843071, 16843072, 2130968736, 2130968737, 2130968738, 2130968740,
        2130968741, 2130968742, 2130968887, 2130968888, 2130968890,
        2130968891, 2130968893
    };
    /**
     * Forty-two elements, of which the first seven are below 17 million and the other 35 above
     * 2.13 billion. Traced through the order: 2130969497 sits at index 37 and 2130969500 at 38, so
     * a binary search for 2130969497 returns 37.
     */
    public static final int[] themeAttrIdsBigO = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
        16843237, 2130968779, 2130968780, 2130968783, 2130968784,
        2130968786, 2130968787, 2130968788, 2130968790, 2130968791,
        2130968792, 2130968793, 2130968794, 2130968795, 2130968796,
        2130968801, 2130968802, 2130968803, 2130968805, 2130968821,
        2130968822, 2130968823, 2130968824, 2130968825, 2130968826,
        2130968827, 2130969001, 2130969091, 2130969105, 2130969109,
        2130969447, 2130969497, 2130969500, 2130969508, 2130969639,
        2130969650
    };
    /**
     * Seven elements. Two of them, 2130969485 and 2130969520, are also in themeAttrIdsBigZ1.
     */
    public static final int[] themeAttrIdsE0 = {
        2130968778, 2130968797, 2130968798, 2130968799, 2130969485,
        2130969519, 2130969520
    };
    /**
     * Two elements.
     */
    public static final int[] themeAttrIdsM0 = {2130968817, 2130968820};
    /**
     * Three elements. The middle one, 2130969288, is also the single element of themeAttrIdsY3.
     */
    public static final int[] themeAttrIdsP0 = {2130968818, 2130969288, 2130969489};
    /**
     * Twenty elements, indices 0 to 19. Seven consecutive values, 2130969013 to 2130969019, fill
     * indices 3 to 9.
     */
    public static final int[] themeAttrIdsT0 = {
        2130968833, 2130968834, 2130968894, 2130969013, 2130969014,
        2130969015, 2130969016, 2130969017, 2130969018, 2130969019,
        2130969022, 2130969073, 2130969299, 2130969471, 2130969473,
        2130969557, 2130969675, 2130969677, 2130969678, 2130969688
    };
    public static final int[] themeAttrIdsO1 = {2130969177, 2130969178};
    /**
     * themeAttrIdsU1 holds only the first element of this array. They are separate objects, so
     * writing into one leaves the other unchanged.
     */
    public static final int[] themeAttrIdsR1 = {2130968683, 2130968684};
    public static final int[] themeAttrIdsU1 = {2130968683};
    public static final int[] themeAttrIdsW1 = {2130969155, 2130969246};
    /**
     * Three elements: two below 17 million and one above 2.13 billion.
     */
    public static final int[] themeAttrIdsZ1 = {16843017, 16843264, 2130969075};
    /**
     * A single element, so index 0 is the only valid index.
     */
    public static final int[] themeAttrIdsD1 = {16843296};
    /**
     * Twenty-one elements. The four consecutive values 16843191 to 16843194 at indices 1 to 4 also
     * open themeAttrIdsM2.
     */
    public static final int[] themeAttrIdsF1 = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
        2130968668, 2130968669, 2130968906, 2130968989, 2130969104,
        2130969106, 2130969107, 2130969108, 2130969110, 2130969111,
        2130969447, 2130969497, 2130969500, 2130969558, 2130969559
    };
    /**
     * Three elements, the last two shared with themeAttrIdsE0.
     */
    public static final int[] themeAttrIdsBigZ1 = {
        2130968777, 2130969485, 2130969520
    };
    /**
     * Ten elements. The last, 2130969760, is the largest value in any array here.
     */
    public static final int[] themeAttrIdsD2 = {
        16843277, 2130968949, 2130968950, 2130968951, 2130968952,
        2130969364, 2130969428, 2130969758, 2130969759, 2130969760
    };
    /**
     * Ten elements, four of them the consecutive values 16843191 to 16843194.
     */
    public static final int[] themeAttrIdsM2 = {
        16843191, 16843192, 16843193, 16843194, 2130969139, 2130969148,
        2130969149, 2130969156, 2130969157, 2130969161
    };
    /**
     * Twelve elements, ending with 2130969558 and 2130969559, which also end themeAttrIdsF1.
     */
    public static final int[] themeAttrIdsX2 = {
        16843237, 2130968739, 2130968779, 2130968781, 2130968782, 2130968783,
        2130969447, 2130969497, 2130969500, 2130969552, 2130969558,
        2130969559
    };
    /**
     * themeAttrIdsH2 and themeAttrIdsK2 hold the same two values but are different arrays. So
     * themeAttrIdsH2 == themeAttrIdsK2 is false while Arrays.equals returns true, and changing an
     * element in one does not affect the other.
     */
    public static final int[] themeAttrIdsH2 = {2130968734, 2130969726};
    public static final int[] themeAttrIdsK2 = {2130968734, 2130969726};
    /**
     * Two elements, the same pair found inside themeAttrIdsU, themeAttrIdsBigO, themeAttrIdsF1,
     * themeAttrIdsX2, themeAttrIdsC3 and themeAttrIdsP4.
     */
    public static final int[] themeAttrIdsN2 = {2130969497, 2130969500};
    /**
     * Three elements. The last two match the last two of themeAttrIdsU2, while the first elements
     * differ.
     */
    public static final int[] themeAttrIdsQ2 = {
        16843958, 16844159, 2130969245
    };
    public static final int[] themeAttrIdsU2 = {
        16842804, 16844159, 2130969245
    };
    /**
     * Three elements.
     */
    public static final int[] themeAttrIdsY2 = {2130969359, 2130969563, 2130969676};
    /**
     * Twenty-three elements, indices 0 to 22, with 2130969497 and 2130969500 at indices 21 and 22.
     */
    public static final int[] themeAttrIdsC3 = {
        16842964, 16842973, 16843039, 2130968989, 2130969083, 2130969138,
        2130969140, 2130969142, 2130969143, 2130969144, 2130969145,
        2130969148, 2130969149, 2130969150, 2130969151, 2130969152,
        2130969153, 2130969154, 2130969158, 2130969161, 2130969304,
        2130969497, 2130969500
    };
    /**
     * A single element, equal to the middle element of themeAttrIdsP0.
     */
    public static final int[] themeAttrIdsY3 = {2130969288};
    public static final int[] themeAttrIdsA3 = {2130969135};
    public static final int[] themeAttrIdsC3Big = {2130968690};
    /**
     * Ten elements: 2130968901 to 2130968905, then 2130968907 to 2130968911. 2130968906 is absent
     * here but present in themeAttrIdsF1, so a binary search for it here returns -6, from
     * insertion point 5.
     */
    public static final int[] themeAttrIdsE3 = {
        2130968901, 2130968902, 2130968903, 2130968904, 2130968905,
        2130968907, 2130968908, 2130968909, 2130968910, 2130968911
    };
    /**
     * Eight elements. Only the first is below 17 million.
     */
    public static final int[] themeAttrIdsP3 = {
        16843039, 2130968627, 2130968642, 2130968664, 2130968668, 2130968669,
        2130968989, 2130969294
    };
    /**
     * Twenty-six elements: 2130969576 to 2130969598 fill indices 0 to 22, and 2130969600 to
     * 2130969602 fill 23 to 25. A binary search for 2130969600 therefore returns 23.
     */
    public static final int[] themeAttrIdsY3Big = {
        2130969576, 2130969577, 2130969578, 2130969579, 2130969580,
        2130969581, 2130969582, 2130969583, 2130969584, 2130969585,
        2130969586, 2130969587, 2130969588, 2130969589, 2130969590,
        2130969591, 2130969592, 2130969593, 2130969594, 2130969595,
        2130969596, 2130969597, 2130969598, 2130969600, 2130969601,
        2130969602
    };
    /**
     * Sixteen elements: twelve below 17 million followed by four above 2.13 billion.
     */
    public static final int[] themeAttrIdsZ4 = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
        16843105, 16843106, 16843107, 16843108, 16843692, 16844165,
        2130969062, 2130969071, 2130969608, 2130969643
    };
    /**
     * A single element.
     */
    public static final int[] themeAttrIdsN4 = {2130969641};
    /**
     * Sixty-five elements, indices 0 to 64. The first five are below 17 million. Long consecutive
     * stretches follow, such as 2130968709 to 2130968719 at indices 5 to 15.
     */
    public static final int[] themeAttrIdsP4 = {
        16842766, 16842906, 16843039, 16843071, 16843088, 2130968709,
        2130968710, 2130968711, 2130968712, 2130968713, 2130968714,
        2130968715, 2130968716, 2130968717, 2130968718, 2130968719,
        2130968912, 2130968913, 2130968914, 2130968915, 2130968916,
        2130968917, 2130968993, 2130968994, 2130968995, 2130968996,
        2130968997, 2130968998, 2130969002, 2130969003, 2130969004,
        2130969005, 2130969006, 2130969007, 2130969008, 2130969012,
        2130969085, 2130969086, 2130969087, 2130969088, 2130969096,
        2130969097, 2130969098, 2130969099, 2130969389, 2130969390,
        2130969391, 2130969392, 2130969393, 2130969402, 2130969403,
        2130969404, 2130969414, 2130969415, 2130969416, 2130969497,
        2130969500, 2130969544, 2130969545, 2130969546, 2130969547,
        2130969548, 2130969567, 2130969568, 2130969569
    };
    /**
     * Three elements. The first, 16842804, is also the first element of themeAttrIdsBigO and
     * themeAttrIdsU2.
     */
    public static final int[] themeAttrIdsB6 = {
        16842804, 2130968999, 2130969000
    };
}
