/*
 * Abstract ContentProvider base holding a per-thread Boolean flag; subclasses provide all provider
 * operations.
 */
package com.mivorio.dev603083.app934728;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

    public SQLiteContentProvider(){
        super();
    }

}
