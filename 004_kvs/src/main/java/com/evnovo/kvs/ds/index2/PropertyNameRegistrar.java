/*
 * Gives every property name an entity uses, and optionally every name in a declared index, a pnid
 * descriptor in the kind's name tree, then returns the reloaded name list. New ids start at the
 * current maximum pnid plus one and count upward, and NAME_ID takes pnid 0 when the tree is empty.
 * The list is reloaded after any stage that inserted names, so the declared-name stage sees entity
 * names just added.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.NameTreeView;
import com.evnovo.kvs.index.records.NameRecord;
import com.evnovo.kvs.index.records.PnidRecord;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.KindConfigs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyNameRegistrar {

	private Entity entity;
	private KindConfigs.DeclaredIndex declaredIndex = null;
	private NameTreeView writer;
	private boolean includeDeclared = false;
	/**
	 * Total for both stages; register resets it to 0 on each call.
	 */
	int insertedCount = 0;
	
	public PropertyNameRegistrar(NameTreeView writer, Entity entity, KindConfigs.DeclaredIndex declaredIndex, boolean includeDeclared){
		this.entity = entity;
		this.declaredIndex = declaredIndex;
		this.writer = writer;
		this.includeDeclared = includeDeclared;
	}
	
	public NameList register(Datastore2 datastore, NameRecord state){
		insertedCount = 0;
		NameList names = writer.loadNames();
		insertedCount += insertEntityNames( writer, names, entity );
		if ( insertedCount > 0 ) {
			names = writer.loadNames();
		}
		
		if( includeDeclared ){
			insertedCount += insertDeclaredNames( writer, names, declaredIndex );
			if ( insertedCount > 0 ) {
				names = writer.loadNames();
			}
		}
		return names;
	}
	
	private int insertDeclaredNames( NameTreeView writer, NameList names, KindConfigs.DeclaredIndex index ) {
		int inserted = 0;
		// ---- NAME_ID must already exist as first descriptor
		short nextPnid = (short) (names.maxPnid + 1);
		// The sum is 0 only when maxPnid is -1, meaning no descriptor exists yet, so NAME_ID is
		// absent; the entity stage normally runs first and writes it.
		if ( nextPnid == 0 ) {
			throw new RuntimeException( "NAME_ID missing" );
		}
		

		// ---- register all property names of the declared index
		KindConfigs.DeclaredIndexProperty[] properties = index.properties;
		System.out.println("declared properties.length: "+properties.length );
		// The set keeps a name shared by several declared properties from being written twice,
		// because names is not reloaded inside the loop.
		Set< String > set = new HashSet<>();
		for ( int p = 0 ; p < properties.length ; p++ ) {
			String[] property_name = properties[p].property_name;
			for ( int k = 0 ; k < property_name.length ; k++ ) {
				String name = property_name[k];
				if ( findProperty( names.entries, name ) == null && !set.contains(name) ) {
					System.out.println("insert name: "+name );
					writeName( writer, nextPnid++, name );
					set.add(name);
					inserted++;
				}
			}
		}
		return inserted;
	}
	
	private int insertEntityNames( NameTreeView writer, NameList names, Entity entity ) {
		int inserted = 0;
		// ---- ensure NAME_ID as first descriptor 
		short nextPnid = (short) (names.maxPnid + 1);
		if ( nextPnid == 0 ) {
			// In an empty tree NAME_ID takes pnid 0 and entity names start at 1; NAME_ID is not
			// counted in inserted.
			writeName( writer, nextPnid++, "NAME_ID" );
		}
		

		// ---- register all properties of entity
		Map< String, ? > properties = entity.get_properties();
		for ( Map.Entry< String, ? > entry : properties.entrySet() ) {
			String key = entry.getKey();
			// Each unregistered name gets the next pnid; for example, with maxPnid 4, two new
			// properties get 5 and 6.
			if ( findProperty( names.entries, key ) == null ) {
				writeName( writer, nextPnid++, key );
				inserted++;
			}
		}
		return inserted;
	}
	
	/**
	 * A linear search that compares against each record's names field; null means the name is not
	 * registered.
	 */
	private PnidRecord findProperty( PnidRecord[] records, String name ) {
		for ( int i = 0 ; i < records.length ; i++ ) {
			if ( name.equals( records[ i ].names ) ) {
				return records[ i ];
			}
		}
		return null;
	}
	
	private void writeName( NameTreeView writer, short pnid, String name ) {
		// Ids above 30000 are refused, which caps the number of descriptors per kind.
		if ( pnid > 30000 )
			throw new RuntimeException( "(pnid > 30000 )" );
		PnidRecord descriptor = new PnidRecord( pnid, name );
		writer.insertEntity( descriptor.toEntity() );
	}
}
