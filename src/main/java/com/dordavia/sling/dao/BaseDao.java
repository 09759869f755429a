/*
 * Each subclass instance fetches the shared MasterDatabase once, when it is constructed.
 */
package com.dordavia.sling.dao;

import com.dordavia.sling.database.MasterDatabase;

/**
 * Base of the DAOs: they all work on the app's one database.
 */
public class BaseDao {
    protected MasterDatabase db = MasterDatabase.getInstance();
}
