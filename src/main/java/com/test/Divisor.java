package com.test;

public class Divisor {

    /**
     * The smallest multiple of d that is not below n.
     */
    public static int nextDivisor(int n, int d) {
        return (n + d - 1) / d * d;
    }
}
