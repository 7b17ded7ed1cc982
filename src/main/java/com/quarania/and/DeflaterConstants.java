/*
 * Holds deflate tuning tables, each a ten-entry int array indexed by compression level 0 to 9 and
 * filled by a static initializer method; level 0 is never assigned, so it reads as zero in every
 * table.
 */
package com.quarania.and;

interface DeflaterConstants {
    /**
     * Evaluates to 65531, the smaller bound.
     */
    int MAX_CHUNK = Math.min(65535, 65531);

    // Per-level tuning tables, indexed by compression level 0-9
    int[] GOOD_LENGTH = initGoodLength();
    static int[] initGoodLength() {
        int[] a = new int[10];
        a[1] = 4; a[2] = 4; a[3] = 4; a[4] = 4;
        a[5] = 8; a[6] = 8; a[7] = 8;
        a[8] = 32; a[9] = 32;
        return a;
    }
    int[] MAX_LAZY = initMaxLazy();
    static int[] initMaxLazy() {
        int[] a = new int[10];
        a[1] = 4; a[2] = 5; a[3] = 6; a[4] = 4;
        a[5] = 16; a[6] = 16; a[7] = 32;
        a[8] = 128; a[9] = 258;
        return a;
    }
    int[] NICE_LENGTH = initNiceLength();
    static int[] initNiceLength() {
        int[] a = new int[10];
        a[1] = 8; a[2] = 16; a[3] = 32; a[4] = 16;
        a[5] = 32; a[6] = 128; a[7] = 128;
        a[8] = 258; a[9] = 258;
        return a;
    }
    int[] MAX_CHAIN = initMaxChain();
    static int[] initMaxChain() {
        int[] a = new int[10];
        a[1] = 4; a[2] = 8; a[3] = 32; a[4] = 16;
        a[5] = 32; a[6] = 128; a[7] = 256;
        a[8] = 1024; a[9] = 4096;
        return a;
    }
    /**
     * Levels 1 to 4 map to 1 and levels 5 to 9 map to 2, splitting the levels into two groups.
     */
    int[] COMPR_FUNC = initComprFunc();
    static int[] initComprFunc() {
        int[] a = new int[10];
        a[1] = 1; a[2] = 1; a[3] = 1; a[4] = 1;
        a[5] = 2; a[6] = 2; a[7] = 2; a[8] = 2; a[9] = 2;
        return a;
    }
}
