package ru.dorsania.common.FilterCursorWrapper;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Shows only the rows whose text in one column contains the filter, ignoring case. An empty filter
 * shows every row. Positions, counts and moves refer to the rows shown.
 */
public class FilterCursorWrapper extends CursorWrapper {
    private final int[] mIndex;
    private int mCount = 0;
    private int mPos = -1;

    public FilterCursorWrapper(Cursor cursor, String filter, int column) {
        super(cursor);
        String lowerFilter = filter.toLowerCase();
        mIndex = new int[cursor.getCount()];
        for (int i = 0; i < mIndex.length; i++) {
            cursor.moveToPosition(i);
            String text = cursor.getString(column);
            if (lowerFilter.isEmpty() || (text != null && text.toLowerCase().contains(lowerFilter))) {
                mIndex[mCount++] = i;
            }
        }
        cursor.moveToPosition(-1);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public int getPosition() {
        return mPos;
    }

    @Override
    public boolean moveToPosition(int position) {
        if (position < 0 || position >= mCount) {
            // Like any cursor, it stops just before the first or just after the last row.
            mPos = position < 0 ? -1 : mCount;
            return false;
        }
        mPos = position;
        return super.moveToPosition(mIndex[position]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPos + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(mCount - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    @Override
    public boolean isFirst() {
        return mCount != 0 && mPos == 0;
    }

    @Override
    public boolean isLast() {
        return mCount != 0 && mPos == mCount - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return mCount == 0 || mPos == -1;
    }

    @Override
    public boolean isAfterLast() {
        return mCount == 0 || mPos == mCount;
    }
}
