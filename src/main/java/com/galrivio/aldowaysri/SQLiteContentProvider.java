/*
 * Abstract ContentProvider base holding one per-thread Boolean, so each thread that calls the
 * provider sees its own value.
 */
package com.galrivio.aldowaysri;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
