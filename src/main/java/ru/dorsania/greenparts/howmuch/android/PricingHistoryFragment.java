/*
 * Lists saved pricing estimates through a CursorLoader over PricingProvider feeding a
 * SimpleCursorAdapter, which puts description in the first text line and created_at in the second.
 * The adapter is made in onCreate without a cursor, and the loader callbacks swap each loaded
 * cursor in and null out on reset, so the list view built in onCreateView only ever holds the
 * adapter. A tap copies the row's itemType, hash value, description and row id into the arguments
 * of a new PricingFragment and shows it in place of this list.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import ru.dorsania.common.BaseFragment;

/**
 * History tab: the saved estimates from PricingProvider, newest first. A tap reopens one in
 * PricingFragment straight from the database, with no request.
 */
public class PricingHistoryFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private SimpleCursorAdapter mAdapter;

    public static PricingHistoryFragment newInstance() {
        return new PricingHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no cursor yet and flags 0 the adapter watches nothing itself; fresh data arrives
        // only through the loader, which reloads when the provider reports a change.
        mAdapter = new SimpleCursorAdapter(getContext(), R.layout.list_item_2, null,
                new String[] {"description", "created_at"}, new int[] {R.id.text1, R.id.text2}, 0);
        // Loader 0 is the only one; initLoader reuses it when the fragment is recreated instead of
        // querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Top-level screen: no "up" navigation
        if (getMainActivity().getSupportActionBar() != null)
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TabActivity) getActivity()).setActionBarTitle("История расчетов");
        ((TabActivity) getActivity()).showBottomBar(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No sort order: the provider's default puts the newest first.
        return new CursorLoader(getActivity(), PricingProvider.PRICING_CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open, because the loader owns it and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        Bundle args = new Bundle();
        args.putString("itemType", cursor.getString(cursor.getColumnIndex("itemType")));
        args.putString("hash", cursor.getString(cursor.getColumnIndex("hashValue")));
        args.putString("description", cursor.getString(cursor.getColumnIndex("description")));
        args.putBoolean("fromHistory", true);
        // The click id is the row's _id, which SimpleCursorAdapter takes from that column, so it
        // names the saved estimate.
        args.putLong("pricingItemId", id);

        PricingFragment pricingFragment = PricingFragment.newInstance();
        pricingFragment.setArguments(args);

        // Putting the replace on the back stack lets Back return to this list.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, pricingFragment, "PricingFragment")
                .addToBackStack("PricingFragment")
                .commit();
    }
}
