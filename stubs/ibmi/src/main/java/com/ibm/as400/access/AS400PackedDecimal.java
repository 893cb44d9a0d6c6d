// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A host packed decimal field: two digits a byte, the last half-byte the sign (B or D negative;
 * A, C, E or F positive). It takes numDigits / 2 + 1 bytes.
 */
public class AS400PackedDecimal {

    private final int digits;
    private final int decimals;

    public AS400PackedDecimal(int numDigits, int numDecimalPositions) {
        if (numDigits < 1 || numDigits > 63) {
            throw new ExtendedIllegalArgumentException("numDigits (" + numDigits + ")", 4);
        }
        if (numDecimalPositions < 0 || numDecimalPositions > numDigits) {
            throw new ExtendedIllegalArgumentException("numDecimalPositions (" + numDecimalPositions + ")", 4);
        }
        digits = numDigits;
        decimals = numDecimalPositions;
    }

    /** The value at offset, as a BigDecimal; a half-byte that is not valid throws NumberFormatException. */
    public Object toObject(byte[] as400Value, int offset) {
        int size = digits / 2 + 1;
        StringBuilder sb = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            int b = as400Value[offset + i] & 0xFF;
            sb.append(digit(b >> 4, offset + i));
            if (i < size - 1) {
                sb.append(digit(b & 0x0F, offset + i));
            }
        }
        int sign = as400Value[offset + size - 1] & 0x0F;
        if (sign < 0x0A) {
            throw new NumberFormatException("Packed decimal sign not valid: byte " + (offset + size - 1));
        }
        BigInteger unscaled = new BigInteger(sb.toString());
        return new BigDecimal(sign == 0x0B || sign == 0x0D ? unscaled.negate() : unscaled, decimals);
    }

    private static char digit(int nibble, int at) {
        if (nibble > 9) {
            throw new NumberFormatException("Packed decimal digit not valid: byte " + at);
        }
        return (char) ('0' + nibble);
    }
}
