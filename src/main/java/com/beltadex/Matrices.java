/*
 * Helpers that reshape byte arrays: packing a flat array into a zero-padded row-major matrix and
 * flattening it back, and splitting an array into equal chunks, padding or cutting it to a given
 * length first when it does not divide evenly.
 */
package com.beltadex;

import java.util.ArrayList;
import java.util.Arrays;

public class Matrices {
    
    public static byte[][] arrayToMatrix(byte array[], int columns){
        int col =  columns;
        // Rows round up so every byte fits: 10 bytes in 4 columns gives 3 rows, the last holding 2
        // bytes and 2 zeros.
        int rows = array.length / columns;
        if(array.length % columns != 0){
            rows = rows + 1;
        }       
        byte[][] matriz = new byte[rows][col];
        int k = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < col; j++) {
                if (k < array.length) {
                    matriz[i][j] = array[k];
                    k++;
                } else {
                    matriz[i][j] = 0;
                }                
            }
        }   
        return matriz;
    } 
    
    public static byte[] matrixToByteArray(byte matrix[][]){
        // Every row is taken to be as long as row 0, and bytes are read row by row.
        byte[] array = new byte[matrix.length * matrix[0].length];        
        int fil = matrix.length;
        int col = matrix[0].length;
        int k = 0;
        for (int i = 0; i < fil; i++) {
            for (int j = 0; j < col; j++) {
                array[k] = matrix[i][j];
                k++;
            }
        }
        return array;
    }  
    
    public static ArrayList<byte[]> divideArray(byte[] source, int number, int extraBytes) {
        ArrayList<byte[]> result = null;
        if (source.length % number == 0) {
            int chunksize = source.length / number;
            result = new ArrayList<byte[]>();
            for (int start = 0; start < source.length; start += chunksize) {
                int end = Math.min(source.length, start + chunksize);
                result.add(Arrays.copyOfRange(source, start, end));
            }
            return result;
        } else {
            // Arrays.copyOf makes extraBytes the new total length, filling with zero bytes when it
            // is larger: 10 bytes, number 3 and extraBytes 12 give a 12-byte copy and three chunks
            // of 4.
            byte[] source_m = Arrays.copyOf(source, extraBytes);
            int chunksize = source_m.length / number;
            result = new ArrayList<byte[]>();
            for (int start = 0; start < source_m.length; start += chunksize) {
                int end = Math.min(source_m.length, start + chunksize);
                result.add(Arrays.copyOfRange(source_m, start, end));
            }

        }
        return result;
    }       

}
