package com.selnotia.xml;

import java.util.ArrayList;
import java.util.Hashtable;

/** The relationships of one package part, by id. */
public class RelationshipSet {
    private final Hashtable table = new Hashtable();

    public void put(String id, Relationship relationship) {
        table.put(id, relationship);
    }

    public void add(String id, Relationship relationship) {
        put(id, relationship);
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
