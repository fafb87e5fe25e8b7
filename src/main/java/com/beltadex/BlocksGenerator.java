package com.beltadex;

import com.server.utilities.Binary;

import java.util.ArrayList;

public class BlocksGenerator {

    /**
     * Column j of the matrix is the data block D(j+1).
     */
    public static ArrayList<byte[]> matrixToDataBlocks(byte[][] matrix) {
        ArrayList<byte[]> blocks = new ArrayList<>();
        for (int j = 0; j < matrix[0].length; j++) {
            byte[] block = new byte[matrix.length];
            for (int i = 0; i < matrix.length; i++) {
                block[i] = matrix[i][j];
            }
            blocks.add(block);
        }
        return blocks;
    }

    /**
     * The blocks the servers keep, in the order Rebuilder reads them: D1, D2, D5, C1..C4 with
     * C1 = D1^D2, C2 = D2^D3, C3 = D3^D4, C4 = D4^D5.
     */
    public static ArrayList<byte[]> doServerBlocks(ArrayList<byte[]> d) {
        ArrayList<byte[]> blocks = new ArrayList<>();
        blocks.add(d.get(0));
        blocks.add(d.get(1));
        blocks.add(d.get(4));
        for (int i = 0; i < 4; i++) {
            blocks.add(Binary.Xor(d.get(i), d.get(i + 1)));
        }
        return blocks;
    }

    public static byte[][] dataBlocksToMatrix(ArrayList<byte[]> blocks) {
        byte[][] matrix = new byte[blocks.get(0).length][blocks.size()];
        for (int j = 0; j < blocks.size(); j++) {
            for (int i = 0; i < matrix.length; i++) {
                matrix[i][j] = blocks.get(j)[i];
            }
        }
        return matrix;
    }
}
