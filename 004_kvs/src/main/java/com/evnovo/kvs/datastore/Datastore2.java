/*
 * Opens one numbered store instance and serves entity reads, writes and queries over it. The
 * constructor derives the instance directory and a listening port from the config. initComponents
 * then builds the pointer table, the buckets, the registries and the index check in a fixed order,
 * and each later component receives this Datastore2. Every data file is opened through
 * openDataFile, which chooses a storage mode per file and attaches the shared replication log.
 * Each write or query builds a fresh helper (LevelChain, QueryPlan), while kindRegistry resolves
 * kinds and keys to index sets for getEntity and query.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.block2.SyncStorage;
import com.evnovo.kvs.block2.StorageAccess;
import com.evnovo.kvs.ds.bucket.BucketNames;
import com.evnovo.kvs.ds.bucket.OffsetMap;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.ds.index.TableOpener;
import com.evnovo.kvs.ds.index.TypedIndexSet;
import com.evnovo.kvs.ds.index2.LevelChain;
import com.evnovo.kvs.ds.ptrtable.SinglePtrTable;
import com.evnovo.kvs.index.BucketStore;
import com.evnovo.kvs.index.IdNameTable;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.cursor.EmptyCursor;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KindConfigs;
import com.evnovo.kvs.store.ReplicationLog;
import com.evnovo.kvs.store.Transaction;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.store.query.QueryIterator;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Datastore2 {
    public HashMap<LongPairKey, Node2> buckets = new HashMap<LongPairKey, Node2>();

    /**
     * Both lock objects are static, so every Datastore2 in the same JVM shares them.
     */
    public static Object lock = new Object();
    public static Object cacheLock = new Object();
    public String dataPath = null;
    public int instanceNumber = -1;
    public static final long TABLE_ROOT = 1L;
    public static final String ROOT_MAGIC = "DSROOT25";
    public static final long TABLE_KEYS = 2L;
    public static final String KEY_TABLE_NAME = "KEY_TABLE";
    public static final long KIND_TABLE = 3L;
    public static final long INDEX_TABLE = 4L;
    public static final long COUNTER_TABLE = 5L;
    public KindConfigs kindConfigs;
    public IndexRegistry lookupTable;
    public StorageAccess keyAllocator;
    public BucketStore queryStore;
    public NameTable rootTable;
    public KeyTable kindIndex;
    public IndexSetManager indexStore;
    public IdNameTable keyStore;
    public BucketManager tableStore;
    public OffsetMap bucketIndex;
    public TableOpener kindRegistry;
    public IdSequence idSequence;
    public InstanceConfig instanceConfig;
    public KvStoreConfig entityStore;
    private ServerSocket serverSocket;
    /**
     * Static, so each constructor overwrites it. openDataFile copies whatever it holds into every
     * file it opens, so all instances in one JVM use the most recently set log.
     */
    public static ReplicationLog replicationLog;
    public static final boolean DEBUG = false;

    /**
     * The config value is in megabytes: 64 yields 64 * 1024 * 1024 = 67,108,864 bytes.
     */
    public long getLogSize() {
        return instanceConfig.get_log_size() * 1024 * 1024L;
    }

    /**
     * Closes the root, common and common I8b buckets, then releases the key allocator's
     * controller, and only then the server socket. A failure closing the socket is printed, not
     * thrown.
     */
    public void close() {
        PageAccessor rootBucket = tableStore.getRootBucket();
        PageAccessor commonBucket = tableStore.getCommonBucket();
        rootBucket.closeAll();
        commonBucket.closeAll();
        tableStore.getCommonI8bBucket().closeAll();
        keyAllocator.getController().release();

        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Datastore2(InstanceConfig instanceConfig) throws IOException, DatastoreException {
        this.instanceConfig = instanceConfig;
        instanceNumber = instanceConfig.get_n();
        dataPath = DatastorePaths.buildDataPath(instanceConfig.get_path(), instanceConfig.get_n());
        System.out.println("datastore_path: " + dataPath);
        System.out.println("instance: " + instanceConfig.get_n());
        replicationLog = instanceConfig.replication_log;
        // one listening port per instance
        int port = 29000 + instanceConfig.get_n();
        // Instance 3 listens on 29003. If the port is taken, the IOException leaves the
        // constructor before any data file is opened.
        serverSocket = new ServerSocket(port);

        // Buffered mode keeps file contents in memory (see DataFile), so only the file-backed
        // modes need the directory on disk. mkdirs also creates missing parent directories.
        if (instanceConfig.get_mmode() != DataFile.MODE_BUFFERED) {
            File dataDir = new File(dataPath);
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
        }
        initComponents();
    }

    /**
     * The order matters because every component from BucketManager on is handed this store and can
     * read the fields already assigned above it. The pointer table comes first, then the buckets,
     * then the registries and tables, then bucket loading, then TableOpener, and validation runs
     * last. Moving a step changes what each later constructor finds. Any exception, checked or
     * not, leaves as a DatastoreException.
     */
    public void initComponents() throws DatastoreException {
        try {
            long offset = 0L;
            // The pointer table lives in the file for offset 0, named "p_" plus
            // BucketNames.format(0) inside the instance directory.
            String path = dataPath + "p_" + BucketNames.format(offset);
            DataFile pointerFile = openDataFile(path);
            SinglePtrTable singlePtrTable = new SinglePtrTable(pointerFile);
            PointerTable bucketStore = new PointerTable(singlePtrTable);
            tableStore = new BucketManager(this);
            bucketIndex = new OffsetMap();
            idSequence = new IdSequence(bucketStore);
            keyAllocator = new SyncStorage(this);
            // The root bucket is built on the pointer table and is created before the two common
            // buckets.
            tableStore.createRootBucket(bucketStore);
            tableStore.createCommonBucket();
            tableStore.createCommonI8bBucket();
            for (Map.Entry<Long, Long> table : bucketIndex.offsets.entrySet()) {
                long id = table.getKey();
                long offset2 = table.getValue();
            }
            lookupTable = new IndexRegistry(this);
            kindConfigs = new KindConfigsImpl(this);
            queryStore = new BucketStore(this);
            rootTable = new NameTable(this);
            kindIndex = new KeyTable(this);
            indexStore = new IndexSetManager(this);
            keyStore = new IdNameTable(this);
            // Bucket loading runs after all registries and tables exist and before TableOpener is
            // constructed.
            tableStore.loadBuckets();
            kindRegistry = new TableOpener(this);
            IndexValidator indexValidator = new IndexValidator();
            indexValidator.validateIndexes(this);
            System.out.println("===================");
        } catch (DatastoreException e) {
            throw new DatastoreException(e);
        } catch (Exception e2) {
            throw new DatastoreException(e2);
        }
    }

    /**
     * Uses the config's read/write mode string and storage mode for every file. When the global
     * mode is not buffered, a per-file mode looked up by the bare file name (not the full path)
     * can replace it.
     */
    public DataFile openDataFile(String path) {
        try {
            String mode = instanceConfig.get_rw_mode();
            int imode = instanceConfig.get_mmode();
            if (imode != DataFile.MODE_BUFFERED) {
                File df = new File(path);
                String fname = df.getName();
                // Example: with MODE_PLAIN globally and MODE_RANDOM configured for one file name,
                // only that file opens in random mode. Under a buffered global mode, overrides are
                // never consulted.
                Integer tmode = instanceConfig.get_mmode(fname);
                if (tmode != null) {
                    imode = tmode;
                }
            }
            DataFile file = new DataFile(path, mode, imode);
            // DataFile.write appends every write to this log whenever it is non-null.
            file.replicationLog = replicationLog;
            return file;
        } catch (IOException e) {
            // An IOException from opening is reported as a DatastoreException carrying the path.
            throw new DatastoreException("cannot create ds_file: " + path);
        }
    }

    public void deleteKey(Key key) throws DatastoreException {
        try {
            LevelChain tc = new LevelChain(this);
            tc.lookup(key);
        } catch (Exception e) {
            throw new DatastoreException(e);
        }
    }
    
    /**
     * A new LevelChain is built per call and performs the write. Any failure is wrapped as a
     * DatastoreException.
     */
    public void putEntity(Entity e) throws DatastoreException {
        try {
            LevelChain tc = new LevelChain(this);
            tc.put(e);
        } catch (Exception ex) {
            throw new DatastoreException(ex);
        }

    }
    
    /**
     * Resolves the key's kind by name to its index set and reads the entity through that set's
     * first index. A DatastoreException raised during the lookup is reported as
     * EntityNotFoundException. Other exceptions become DatastoreException.
     */
    public Entity getEntity(Key key) throws EntityNotFoundException, DatastoreException {
        try {
            TypedIndexSet keyset = kindRegistry.openKindNamed(key.get_kind());
            if (keyset == null) {
                throw new EntityNotFoundException("kind not found");
            }
            IndexQuery primary = keyset.accessor.getFirstIndex();
            final Entity entity = keyset.getEntity(key, primary);
            return entity;
        } catch (DatastoreException e) {
            throw new EntityNotFoundException(e);
        } catch (Exception e2) {
            throw new DatastoreException(e2);
        }
    }

    public void printRootTable() {
        System.out.println("=============================== print ROOT table================================");
        rootTable.printRecord();
        System.out.println("=============================== print ROOT table END ================================");
    }

    /**
     * Turns the query into a QueryPlan, picks an index with resolveIndex, and opens a cursor in
     * the plan's scan direction. The cursor is wrapped in a QueryIterator, so rows are produced
     * lazily by the cursor.
     */
    public QueryIterator query(Query q2) throws QueryException {
        try {
            QueryPlan qplan = new QueryPlan(q2);
            IndexQuery idxp = resolveIndex(qplan);
            KeyCursor cursor = null;
            int dir = qplan.getScanDirection();
            // When the plan has a range the cursor is bounded to it. Otherwise the whole index is
            // scanned.
            if (qplan.scanRange != null) {
                cursor = idxp.createCursor(dir, qplan.scanRange);
            } else {
                cursor = idxp.createCursor(dir);
            }            
            return new QueryIterator(cursor);            
        } catch (DatastoreException dse) {
            ErrorCode ec = dse.get_ecode();
            // A missing kind or key means "no results", not an error: the caller gets an iterator
            // over an EmptyCursor. Any other code, including a null one, becomes a QueryException.
            if (ec != null && (ec.value() == ErrorCode.EC_NO_SUCH_KIND.value() || ec.value() == ErrorCode.EC_NO_SUCH_KEY.value())) {
                return new QueryIterator(new EmptyCursor());
            } else {
                throw new QueryException(dse);
            }
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }
    
    /**
     * Works like query, but the cursor walks only the given primary key pairs. The plan's scan
     * range is not consulted.
     */
    public QueryIterator queryWithKeys(Query q2, ArrayList<LongPairKey> pri_idx) throws QueryException {
        try {
            QueryPlan qplan = new QueryPlan(q2);
            IndexQuery idxp = resolveIndex(qplan);
            KeyCursor cursor = null;
            int dir = qplan.getScanDirection();
            cursor = idxp.createCursor(dir, pri_idx);
            QueryIterator iterator = new QueryIterator(cursor);
            return iterator;
        } catch (DatastoreException dse) {
            ErrorCode ec = dse.get_ecode();
            if (ec != null && (ec.value() == ErrorCode.EC_NO_SUCH_KIND.value() || ec.value() == ErrorCode.EC_NO_SUCH_KEY.value())) {
                return new QueryIterator(new EmptyCursor());
            } else {
                throw new QueryException(dse);
            }
        } catch (Exception e) {
            throw new QueryException(e);
        }
    }

    /**
     * Picks the index set from the plan's ancestor and kind, then picks one index within it from
     * the plan's property names and perm.
     */
    private IndexQuery resolveIndex(QueryPlan qplan) throws QueryException {
        TypedIndexSet iset = null;
        // Both present narrows to one kind under an ancestor key. Only an ancestor opens
        // everything under that key. Otherwise the set is opened by kind alone. A null set becomes
        // QueryException.
        if (qplan.ancestor != null && qplan.kind != null) {
            iset = kindRegistry.openKeyOfKind(qplan.ancestor.get_path(), qplan.kind);
        } else if (qplan.ancestor != null) {
            iset = kindRegistry.openKey(qplan.ancestor.get_path());
        } else {
            iset = kindRegistry.openKind(qplan.kind);
        }
        if (iset == null) {
            throw new QueryException("TSController_not_found");
        }

        IndexQuery idxp = null;
        // One name, such as ["age"], uses propertyIndex("age", perm). Two or more, such as
        // ["age","name"], use compositeIndex. A null result means no such index exists, and the
        // query fails.
        if (qplan.propertyNames != null) {
            if (qplan.propertyNames.length == 1) {
                idxp = iset.accessor.propertyIndex(qplan.propertyNames[0], qplan.perm);
            } else {
                idxp = iset.accessor.compositeIndex(qplan.propertyNames, qplan.perm);
            }
            if (idxp == null) {
                throw new QueryException("index not build");
            }
        } else {
            // With no property names, the set's first index is used; getEntity reads through the
            // same index.
            idxp = iset.accessor.getFirstIndex();
        }
        return idxp;
    }

    public Transaction beginTransaction() {
        return new Transaction(this);
    }

}
