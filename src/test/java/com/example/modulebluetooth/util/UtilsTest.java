/*
 * Plain JUnit tests of the static Utils helpers. They cover hex conversion both ways, slicing and
 * splitting at the end of an array, merging into a capped insertion-ordered set, taking or
 * skipping a count of set elements, finding a field by its type through superclasses, and invoking
 * a method by name with arguments matched by type.
 */
package com.example.modulebluetooth.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UtilsTest {

    @Test
    public void hexBothWaysKeepsNegativeBytesAndIgnoresAnOddLastDigit() {
        // Output is uppercase, and negative bytes print as unsigned: -1 gives FF and 0x80 gives
        // 80.
        assertEquals("0AFF80", Utils.bytesToHex(new byte[]{0x0A, -1, (byte) 0x80}));
        // Lowercase digits are read, and the fifth, unpaired digit "1" is dropped, so two bytes
        // come out.
        assertArrayEquals(new byte[]{0x0A, -1}, Utils.hexToBytes("0aff1"));
    }

    @Test
    public void sliceAndSplitClipAtTheEnd() {
        byte[] ten = new byte[10];
        // From 8, asking for 5 bytes of 10 clips to indexes 8 and 9, 2 bytes.
        assertEquals(2, Utils.slice(ten, 8, 5).length);
        // A start at the end gives an empty array rather than throwing.
        assertEquals(0, Utils.slice(ten, 10, 5).length);
        List<byte[]> chunks = Utils.split(new byte[45], 20);
        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(chunks.get(0).length, chunks.get(1).length, chunks.get(2).length));
        assertEquals(3, chunks.size());
    }

    @Test
    public void mergeWithMaxLenEvictsTheFirst() {
        Set<String> set = new LinkedHashSet<>(Arrays.asList("a", "b"));
        // At a max of 2, adding "c" to [a, b] evicts the oldest, "a".
        assertEquals(new LinkedHashSet<>(Arrays.asList("b", "c")), Utils.merge(set, "c", 2));
        assertEquals(set, Utils.merge(set, "a", 2));
        // After both merges set still holds 2 elements, so the cap held.
        assertEquals(2, set.size());
    }

    @Test
    public void peekAndDropAtTheBoundary() {
        Set<Integer> set = new LinkedHashSet<>(Arrays.asList(1, 2, 3));
        // peek(n) keeps the first n in order and drop(n) the rest. With n equal to or above the
        // size, peek returns everything and drop returns nothing.
        assertEquals(set, Utils.peek(set, 3));
        assertEquals(0, Utils.drop(set, 3).size());
        assertEquals(new LinkedHashSet<>(Arrays.asList(1, 2)), Utils.peek(set, 2));
        assertEquals(new LinkedHashSet<>(Arrays.asList(3)), Utils.drop(set, 2));
        assertEquals(set, Utils.peek(set, 4));
        assertEquals(0, Utils.drop(set, 4).size());
    }

    static class Base {
        /**
         * A private field declared only in the superclass, for the lookup to reach through the
         * chain.
         */
        private final Integer hidden = 5;
    }

    static class Sub extends Base {
        String name = "sub";

        String describe(String text) {
            return "text " + text;
        }

        String describe(Integer number) {
            return "number " + number;
        }
    }

    @Test
    public void getFieldByTypeLooksUpTheSuperclassChain() {
        assertEquals(Integer.valueOf(5), Utils.getFieldByType(new Sub(), Integer.class));
        assertEquals("sub", Utils.getFieldByType(new Sub(), String.class));
        // Neither class declares a Long field, so the lookup gives null.
        assertNull(Utils.getFieldByType(new Sub(), Long.class));
    }

    @Test
    public void invokeMatchesByParameterTypes() throws Exception {
        // The boxed Integer 4 selects describe(Integer), and the String "4" selects
        // describe(String).
        assertEquals("number 4", Utils.invoke(new Sub(), "describe", 4));
        assertEquals("text 4", Utils.invoke(new Sub(), "describe", "4"));
    }
}
