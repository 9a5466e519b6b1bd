/*
 * Opens one numbered datastore instance and answers entity lookups and queries against it. The
 * constructor works out the instance directory, claims a per-instance TCP port, makes sure
 * indexes.xml exists and then calls open. open builds, in a fixed order, the shared StoreHandle,
 * the id allocator, the commit log, the root, common and data buckets, the tables and finally the
 * cursor factory. getEntity and both prepareQuery overloads reach data only through pageTable, so
 * they need open to have finished. Static flags and locks are shared by every Datastore2 in the
 * JVM, and close releases the root and common buckets, the log file and the port.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.bucket.BucketIndex;
import com.evnovo.kvs.ds.bucket.BucketIds;
import com.evnovo.kvs.ds.index.SimpleIndex;
import com.evnovo.kvs.index.BlockTable;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.IndexTable;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.AscendingRangeCursor;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.cursor.DescendingRangeCursor;
import com.evnovo.kvs.cursor.EmptyCursor;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.stats.Stats;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.query.PreparedQuery;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.tools.Offline;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class Datastore2 {
    public static boolean logEnabled = false;
    
    public HashMap<LongPairKey, Node2> contexts = new HashMap<LongPairKey, Node2>();
    
    /**
     * Gates maybeCrash; while this is false, maybeCrash never throws.
     */
    public static boolean crashEnabled = false;
    
    /**
     * Static, so one monitor serves all Datastore2 objects in the JVM; FlushThread holds it while
     * it resets the commit log.
     */
    public static Object flushLock = new Object();
    public static Object commitLock = new Object();
    
    public String datastorePath = null;
    public int instanceNumber = -1;
    
    public IndexRegistry indexTable;
    public CommitFacade rvLog;

    public BlockTable entityTable;
    public NameTable kindTable;
    public KeyTable keyTable;
    public IndexSetTable ancestorTable;
    public IndexTable indexContext;
    
    public BucketManager contextManager;
    
    public BucketIndex bucketLevels;
    /**
     * Created last in open(). getEntity and chooseIndex both start by asking it for a kind or key
     * index.
     */
    public CursorFactory pageTable;
    public Stats stats = new Stats();
    
    public HashMap<String,String> properties = new HashMap<String, String>();
    
    /**
     * Hands out increasing ids persisted through the StoreHandle opened in open(); the commit
     * log's first timestamps are drawn from it.
     */
    public IdAllocator counter;
    
    
    public InstanceConfig config;

    public IndexXmlFile indexDocument;

    private ServerSocket instanceSocket;

    /**
     * Closes the root and common buckets, then the commit log's file, then the instance socket,
     * after which the instance port can be bound again.
     */
    public void close() throws IOException{
        BucketContext root;
        BucketContext common;

        root = contextManager.rootBucket;
        common = contextManager.commonBucket;


        root.close();
        common.close();
        
        rvLog.controller.syncStore.pages.log.file.close();        
        instanceSocket.close();
    }

    /**
     * When true, prepareQuery and chooseIndex print the stack trace of the exceptions they swallow
     * or rewrap; otherwise those failures leave no trace.
     */
    public static boolean verbose = false;

    /** Randomly fails a commit when crash testing is enabled. */
    public static void maybeCrash() {
        // nextInt(2000) picks one of 2000 equally likely values and only one of them matches, so
        // roughly one call in 2000 throws while crash testing is on.
        if (crashEnabled && 5 == new Random().nextInt(2000)) {
            throw new RuntimeException("crash during commit");
        }
    }
    
    /**
     * Throws an IOException when the instance port is taken. A ParserConfigurationException while
     * creating indexes.xml is only printed, and open still runs.
     */
    public Datastore2(InstanceConfig iConfig) throws IOException, DataStoreException{
        
        this.config = iConfig;

        instanceNumber = iConfig.get_n();
        // DatastorePath always ends the result with a slash, so the file names below are appended
        // directly, as in datastorePath + "indexes.xml".
        datastorePath = DatastorePath.datastorePath(iConfig.get_path(), iConfig.get_n());
        System.out.println("datastore_path: "+datastorePath);
        System.out.println("instance: "+iConfig.get_n());
        
        {// bind the per-instance port
            // Instance 3 binds port 29003. ServerSocket throws if another socket on this host
            // already listens there, so a second Datastore2 for the same instance number fails
            // here while the first stays open.
            int port = 29000 + iConfig.get_n(); 
            this.instanceSocket = new ServerSocket(port);

        }

        { // checking path
        	File file = new File(datastorePath);
        	if(!file.exists()){
        		file.mkdirs();
        	} 
        }
        
        {// read indexes.xml
        	try {
        		this.indexDocument = new IndexXmlFile(datastorePath);
        		String fpath = this.datastorePath+"indexes.xml";

				// An existing file is parsed as it is. Otherwise a new document with an empty
				// datastore-indexes root marked auto="true" is built, kept in indexDocument and
				// written to the same path, so the next start takes the parse branch.
				if (new File(fpath).exists()) { // read declared indexes
					System.out.println("read declared indexes");
					this.indexDocument.parseIndexes(fpath);

				} else {

					IndexXmlFile indexes = this.indexDocument;
						
						indexes.parsedDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
						Element ds;
						
						ds = indexes.parsedDocument.createElement("datastore-indexes");
						ds.setAttribute("auto", "true");
						indexes.parsedDocument.appendChild(ds);

						
						java.io.ByteArrayOutputStream xml;
						String destFile;
						
						destFile = fpath;						
						xml = IndexXmlFile.serialize(indexes.parsedDocument);
						IndexXmlFile.writeToFile(xml, destFile);
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
        }                

        open();        
    }
    
    /**
     * The id allocator and the root bucket share one StoreHandle on the p_ file. The commit log
     * needs the allocator for its first timestamps, the root context must exist before the two
     * tables that take it, and loadBuckets and the cursor factory come after every table.
     */
    public void open() throws DataStoreException, IOException{

        String path;        
        StoreHandle storeHandle;
        
        path = this.datastorePath + "p_" + BucketIds.format(0L);

        storeHandle = new StoreHandle(path, config.get_rw_mode(), 1);
        	
        { // Contexts
            this.contextManager = new BucketManager(this);
            this.bucketLevels = new BucketIndex(this);
        }
        
        {// IdAllocator
        	this.counter = new IdAllocator(storeHandle);
        }
        

        { // read local logs
            System.out.println("read rvlog");
        	this.rvLog = new CommitFacade(this);
        	// Two successive next() calls, so lastFlushTs is one above lastCommitTs. If the
        	// allocator resumes at 4000, lastCommitTs is 4001 and lastFlushTs is 4002.
        	this.rvLog.controller.lastCommitTs = counter.next();
        	this.rvLog.controller.lastFlushTs = counter.next();
        }

        { // open tables
            BucketContext ctx;

            { // contexts
                { // root bucket
                	System.out.println("create root ctx");

                BucketManager ctxManager = this.contextManager;
                {
                	// Bucket 0 is the root; its entity file is e_ plus the same formatted id, next
                	// to the p_ file.
                	String id = BucketIds.format(0L);
                	String basePath = ctxManager.parser.datastorePath;
                	InstanceConfig cfg = ctxManager.parser.config;
                	String entityPath = basePath + "e_" + id;
                	EntityCodec codec = new EntityCodec(entityPath, cfg.get_rw_mode());
                	Bucket bucket = new Bucket(ctxManager.parser, 0L);
                	ctxManager.rootBucket = new BucketContext(codec, storeHandle, bucket);
                	// Registered under the id its own Bucket reports, alongside the buckets the
                	// manager opens later.
                	ctxManager.buckets.put(ctxManager.rootBucket.bucketStore.getBucketId(), ctxManager.rootBucket);
                	// ctx keeps the root context for the ancestor and index tables built below.
                	ctx = ctxManager.rootBucket;
                }
                
                { // open the common and data buckets
					System.out.println("create common ctx");  
					ctxManager.openCommonBucket();

					ctxManager.openDataBucket();
				}
                
                // Only prints each bucket id and level held in bucketLevels; nothing is changed.
                for (Iterator<Entry<Long, Long>> iterator = bucketLevels.index.entrySet().iterator(); iterator.hasNext();) {
					Entry<Long, Long> entry = (Entry<Long, Long>) iterator.next();
					long bucket_id = entry.getKey();
					long level = entry.getValue();
					System.out.println("bucket_id/level: "+bucket_id+"/"+level);
				}
                }
            }
            
            System.out.println("open root tables");
            this.indexTable = new IndexRegistry(this);
            this.entityTable = new BlockTable(this);
            this.kindTable = new NameTable(this);
            this.keyTable = new KeyTable(this);
            
            // These two take the root context, while the other tables receive only this
            // Datastore2.
            this.ancestorTable = new IndexSetTable(this, ctx);
            this.indexContext = new IndexTable(this, ctx);
            
            this.contextManager.loadBuckets();

            this.pageTable = new CursorFactory(this);

        }

        System.out.println("update index states");
        // Runs last, once every table and the cursor factory exist.
        new Offline().update_index_states(this);
        	
        {
            System.out.println("===================");
        }
    }
    
        
    
    
    
    /**
     * Finds the index for the key's kind and hands an IdxKey built from the key to its first
     * cursor. It then reads ik.ptr_entity and loads the entity through the index's writer.
     */
    public final Entity getEntity(Key key) throws EntityNotFoundException {

    	Entity entity = null;

    	try {
    		SimpleIndex index = pageTable.openKindCursorByName(key.get_kind());
    		
    		if(index == null){
    			throw new EntityNotFoundException("kind not found");
    		}
    		
    		CursorBase cursor = index.access.getFirst();
    		
    		IdxKeys.fromKey(key);
    		IdxKey ik = IdxKeys.fromKey(key);
    		
    		cursor.put(ik);

    		// Only a positive pointer counts as a hit; zero or a negative value means the key is
    		// not found.
    		if(ik.ptr_entity > 0){
    			entity = index.writer.getEntity(ik.ptr_entity, index.indexSet);
    		} else {
    			throw new EntityNotFoundException("entity not found, ik.ptr_entity: "+ik.ptr_entity);
    		}

    	} catch (IOException e) {
    		throw new EntityNotFoundException(e.getMessage(),e);
    	} catch (Exception e) {
    		throw new EntityNotFoundException(e.getMessage(),e);
    	}

    	return entity;
    }
        
    
    
    /**
     * Picks an index through chooseIndex, then wraps an ascending or descending cursor in a
     * PreparedQuery, bounded by the query's range when one is set.
     */
    public final PreparedQuery prepareQuery(Query query) {

        PreparedQuery pq = null;
        IndexCursor index;
        Cursor cursor = null;
        try {
            index = chooseIndex(query);
            // 1 = ascending, 2 = descending
            int _sort = 1;
            if (query.get_sort() != null) {
                _sort = query.get_sort().direction;
            }
            if (query.getRange() != null) {
                Query.Range range = query.getRange();

                if (_sort == 1) cursor = new AscendingRangeCursor(index, range);
                if (_sort == 2) cursor = new DescendingRangeCursor(index, range);
                
            } else {
                if (_sort == 1) cursor = new AscendingRangeCursor(index);
                if (_sort == 2) cursor = new DescendingRangeCursor(index);
            }

            pq = new PreparedQuery(cursor);

        } catch (Exception e) {
            if (verbose) e.printStackTrace();
            cursor = new EmptyCursor();

            pq = new PreparedQuery(cursor);
        }
        return pq;
    }

    /**
     * Makes the same index and sort choice as the other overload, but builds the cursor from the
     * given LongPairKey list and never consults the query's range.
     */
    public final PreparedQuery prepareQuery(Query query, ArrayList<LongPairKey> loads) {

        PreparedQuery pq = null;
        IndexCursor index;
        Cursor cursor = null;
        try {
            index = chooseIndex(query);
            int _sort = 1;
            if (query.get_sort() != null) {
                _sort = query.get_sort().direction;
            }

            if (_sort == 1) cursor = new AscendingRangeCursor(index, loads);
            if (_sort == 2) cursor = new DescendingRangeCursor(index, loads);

            pq = new PreparedQuery(cursor);

        } catch (Exception e) {
            if (verbose) e.printStackTrace();

            cursor = new EmptyCursor();
            pq = new PreparedQuery(cursor);
        }
        return pq;
    }
    
    /**
     * Ancestor and kind together use the combined key-kind index, ancestor alone uses the key
     * index, and otherwise the kind index is used. With a sort, a single NAME_ID property uses the
     * first cursor, like an unsorted query. Another single property uses its named cursor, several
     * properties use a composite cursor, and a missing cursor raises "index not build".
     */
    private IndexCursor chooseIndex(Query query) throws QueryException {
        SimpleIndex index;

        IndexCursor resultCursor;
        try {
            if ((query.ancestor != null) && (query.kind != null)) {
                index = pageTable.openKeyKindCursor(query.ancestor.get_path(), query.kind);
            } else if (query.ancestor != null) {
                index = pageTable.openKeyCursorByName(query.ancestor.get_path());
            } else {
                index = pageTable.openKindCursorByName(query.kind);
            }
            if (index == null) {
                throw new QueryException(DataStoreException.EX_MSG_TSController_not_found);
            }
            if (query.get_sort() != null) {

                String[] sort_props = query.get_sort().properties_names;

                if (query.get_sort().properties_names.length == 1) {
                    if ("NAME_ID".equals(sort_props[0])) {
                        resultCursor = index.access.getFirst();
                    } else {
                        
                        resultCursor = index.access.getByName(sort_props[0]);
                    }
                } else {
                    resultCursor = index.access.getByNames(sort_props);
                }

                if (resultCursor == null) {
                    throw new QueryException("index not build");
                }
            } else {
                resultCursor = index.access.getFirst();
            }
        } catch (Exception ex) {
            if (verbose) ex.printStackTrace();
            throw new QueryException(ex.getMessage(), ex.getCause());
        }

        return resultCursor;
    }
}
