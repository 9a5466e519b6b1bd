/*
 * Central handle of one datastore instance. The constructor derives the instance's directory and a
 * listening port from its InstanceConfig, then initialize() builds the page store, table manager
 * and index components in a fixed order, many of them receiving this object so they can reach each
 * other through its public fields. Writes go through a new EntityWriter per call. Entity reads and
 * queries go through the index set that TsController resolves for a kind, a path or an ancestor
 * key. Query failures that mean a missing kind or key become an empty result rather than an error.
 */
package com.evnovo.kvs.ds;

import com.evnovo.kvs.btree.Node;
import com.evnovo.kvs.codec.KeyId;
import com.evnovo.kvs.codec.Monitor;
import com.evnovo.kvs.codec.StatsService;
import com.evnovo.kvs.file.DsFile;
import com.evnovo.kvs.ds.bucket.BucketIndex;
import com.evnovo.kvs.ds.bucket.BucketNames;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.ds.index.IndexSet;
import com.evnovo.kvs.ds.index.TsController;
import com.evnovo.kvs.ds.index2.EntityWriter;
import com.evnovo.kvs.ds.pointer.PageStore;
import com.evnovo.kvs.index.BucketRegistry;
import com.evnovo.kvs.index.IndexDirectory;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.KindManager;
import com.evnovo.kvs.index.NameIndex;
import com.evnovo.kvs.ksc.EmptyCursor;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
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
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

public class Datastore2 {
	public HashMap<KeyId,Node>nodesByKey=new HashMap<KeyId,Node>();
	public static Object readLock=new Object();
	public static Object writeLock=new Object();
	public String datastorePath=null;
	public int instanceNumber=-1;
	/**
	 * Fixed ids for the root, key table, journal, index and counter entries.
	 */
	public final static long ID_ROOT=1;
	public final static String ROOT_NAME="DSROOT25";
	public final static long ID_KEY_TABLE=2;
	public final static String KEY_TABLE_NAME="KEY_TABLE";
	public final static long ID_JOURNAL=3;
	public final static long ID_INDEX=4;
	public final static long ID_COUNTER=5;
	public KindConfigs kindConfigs;
    public KindManager kindManager;
    public Monitor monitor;
    public BucketRegistry entityAccess;
    public NameIndex rootTableDumper;
    public KeyTable statsReport;
    public IndexDirectory keyQuery;
    public IndexSetTable storeHandler;
    public TableManager tableManager;
    public BucketIndex bucketIndex;
    public TsController tsController;
    public PageAllocator pageAllocator;
    public InstanceConfig instanceConfig;
    public Transactions transactions;
    private ServerSocket serverSocket;
    public static ReplicationLog replicationLog;
    public static final boolean DEBUG=false;

    public long getLogSizeBytes(){
    	// The configured size is in megabytes; for example, 64 gives 67108864 bytes.
    	return instanceConfig.get_log_size()*1024*1024L;
    }
    
