/*
 * Checks that DataBase reads a saved record back under the key local with its fields in order, and
 * that an empty config.db reads as no list at all.
 */
package com.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DataBaseTest {

    @Test
    void savedRecordIsReadBackInLineOrder() throws Exception {
        new DataBase().insertFile("bob.keyring", "secret", "bob.abe", "\"a b\"", "\"a and b\"", "127.0.0.1:8080",
                "127.0.0.1:8080", "downloads");
        FileDB rec = new DataBase().getFileList().get("local");
        assertEquals("bob.keyring secret bob.abe \"a b\" \"a and b\" 127.0.0.1:8080 downloads",
                String.join(" ", rec.fkeyring, rec.pass, rec.fabekey, rec.attributes, rec.permises, rec.metadata,
                        rec.downloadsFolder));
    }

    @Test
    void emptyConfigIsLikeAMissingOne() throws Exception {
        Files.write(new File("config.db").toPath(), new byte[0]);
        assertNull(new DataBase().getFileList());
    }
}
