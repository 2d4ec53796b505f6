/*
 * Captures System.out while CollectionKt.main runs and compares the entire output. Expected are a
 * JSON object with three entries, an empty object, four numbers joined by bars, and an empty line,
 * each ending in \n.
 */
package com.ixbenor.baselibrary.util.extension;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Job 23: Collection.kt's main prints its samples. */
public class CollectionTest {

    @Test
    public void mainPrintsItsSamples() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CollectionKt.main();
        } finally {
            // Restoring the stream in finally keeps later tests printing to the console even if
            // main throws.
            System.setOut(out);
        }
        assertEquals("{\"1\":\"one\",\"2\":\"two\",\"3\":\"three\"}\n{}\n1|2|3|4\n\n", printed.toString());
    }
}
