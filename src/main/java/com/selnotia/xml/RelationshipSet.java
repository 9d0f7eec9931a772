/*
 * Keeps a part's relationships in a Hashtable keyed by id, and answers lookups by id, target and
 * type by scanning it. Ids handed out by add(Relationship) follow the rIdN pattern and are chosen
 * by nextId so they do not collide with keys present at that moment. Hashtable order is
 * unspecified, so each "first" lookup by type returns an arbitrary match among several.
 */
package com.selnotia.xml;

import java.util.ArrayList;
import java.util.Hashtable;

/** The relationships of one package part, by id. */
public class RelationshipSet {
    /**
     * Hashtable rejects null keys and values, so put with a null id or relationship throws
     * NullPointerException.
     */
    private final Hashtable table = new Hashtable();

    public void put(String id, Relationship relationship) {
        table.put(id, relationship);
    }

    public void add(String id, Relationship relationship) {
        put(id, relationship);
    }

    /** Adds the relationship under the next free id and returns that id. */
    public String add(Relationship relationship) {
        // The stored object is a new Relationship carrying the new id, so the argument itself is
        // not added and keeps its own id.
        String id = nextId();
        put(id, new Relationship(relationship.getTarget(), relationship.getType(), id, relationship.isExternal()));
        return id;
    }

    public Object get(String id) {
        // The null check is needed because Hashtable.get(null) throws.
        return id == null ? null : table.get(id);
    }

    public Relationship getById(String id) {
        return (Relationship) get(id);
    }

    public Relationship getRelationship(String id) {
        return (Relationship) get(id);
    }

    /**
     * getTable, getAll and getRelationships() return the live table, so changes made through it
     * change this set.
     */
    public Hashtable getTable() {
        return table;
    }

    public Hashtable getAll() {
        return table;
    }

    public Hashtable getRelationships() {
        return table;
    }

    /** The target of the relationship with the given id, or null. */
    public String getTarget(String id) {
        Relationship relationship = getById(id);
        return relationship == null ? null : relationship.getTarget();
    }

    public String getTargetById(String id) {
        return getTarget(id);
    }

    /** The targets of the relationships of the given type. */
    public ArrayList<String> getTargetsByType(String type) {
        ArrayList<String> targets = new ArrayList<>();
        for(Object relationship : getRelationships(type)) {
            targets.add(((Relationship) relationship).getTarget());
        }
        return targets;
    }

    /** The target of the first relationship of the given type, or null. */
    public String getTargetByType(String type) {
        ArrayList<String> targets = getTargetsByType(type);
        return targets.isEmpty() ? null : targets.get(0);
    }

    /** The relationships of the given type. */
    public java.util.List<Relationship> getByType(String type) {
        return getRelationships(type);
    }

    /** The first relationship of the given type, or null. */
    public Relationship getFirstByType(String type) {
        java.util.List<Relationship> list = getByType(type);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The id of a relationship with the given target, or null. */
    public String findIdByTarget(String target) {
        for(Object key : table.keySet()) {
            // The comparison is exact. A null target never matches, and when several relationships
            // match, the one returned depends on table order.
            if(target != null && target.equals(((Relationship) table.get(key)).getTarget())) {
                return (String) key;
            }
        }
        return null;
    }

    public java.util.Iterator<String> idIterator() {
        // The keys are copied first, so the set can be changed while the ids are walked.
        return new ArrayList<String>(table.keySet()).iterator();
    }

    public int size() {
        return table.size();
    }

    /** The first id "rIdN" not yet in use, counting from the number of entries plus one. */
    public String nextId() {
        // Starting at the count skips numbers most likely taken: with rId1 and rId3 stored, n
        // starts at 3, which is taken, so rId4 is returned.
        int n = table.size() + 1;
        while(table.containsKey("rId" + n)) {
            n++;
        }
        return "rId" + n;
    }

    /** The relationships of the given type (compared ignoring case), or an empty list. */
    public ArrayList getRelationships(String type) {
        ArrayList list = new ArrayList();
        for(Object value : table.values()) {
            Relationship relationship = (Relationship) value;
            // A null type matches nothing, since equalsIgnoreCase(null) is false, and
            // relationships with no type are skipped.
            if(relationship.getType() != null && relationship.getType().equalsIgnoreCase(type)) {
                list.add(relationship);
            }
        }
        return list;
    }
}