    public void close(){
    	BucketController primary=tableManager.getPrimaryController();
		BucketController secondary=tableManager.getSecondaryController();
		// The three bucket controllers are closed before counters are flushed, and a failure to
		// close the socket is only printed, so close() itself never throws that IOException.
		primary.close();
		secondary.close();
		tableManager.getTertiaryController().close();
		monitor.getCounters().flush();
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	public Datastore2(InstanceConfig instanceConfig0)throws IOException,DatastoreException {
		instanceConfig=instanceConfig0;
		instanceNumber=instanceConfig.get_n();
		datastorePath=DsPaths.datastorePathFor(instanceConfig.get_path(),instanceConfig.get_n());
		System.out.println("datastore_path: "+datastorePath);
		System.out.println("instance: "+instanceConfig.get_n());
		replicationLog=instanceConfig.replication_log;
		// Each instance listens on its own port, e.g. instance 3 on 29003; constructing the
		// ServerSocket fails with an IOException if that port is already bound.
		int port=29000+instanceConfig.get_n();
		
		serverSocket=new ServerSocket(port);
		// With mmode 3 the directory is not created here.
		if(instanceConfig.get_mmode()!=3){
			File dsDirFile=new File(datastorePath);
			if(!dsDirFile.exists())dsDirFile.mkdirs();
		}
		initialize();
	}
	
	//bootstrap datastore: create all mandatory files and data structures
	public void initialize()throws DatastoreException{
		try {
			// The page store for bucket 0 is opened first because its pointer map feeds both the
			// table manager and the page allocator.
			String btreeFilePath=datastorePath+"p_"+BucketNames.nameFor(0L);
			DsFile bFile=openFile(btreeFilePath);
			PageStore pStoreB=new PageStore(bFile);
			PointerMap pointerMapB=new PointerMap(pStoreB);
			tableManager=new TableManager(this);
			bucketIndex=new BucketIndex();
			pageAllocator=new PageAllocator(pointerMapB);
			monitor=new StatsService(this);
			tableManager.setPointerMap(pointerMapB);
			// Tables are loaded and verified before the kind, index and registry components are
			// built, since those take this object and may read tableManager's state.
			tableManager.load();
			tableManager.verify();
			Iterator it=bucketIndex.map.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry e=(Map.Entry)it.next();
				long k=(Long)e.getKey();long v=(Long)e.getValue();
			}
			kindManager=new KindManager(this);
			kindConfigs=new KindConfigsImpl(this);
			entityAccess=new BucketRegistry(this);
			rootTableDumper=new NameIndex(this);
			statsReport=new KeyTable(this);
			keyQuery=new IndexDirectory(this);
			storeHandler=new IndexSetTable(this);
			// finishInit runs only after all index components exist; TsController and Bootstrap
			// come last and run against the fully wired instance.
			tableManager.finishInit();
			tsController=new TsController(this);
			Bootstrap bootstrap=new Bootstrap();
			bootstrap.run(this);
			System.out.println("===================");
		} catch (IOException e) {
			throw new DatastoreException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (Exception e){
			throw new DatastoreException(e);
		}
	}
	
	public DsFile openFile(String path){
		try {
			String rwmode=instanceConfig.get_rw_mode();
			Integer tmp=instanceConfig.get_mmode();//default/global mmode
			int mmode=tmp.intValue();
			// The global mmode applies unless it is not 3 and the config holds an entry for this
			// file's bare name (not its full path), which then overrides it.
			if(mmode!=3){
				File f=new File(path);
				String fName=f.getName();
				Integer mmodeFile=instanceConfig.get_mmode(fName);//file-specific mmode
				if(mmodeFile!=null)mmode=mmodeFile;
			}
			DsFile dsFile=new DsFile(path,rwmode,mmode);
			dsFile.replicationLog=replicationLog;
			return dsFile;
		} catch (IOException e) {
			// Any IOException from opening the file is reported as a DatastoreException naming the
			// path.
			throw new DatastoreException("cannot create ds_file: "+path);
		}
	}
	
	
	public void deleteKey(Key key)throws DatastoreException{
	    try {
			// A fresh EntityWriter is made for each call, and any failure is wrapped in a
			// DatastoreException.
			new EntityWriter(this).delete(key);
		} catch (Exception e) {
			throw new DatastoreException(e);
		}	
	}
	
	
	public void putEntity(Entity entity)throws DatastoreException{
		try {
			new EntityWriter(this).put(entity);
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}
	
	public Entity getEntity(Key key)throws EntityNotFoundException,DatastoreException{
		try {
			IndexSet indexSet=tsController.indexSetForKind(key.get_kind());
			// An unknown kind is reported as not found; the entity is then read through a cursor
			// over the kind's whole index.
			if(indexSet==null)throw new EntityNotFoundException("kind not found");
			IndexCursor allCursor=indexSet.indexAccess.cursorAll();
			return indexSet.readEntity(key, allCursor);
		} catch(DatastoreException de){
			throw new EntityNotFoundException(de);
		} catch (Exception e) {
			throw new DatastoreException(e);
		}
	}
	
	public void printRootTable(){
		System.out.println("=============================== print ROOT table================================");
		rootTableDumper.flush();
		System.out.println("=============================== print ROOT table END ================================");
	}
	
	public QueryIterator query(Query query)throws QueryException {
		try {
			QueryPlan plan=new QueryPlan(query);
			IndexCursor indexCursor=resolveScan(plan);
			KeyCursor kvCursor=null;
			int mode=plan.getMode();
			// Keys from the plan, when present, restrict the cursor; otherwise every key matching
			// the mode is opened.
			if(plan.keyIds!=null)kvCursor=indexCursor.openKeys(mode,plan.keyIds);
			else kvCursor=indexCursor.openKeys(mode);
			QueryIterator queryIterator=new QueryIterator(kvCursor);
			return queryIterator;
		} catch(DatastoreException dse){
			ErrorCode ecode=dse.get_ecode();
			// A missing kind or key gives an empty iterator, so callers see no rows rather than an
			// exception; other datastore errors become a QueryException.
			boolean noSuch=ecode!=null && (ecode.value()==ErrorCode.EC_NO_SUCH_KIND.value() || ecode.value()==ErrorCode.EC_NO_SUCH_KEY.value());
			if(noSuch)return new QueryIterator(new EmptyCursor());
			throw new QueryException(dse);
		} catch(Exception e){
			throw new QueryException(e);
		}
	}
	
	//query index by a list of keys,we're interested in
	public QueryIterator queryByKeys(Query query,ArrayList<KeyId> keys)throws QueryException{
		try {
			QueryPlan plan=new QueryPlan(query);
			IndexCursor indexCursor=resolveScan(plan);
			int mode=plan.getMode();
			// Same as query(), but the caller's key list always restricts the cursor in place of
			// the plan's keyIds.
			KeyCursor kvCursor=indexCursor.openKeys(mode,keys);
			QueryIterator queryIterator=new QueryIterator(kvCursor);
			return queryIterator;
		} catch(DatastoreException dse){
			ErrorCode ecode=dse.get_ecode();
			boolean noSuch=ecode!=null && (ecode.value()==ErrorCode.EC_NO_SUCH_KIND.value() || ecode.value()==ErrorCode.EC_NO_SUCH_KEY.value());
			if(noSuch)return new QueryIterator(new EmptyCursor());
			throw new QueryException(dse);
		} catch(Exception e){
			throw new QueryException(e);
		}
	}
	
	//resolve the cursor to scan for a query plan
	private IndexCursor resolveScan(QueryPlan plan) throws QueryException {
		IndexSet index=null;
		// Index set choice: kind with ancestor, then kind alone, and otherwise the ancestor key
		// alone.
		if(plan.kind!=null && plan.ancestor!=null){//try get specific index/partition to search full kind-ancestor hierarchy
			index=tsController.indexSetForPathAndKey(plan.kind.get_path(),plan.ancestor);
		}
		else if(plan.kind!=null){//get full index for  a kind
			index=tsController.indexSetForPath(plan.kind.get_path());
		}
		else {
			index=tsController.indexSetForKey(plan.ancestor);
		}
		if(index==null)throw new QueryException("TSController_not_found");
		IndexCursor idxCursor=null;
		// One field uses a single-name index and several fields use a compound one; if no cursor
		// is found for the named fields, the query fails.
		if(plan.indexFields!=null){
			if(plan.indexFields.length==1){
				int mode=plan.indexMode;
				idxCursor=index.indexAccess.cursorByName(plan.indexFields[0],mode);
			}
			else {
				int mode=plan.indexMode;
				idxCursor=index.indexAccess.cursorByNames(plan.indexFields,mode);
			}
			if(idxCursor==null)throw new QueryException("index not build");
		}
		else {
			// Without index fields the scan covers the whole index set.
			IndexCursor kvCursor=index.indexAccess.cursorAll();
			return kvCursor;
		}
		return idxCursor;
	}

	public Transaction newTransaction(){
		// Each call returns a new Transaction bound to this datastore.
		return new Transaction(this);
	}
	

}
