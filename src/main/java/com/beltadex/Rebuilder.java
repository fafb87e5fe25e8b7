/*
 * Recovers the five data blocks of a file from seven stored blocks when at most one of them is
 * missing. Both overloads read the list in the fixed order D1, D2, D5, C1, C2, C3, C4. They
 * rebuild D1 to D5 with Binary.Xor, using the relations the cases rely on: C1 = D1^D2, C2 = D2^D3,
 * C3 = D3^D4 and C4 = D4^D5. The ordered list then goes to BlocksGenerator.dataBlocksToMatrix. One
 * overload is told which index failed, while the other takes the first null entry as the failed
 * one.
 */
package com.beltadex;

import com.server.utilities.Binary;

import java.util.ArrayList;

public class Rebuilder {

    // Server blocks are ordered D1, D2, D5, C1, C2, C3, C4; each case rebuilds D1..D5 without the failed one.
    public static byte[][] rebuildBlocks(ArrayList<byte[]>serverBlocks, int serverFailed) {
        // All seven entries are read up front, so the list must hold seven items. The entry at
        // serverFailed is read but its value is never used by that case, so it may be null. An
        // index outside 0 to 6 matches no case, and the method then returns null.
        byte[][] matrix = null;
        byte[] D1_ = serverBlocks.get(0);
        byte[] D2_ = serverBlocks.get(1);
        byte[] D5_ = serverBlocks.get(2);
        byte[] C1_ = serverBlocks.get(3);
        byte[] C2_ = serverBlocks.get(4);
        byte[] C3_ = serverBlocks.get(5);
        byte[] C4_ = serverBlocks.get(6);
        System.out.println("Tamaño" + serverBlocks.size());
        ArrayList<byte[]> temp = new ArrayList<byte[]>();
        // D3 and D4 are never stored, so every case derives them from neighbouring data and check
        // blocks.
        switch (serverFailed) {
            case 0:
                // D1 is lost, so C1 = D1^D2 is undone with D2; for example C1 = 0x5A and D2 = 0x0F
                // give D1 = 0x55.
                byte[] D1 = Binary.Xor(C1_, D2_);
                byte[] D2 = D2_;
                byte[] D3 = Binary.Xor(D2_, C2_);
                byte[] D4 = Binary.Xor(D5_, C4_);
                byte[] D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 1:
                D1 = D1_;
                // D2 comes back from D1 and C1, and that recovered value then feeds D3 on the next
                // line, so these two steps must stay in this order.
                D2 = Binary.Xor(D1_, C1_);
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 2:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                // Without D5 the chain runs through the middle: D3^C3 gives D4, and D4^C4 gives
                // D5; D4 is then recomputed from the rebuilt D5.
                D5 = Binary.Xor(Binary.Xor(D3, C3_), C4_);
                D4 = Binary.Xor(D5, C4_);
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 3:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                // C1 is lost but not needed here; this recomputes C4 as D3^C3^D5, which equals
                // D4^D5, and uses it in place of the stored C4 to get D4.
                byte[] C4T = Binary.Xor(Binary.Xor(D3, C3_), D5_);
                D5 = D5_;
                D4 = Binary.Xor(D5, C4T);
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 4:
                D1 = D1_;
                D2 = D2_;
                D4 = Binary.Xor(D5_, C4_);
                // With C2 gone, D3 cannot come from D2, so D4 is found first from D5 and C4, and
                // D3 follows through C3.
                D3 = Binary.Xor(D4, C3_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 5:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D5_, C4_);
                // C3 is lost and unused; D5 is derived again as D4^C4, which yields the stored D5
                // back.
                D5 = Binary.Xor(D4, C4_);
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 6:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                // C4 is lost, so D4 comes from D3 and C3 instead of from D5.
                D4 = Binary.Xor(D3, C3_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;

        }
        // Still null only when serverFailed matched no case.
        return matrix;
    }
    /**
     * Same reconstruction, but the failed index is the position of the first null entry. A list
     * with no null still yields a matrix through the default branch, and the list must still hold
     * seven entries.
     */
    public static byte[][] rebuildBlocks(ArrayList<byte[]>serverBlocks) {
        byte[][] matrix = null;
        byte[] D1_ = serverBlocks.get(0);
        byte[] D2_ = serverBlocks.get(1);
        byte[] D5_ = serverBlocks.get(2);
        byte[] C1_ = serverBlocks.get(3);
        byte[] C2_ = serverBlocks.get(4);
        byte[] C3_ = serverBlocks.get(5);
        byte[] C4_ = serverBlocks.get(6);
        System.out.println("Tamaño" + serverBlocks.size());
        ArrayList<byte[]> temp = new ArrayList<byte[]>();
        int serverFailed = -1;
        // The scan stops at the first null, so if several entries are null only the lowest index
        // is treated as failed.
        for(int i = 0; i < serverBlocks.size(); i++){
            if(serverBlocks.get(i) == null){
                serverFailed = i;
                break;
            }
        }
        switch (serverFailed) {
            case 0:
                byte[] D1 = Binary.Xor(C1_, D2_);
                byte[] D2 = D2_;
                byte[] D3 = Binary.Xor(D2_, C2_);
                byte[] D4 = Binary.Xor(D5_, C4_);
                byte[] D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 1:
                D1 = D1_;
                D2 = Binary.Xor(D1_, C1_);
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 2:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                D5 = Binary.Xor(Binary.Xor(D3, C3_), C4_);
                D4 = Binary.Xor(D5, C4_);
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 3:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                byte[] C4T = Binary.Xor(Binary.Xor(D3, C3_), D5_);
                D5 = D5_;
                D4 = Binary.Xor(D5, C4T);
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
                
            case 4:
                D1 = D1_;
                D2 = D2_;
                D4 = Binary.Xor(D5_, C4_);
                D3 = Binary.Xor(D4, C3_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 5:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = Binary.Xor(D4, C4_);
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 6:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D3, C3_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            // No entry is null, so D3 and D4 are derived directly from the stored blocks without
            // any recovery.
            default:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;
                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
        }
        return matrix;
    }
}
