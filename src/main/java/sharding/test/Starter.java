/*
 * Benchmarks several ways of inserting a million generated documents into a local MongoDB
 * collection, with the mode chosen by the first command-line argument. main connects, loads one
 * line of JSON as a template document, and hands it to one of five timed test methods that log
 * their elapsed milliseconds. The batch tests clone the template into a fixed pool and keep
 * reusing that pool, giving each slot a fresh random UUID _id before it is sent again. The two
 * sorting tests order each batch before sending it, either by the _id text or by the MD5 hex of
 * the _id through the nested wrapper type.
 */
package sharding.test;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;
import com.mongodb.util.JSON;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Starter {
    private static final int PORT = 27017;
    private static final String HOST = "localhost";
    private static final String COLLECTION = "shardTest";
    /**
     * Documents per test run; the batch tests send exactly COUNT_OF_RECORDS / SIZE_OF_BATCH = 1000
     * full batches.
     */
    private static final int COUNT_OF_RECORDS = 1000000;
    /**
     * Size of the reused document pool and of each flushed batch; it divides COUNT_OF_RECORDS
     * evenly, so every flush sends a full pool.
     */
    private static final int SIZE_OF_BATCH = 1000;
    /**
     * Used only by the hash-sorted test, which splits each 1000-document batch into 1000 / 100 =
     * 10 insert calls.
     */
    private static final int SIZE_OF_BATCH_INSERT = 100;

    private static final Logger LOGGER = LoggerFactory.getLogger(Starter.class);

    /**
     * main's loops start at 1 and stop below this value, so each selected test runs 4 times, not
     * 5.
     */
    private static final int REPEAT_COUNT = 5;
    /**
     * Shared by every insert and bulk execute call, so all modes are timed under the same write
     * concern.
     */
    private static final WriteConcern WRITE_CONCERN = WriteConcern.NORMAL;

    private Starter() {

    }

    public static void main(String[] args) {
        // With no argument the mode stays empty and falls to the default branch, which only logs
        // the valid modes.
        String mode = "";
        if (args.length > 0) {
            mode = args[0];
        }
        MongoClient mongoClient = null;
        try {
            mongoClient = new MongoClient(HOST, PORT);
            // The database and the collection are both named from COLLECTION.
            DB db = mongoClient.getDB(COLLECTION);

            DBCollection collection = db.getCollection(COLLECTION);
            String json = "";
            // Only the first line of the resource is read, so the template must sit on one line;
            // any failure, including a missing resource, is logged and main returns, while the
            // finally block still closes the client.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Starter.class.getResourceAsStream("/sharding/test/json.json"), "UTF-8"))) {
                json = reader.readLine();
            } catch (Exception e) {
                LOGGER.error("Cannot find file with fake data: {}", e.getMessage());
                return;
            }
            // The cast requires a top-level JSON object; the same instance is passed to every run,
            // and single mode changes its _id in place.
            BasicDBObject dbObject = (BasicDBObject) JSON.parse(json);
            switch (mode) {
                case "single":
                    LOGGER.info("========= Started single inserts ==============");
                    for (int i = 1; i < REPEAT_COUNT; i++) {
                        testSingleInsert(dbObject, collection);
                    }
                    LOGGER.info("========= Finished single inserts ==============");
                    break;
                case "bulk":
                    LOGGER.info("========= Started bulk inserts ==============");
                    for (int i = 1; i < REPEAT_COUNT; i++) {
                        testBulkInsert(dbObject, collection);
                    }
                    LOGGER.info("========= Finished bulk inserts ==============");
                    break;
                case "unordered_bulk":
                    LOGGER.info("========= Started unordered bulk inserts ==============");
                    for (int i = 1; i < REPEAT_COUNT; i++) {
                        testUnorderedBulkInsert(dbObject, collection);
                    }
                    LOGGER.info("========= Finished unordered bulk inserts ==============");
                    break;
                case "bulk_hash_sort":
                    LOGGER.info("========= Started bulk inserts with sorting by hash  ==============");
                    for (int i = 1; i < REPEAT_COUNT; i++) {
                        testBulkInsertWithHashSorting(dbObject, collection);
                    }
                    LOGGER.info("========= Finished bulk inserts with sorting by hash ==============");
                    break;
                case "bulk_natural_sort":
                    LOGGER.info("========= Started bulk inserts with natural sorting ==============");
                    for (int i = 1; i < REPEAT_COUNT; i++) {
                        testBulkInsertWithNaturalSorting(dbObject, collection);
                    }
                    LOGGER.info("========= Finished bulk inserts with natural sorting ==============");
                    break;
                default:
                    LOGGER.info("Choose mode from: \"single\", \"bulk\", \"unordered_bulk\", \"bulk_hash_sort\" or \"bulk_natural_sort\"");
                    break;
            }
        } catch (UnknownHostException e) {
            LOGGER.error("Unknown host: {}", e.getMessage());
            return;
        } finally {
            if (mongoClient != null) {
                mongoClient.close();
            }
        }
    }

    private static void testSingleInsert(DBObject dbObject, DBCollection collection) {
        // Elapsed wall-clock time includes the UUID generation for each document, not just the
        // inserts.
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < COUNT_OF_RECORDS; i++) {
            // The same object is inserted every time, so its _id is replaced first to keep it from
            // clashing with the document just stored.
            dbObject.removeField("_id");
            dbObject.put("_id", UUID.randomUUID().toString());
            collection.insert(dbObject, WRITE_CONCERN);
        }
        LOGGER.info("======= total time: {}ms", (System.currentTimeMillis() - startTime));
    }

    private static void testBulkInsert(BasicDBObject dbObject, DBCollection collection) {
        // The pool is deep-copied through Java serialization before the timer starts, so copying
        // cost is not measured.
        DBObject[] values = new DBObject[SIZE_OF_BATCH];
        for (int i = 0; i < SIZE_OF_BATCH; i++) {
            values[i] = SerializationUtils.clone(dbObject);
        }
        long startTime = System.currentTimeMillis();
        int j = 0;
        // The bound is inclusive because the flush happens at the top of an iteration: iterations
        // 1000, 2000 … 1,000,000 each send a full pool, 1000 batches in all, and the final
        // iteration then only assigns a new _id to slot 0.
        for (int i = 0; i <= COUNT_OF_RECORDS; i++) {
            if (SIZE_OF_BATCH == j) {
                collection.insert(values, WRITE_CONCERN);
                j = 0;
            }
            // Slots are resent after every flush, so each needs a new UUID; otherwise the second
            // batch would repeat the first batch's _ids.
            values[j].removeField("_id");
            values[j].put("_id", UUID.randomUUID().toString());
            j++;
        }

        LOGGER.info("======= total time: {}ms", (System.currentTimeMillis() - startTime));
    }

    private static void testUnorderedBulkInsert(BasicDBObject dbObject, DBCollection collection) {
        DBObject[] values = new DBObject[SIZE_OF_BATCH];
        for (int i = 0; i < SIZE_OF_BATCH; i++) {
            values[i] = SerializationUtils.clone(dbObject);
        }

        long startTime = System.currentTimeMillis();
        int j = 0;
        for (int i = 0; i <= COUNT_OF_RECORDS; i++) {
            if (SIZE_OF_BATCH == j) {
                // A fresh unordered bulk operation per batch; unordered lets the server apply the
                // inserts in any order and go on past single failures.
                BulkWriteOperation bulkOp = collection.initializeUnorderedBulkOperation();
                for (DBObject value : values) {
                    bulkOp.insert(value);
                }
                bulkOp.execute(WRITE_CONCERN);
                j = 0;
            }
            values[j].removeField("_id");
            values[j].put("_id", UUID.randomUUID().toString());
            j++;
        }
        LOGGER.info("======= total time: {}ms", (System.currentTimeMillis() - startTime));
    }

    private static void testBulkInsertWithHashSorting(BasicDBObject dbObject, DBCollection collection) {
        BasicDBObject[] values = new BasicDBObject[SIZE_OF_BATCH];
        // Holds wrappers for the current batch only; it is cleared after each flush, so it has
        // exactly SIZE_OF_BATCH entries whenever it is sorted.
        List<BasicDbObjectWrapper> resultList = new ArrayList<>(SIZE_OF_BATCH);
        for (int i = 0; i < SIZE_OF_BATCH; i++) {
            values[i] = SerializationUtils.clone(dbObject);
        }

        long startTime = System.currentTimeMillis();
        int j = 0;
        for (int i = 0; i <= COUNT_OF_RECORDS; i++) {
            if (SIZE_OF_BATCH == j) {
                //sort
                Collections.sort(resultList);
                int k = 0;
                // Reused for every chunk; because 1000 is a multiple of 100, each chunk is fully
                // overwritten before it is sent and no documents remain after the loop.
                BasicDBObject[] insertValues = new BasicDBObject[SIZE_OF_BATCH_INSERT];
                for (BasicDbObjectWrapper basicDBObjectWrapper : resultList) {
                    insertValues[k] = basicDBObjectWrapper.getDbObject();
                    // The pre-increment sends the chunk right after its 100th document is stored
                    // (k becomes 100), then k restarts at 0.
                    if (SIZE_OF_BATCH_INSERT == ++k) {
                        collection.insert(insertValues, WRITE_CONCERN);
                        k = 0;
                    }
                }
                j = 0;
                resultList.clear();
            }
            values[j].removeField("_id");
            values[j].put("_id", UUID.randomUUID().toString());
            // The wrapper hashes the _id when constructed, so it must be built after the new _id
            // is set.
            resultList.add(new BasicDbObjectWrapper(values[j]));
            j++;
        }
        LOGGER.info("======= total time: {}ms", (System.currentTimeMillis() - startTime));
    }

    private static void testBulkInsertWithNaturalSorting(BasicDBObject dbObject, DBCollection collection) {
        BasicDBObject[] values = new BasicDBObject[SIZE_OF_BATCH];
        List<BasicDBObject> resultList = new ArrayList<>(SIZE_OF_BATCH);
        for (int i = 0; i < SIZE_OF_BATCH; i++) {
            values[i] = SerializationUtils.clone(dbObject);
        }

        long startTime = System.currentTimeMillis();
        int j = 0;
        for (int i = 0; i <= COUNT_OF_RECORDS; i++) {
            if (SIZE_OF_BATCH == j) {
                //sort
                Collections.sort(resultList, new Comparator<BasicDBObject>() {
                    @Override
                    public int compare(BasicDBObject o1, BasicDBObject o2) {
                        return o1.getString("_id").compareTo(o2.getString("_id"));
                    }
                });
                // The whole sorted batch of 1000 goes out in a single insert call.
                collection.insert(resultList.toArray(new BasicDBObject[resultList.size()]), WRITE_CONCERN);
                j = 0;
                resultList.clear();
            }
            values[j].removeField("_id");
            values[j].put("_id", UUID.randomUUID().toString());
            resultList.add(values[j]);
            j++;
        }
        LOGGER.info("======= total time: {}ms", (System.currentTimeMillis() - startTime));
    }

    /**
     * Pairs a document with the MD5 hex of its _id as a sort key; although it extends
     * BasicDBObject, the hash test inserts the wrapped document from getDbObject, not the wrapper.
     */
    private static class BasicDbObjectWrapper extends BasicDBObject implements Comparable<BasicDbObjectWrapper> {
        private static final int RADIX = 16;
        /**
         * Computed once in the constructor; setDbObject does not recompute it.
         */
        private String hashById;
        private BasicDBObject dbObject;

        public BasicDbObjectWrapper(BasicDBObject dbObject) {
            this.dbObject = dbObject;
            this.hashById = calculateMd5Hash(dbObject.getString("_id"));
        }

        BasicDBObject getDbObject() {
            return dbObject;
        }

        void setDbObject(BasicDBObject dbObject) {
            this.dbObject = dbObject;
        }

        String getHashById() {
            return hashById;
        }

        void setHashById(String hashById) {
            this.hashById = hashById;
        }

        @Override
        public int compareTo(BasicDbObjectWrapper o) {
            // Compares hex strings character by character, so "f3" sorts after "e0a1" whatever
            // their lengths.
            return this.hashById.compareTo(o.getHashById());
        }

        @Override
        public String toString() {
            return this.hashById;
        }

        private static String calculateMd5Hash(String id) {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                // Wraps the checked exception so the constructor needs no throws clause.
                throw new RuntimeException(e.getMessage(), e);
            }
            // Uses the platform default charset; UUID strings contain only ASCII characters.
            md.update(id.getBytes());
            // Signum 1 reads the digest as a non-negative number; toString(16) yields lowercase
            // hex without leading zeros, so the result can be shorter than 32 characters.
            return new BigInteger(1, md.digest()).toString(RADIX);
        }
    }
}
