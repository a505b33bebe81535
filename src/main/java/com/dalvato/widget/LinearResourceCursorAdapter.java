/*
 * Shows a cursor as a list in which each adapter row stands for a line of mNumColumns consecutive
 * cursor rows. The row count is the ceiling of the cursor rows divided by the column count. For
 * each position, the shared cursor is moved to the first record of that line before newView or
 * bindView get it, so the subclass's bindView must read the rest of the line from the cursor
 * itself.
 */
package com.dalvato.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;

public abstract class LinearResourceCursorAdapter extends ResourceCursorAdapter
{
  /**
   * Number of items to display per line
   */
  protected int     mNumColumns;

  /**
   * Context used to create and bind the views
   */
  protected Context mContext;

  public LinearResourceCursorAdapter(final Context a_Context, final int a_Layout, final Cursor a_Cursor,
      final int a_NumColumns)
  {
    // Passing false turns off automatic requery on content changes.
    super(a_Context, a_Layout, a_Cursor, false);
    mContext = a_Context;
    mNumColumns = a_NumColumns;
  }

  @Override
  public int getCount()
  {
    int count = 0;

    if (super.getCount() != 0)
    {
      // Ceiling division: 10 rows in 3 columns give (10 + 2) / 3 = 4 lines, the last holding one
      // record.
      count = (getCursor().getCount() + mNumColumns - 1) / mNumColumns;
    }

    return count;
  }

  @Override
  public Object getItem(final int a_Position)
  {
    Object item = null;

    Cursor cursor = getCursor();

    if (cursor != null)
    {
      // The item is the cursor itself, moved to the line's first row, so any later move changes
      // what an earlier caller holds.
      cursor.moveToPosition(mNumColumns * a_Position);

      item = cursor;
    }

    return item;
  }

  @Override
  public long getItemId(final int a_Position)
  {
    long id = 0;

    Cursor cursor = getCursor();

    // If the cursor is ok, read the id of the first row of the line
    if ((cursor != null) && cursor.moveToPosition(mNumColumns * a_Position))
    {
      // The id of a line is that of its first record; a cursor without an "_id" column makes this
      // throw.
      id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    return id;
  }

  @Override
  public View getView(final int a_Position, final View a_ConvertView, final ViewGroup a_Parent)
  {
    View v;
    Cursor cursor = getCursor();

    if (cursor == null)
    {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    // Position 2 with 3 columns maps to cursor row 6.
    if (!cursor.moveToPosition(mNumColumns * a_Position))
    {
      throw new IllegalStateException("couldn't move cursor to position " + (mNumColumns * a_Position));
    }

    if (a_ConvertView == null)
    {
      v = newView(mContext, cursor, a_Parent);
    }
    else
    {
      v = a_ConvertView;
    }
    bindView(v, mContext, cursor);
    return v;
  }

  @Override
  public View getDropDownView(int a_Position, View a_ConvertView, ViewGroup a_Parent)
  {
    View v = null;

    Cursor cursor = getCursor();

    if (cursor != null)
    {
      // Unlike getView, a failed move here is not checked before binding.
      cursor.moveToPosition(mNumColumns * a_Position);

      if (a_ConvertView == null)
      {
        v = newDropDownView(mContext, cursor, a_Parent);
      }
      else
      {
        v = a_ConvertView;
      }

      bindView(v, mContext, cursor);
    }

    return v;
  }
}
