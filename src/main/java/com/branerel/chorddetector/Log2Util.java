/*
 * Base-2 logarithm by change of base; log2(8) gives about 3.
 */
package com.branerel.chorddetector;

public class Log2Util{
    public static double log2(double v){return Math.log(v)/Math.log(2);}
}
