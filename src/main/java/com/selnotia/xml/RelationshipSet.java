package com.selnotia.xml;

import java.util.ArrayList;
import java.util.Hashtable;

/** The relationships of one package part, by id. */
public class RelationshipSet {
    private final Hashtable table = new Hashtable();

    public void put(String id, Relationship relationship) {
        table.put(id, relationship);
    }

    public Object get(String id) {
        return id == null ? null : table.get(id);
    }

    public Relationship getById(String id) {
        return (Relationship) get(id);
    }

    public Relationship getRelationship(String id) {
        return (Relationship) get(id);
    }

    public Hashtable getTable() {
        return table;
    }

    public Hashtable getAll() {
        return table;
    }

    public int size() {
        return table.size();
    }

    /** The first id "rIdN" not yet in use, counting from the number of entries plus one. */
    public String nextId() {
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
            if(relationship.getType() != null && relationship.getType().equalsIgnoreCase(type)) {
                list.add(relationship);
            }
        }
        return list;
    }
}
