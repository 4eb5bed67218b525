/*
 * Runs Starter.main in each write mode against the in-memory server that MongoStandIn.main binds
 * on localhost:27017, then checks the shardTest collection. All tests share one client and
 * collection, so each run first drops the database. Each write test polls the count until every
 * record is there or the deadline passes, and the two sort modes also check the order of the first
 * 1000 documents returned.
 */
package sharding.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import mongo.MongoStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Starter.main as a user does, against the MongoDB stand-in started in this JVM.
 */
public class StarterTest {
    private static final long RECORDS = 4000000;
    /**
     * Two minutes in total; at one poll every 200 ms this allows at most about 600 polls.
     */
    private static final long DEADLINE_MILLIS = 120000;

    private static MongoClient client;
    private static DBCollection collection;

    @BeforeClass
    public static void startServer() throws Exception {
        // main returns once the port is bound, so the client below can connect straight away.
        MongoStandIn.main(new String[0]);
        client = new MongoClient("localhost", 27017);
        collection = client.getDB("shardTest").getCollection("shardTest");
    }

    @AfterClass
    public static void closeClient() {
        client.close();
    }

    @Test
    public void singleWritesAllRecords() throws Exception {
        runAndAwaitAll("single");
    }

    @Test
    public void bulkWritesAllRecords() throws Exception {
        runAndAwaitAll("bulk");
    }

    @Test
    public void unorderedBulkWritesAllRecords() throws Exception {
        runAndAwaitAll("unordered_bulk");
    }

    @Test
    public void bulkNaturalSortWritesEachBatchInIdOrder() throws Exception {
        runAndAwaitAll("bulk_natural_sort");
        assertFirstBatchAscending(id -> id);
    }

    @Test
    public void bulkHashSortWritesEachBatchInMd5Order() throws Exception {
        runAndAwaitAll("bulk_hash_sort");
        assertFirstBatchAscending(StarterTest::md5Hex);
    }

    @Test
    public void noOrUnknownModeLogsUsageAndWritesNothing() throws Exception {
        // Both an empty argument list and an unknown mode are expected to print the usage text and
        // insert nothing.
        for (String[] args : new String[][] {{}, {"bulk2"}}) {
            client.dropDatabase("shardTest");
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            PrintStream originalErr = System.err;
            // The finally block restores stderr even if main throws, so later output is not
            // captured.
            System.setErr(new PrintStream(err, true, "UTF-8"));
            try {
                Starter.main(args);
            } finally {
                System.setErr(originalErr);
            }
            assertTrue(err.toString("UTF-8").contains("Choose mode from: "));
            assertEquals(0, collection.count());
        }
    }

    private static void runAndAwaitAll(String mode) throws InterruptedException {
        client.dropDatabase("shardTest");
        Starter.main(new String[] {mode});
        // The writes are unacknowledged, so the stand-in may still be taking the last ones.
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        while (collection.count() != RECORDS && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // If the deadline passed first, this fails and reports the last count.
        assertEquals(RECORDS, collection.count());
    }

    private static void assertFirstBatchAscending(Function<String, String> key) {
        List<String> keys = new ArrayList<>();
        // No sort is requested, so the order checked is the order in which the server returns
        // documents.
        for (DBObject document : collection.find().limit(1000)) {
            keys.add(key.apply((String) document.get("_id")));
        }
        // Fails if fewer than 1000 documents came back.
        assertEquals(1000, keys.size());
        for (int i = 1; i < keys.size(); i++) {
            // compareTo orders strings character by character, so "10" comes before "9".
            assertTrue(keys.get(i - 1) + " before " + keys.get(i), keys.get(i - 1).compareTo(keys.get(i)) <= 0);
        }
    }

    private static String md5Hex(String id) {
        try {
            // Signum 1 keeps the number non-negative, and toString(16) drops leading zeros, so a
            // digest that starts with byte 0x0f gives 31 hex digits instead of 32.
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(id.getBytes())).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
