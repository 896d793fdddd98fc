/*
 * Tests Verification105Policy's message matcher and ack rule, and Verification105Queue, a file
 * queue of entries kept per uid. add returns the written file or null when it refuses an entry.
 * pending lists one uid's files, payload reads an entry only for its owner, and ack deletes it
 * only for its owner. The last test writes files straight into the directory to check that pending
 * deletes corrupt entries and leaves files that are not entries alone. TemporaryFolder gives each
 * test a fresh directory.
 */
package com.chat.base.utils;

import static com.chat.base.utils.Verification105Policy.*;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public class Verification105Test {
    /**
     * Replacing one digit derives further names of the same shape: replace('0', '1') gives
     * "1f1e1d1c-1b1a-1918-1716-151413121110".
     */
    private static final String UUID = "0f0e0d0c-0b0a-0908-0706-050403020100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void policyMatchesABoundedCode105Only() {
        // The phrase matches with a full-width colon, with " - " inside surrounding text after a
        // newline, and with no separator at all.
        assertTrue(matches("验证失败：105") && matches("登录失败\n验证失败 - 105，请重试") && matches("验证失败105"));
        // A further digit after 105, a shortened prefix, and null all fail to match.
        assertFalse(matches("验证失败：1050") || matches("失败：105") || matches(null));
        // The phrase is 8 characters long, so a message of 152 + 8 = 160 characters still matches
        // and one of 161 does not.
        assertTrue(matches("x".repeat(152) + "验证失败：105"));
        assertFalse(matches("x".repeat(153) + "验证失败：105"));
    }

    @Test
    public void ackNeeds2xxAndBodyStatus200() {
        // Both conditions are needed: an HTTP status from 200 to 299 (199 and 300 fail, 204
        // passes) and a body status of 200.
        assertTrue(acceptsAck(204, 200));
        assertFalse(acceptsAck(200, 500) || acceptsAck(300, 200) || acceptsAck(199, 200));
    }

    @Test
    public void entriesBelongToTheirUidUntilAcked() throws IOException {
        // The "queue" directory does not exist yet; add creates it.
        Verification105Queue queue = new Verification105Queue(new File(folder.getRoot(), "queue"));
        File alice = queue.add("alice", "{\"n\":1}");
        File bob = queue.add("bob", "{\"n\":2}");
        assertEquals(Collections.singletonList(alice), queue.pending("alice"));
        assertTrue(queue.pending("").isEmpty() && queue.pending(null).isEmpty());
        assertEquals("{\"n\":1}", queue.payload(alice, "alice"));
        assertNull(queue.payload(alice, "bob"));
        assertNull(queue.payload(alice, ""));
        // A failed ack by a non-owner must leave the file on disk.
        assertFalse(queue.ack(alice, "bob"));
        assertTrue(alice.exists());
        assertTrue(queue.ack(alice, "alice"));
        assertFalse(alice.exists());
        assertEquals(Collections.singletonList(bob), queue.pending("bob"));
    }

    @Test
    public void addRejectsBadEntriesAndStopsAtThree() throws IOException {
        Verification105Queue queue = new Verification105Queue(folder.newFolder("queue"));
        assertNull(queue.add(null, "{}"));
        // Recorded while signed out: no user could upload it, so it takes no slot.
        assertNull(queue.add("", "{}"));
        // A uid containing a space, or one of 129 characters, is refused.
        assertNull(queue.add("a b", "{}"));
        assertNull(queue.add("u".repeat(129), "{}"));
        // 1 + 1023 + 1 = 1025 characters is refused, and 1 + 1022 + 1 = 1024 is accepted.
        assertNull(queue.add("u", "{" + "x".repeat(1023) + "}"));
        assertNotNull(queue.add("u", "{" + "x".repeat(1022) + "}"));
        assertNotNull(queue.add("u", "{}"));
        assertNotNull(queue.add("u", "{}"));
        // The refused adds above took no slot, so the three accepted entries are all held and a
        // fourth add returns null.
        assertNull(queue.add("u", "{}"));
        assertEquals(3, queue.pending("u").size());
        File blocker = folder.newFile("blocker");
        // A regular file stands where the directory should be, so add throws IOException instead
        // of returning null.
        assertThrows(IOException.class, () -> new Verification105Queue(blocker).add("u", "{}"));
    }

    private static File write(File dir, String name, String content) throws IOException {
        return Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    public void corruptEntriesAreDeletedForeignFilesKept() throws IOException {
        File dir = folder.newFolder("queue");
        Verification105Queue queue = new Verification105Queue(dir);
        // Fixtures put the owner uid on the first line and the payload after it. The four deleted
        // cases are a payload that is not JSON, a payload over 3000 characters, a .tmp name, and
        // an empty owner line.
        File broken = write(dir, UUID.replace('0', '1') + ".json", "u\nnot-json");
        File huge = write(dir, UUID.replace('0', '2') + ".json", "u\n{" + "x".repeat(3000) + "}");
        File temporary = write(dir, UUID + ".tmp", "u\n{}");
        File ownerless = write(dir, UUID.replace('0', '4') + ".json", "\n{}");
        // These are kept: a name that is not a UUID, a file in the parent folder, and a symbolic
        // link with a UUID name that points to that outside file.
        File foreign = write(dir, "notes.json", "u\n{}");
        File outside = write(folder.getRoot(), UUID + ".json", "u\n{}");
        File link = Files.createSymbolicLink(new File(dir, UUID.replace('0', '3') + ".json").toPath(), outside.toPath()).toFile();
        // No fixture is a valid entry for "u". Listing still sweeps the directory, and the corrupt
        // files are deleted as a side effect.
        assertTrue(queue.pending("u").isEmpty());
        assertFalse(broken.exists() || huge.exists() || temporary.exists() || ownerless.exists());
        assertTrue(foreign.exists() && outside.exists() && Files.isSymbolicLink(link.toPath()));
        for (File file : new File[]{foreign, outside, link}) {
            // For files that are not valid entries, payload throws IOException instead of
            // returning null.
            assertThrows(file.getName(), IOException.class, () -> queue.payload(file, "u"));
        }
    }
}
