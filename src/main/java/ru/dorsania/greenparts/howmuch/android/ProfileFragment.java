/*
 * Profile tab of TabActivity built on the shared base profile fragment, which inflates the layout
 * from getRootViewResource. It adds pull-to-refresh: a swipe asks the main activity to reload user
 * data, and on success the price and count are redrawn from the GPUser singleton. The exit button
 * logs out and finishes the activity. The fragment must be hosted by TabActivity, because onResume
 * casts its activity to that type.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dorsania.common.CustomHandler;
import ru.dorsania.common.DLog;
import ru.dorsania.common.GPUser;

public class ProfileFragment extends
        ru.dorsania.common.ProfileFragment implements SwipeRefreshLayout.OnRefreshListener {


    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mPriceTextView;
    private TextView mCountTextView;

    @Override
    public void onResume() {
        super.onResume();

        // The profile is a top-level tab, so the up arrow that TabActivity enables is turned off
        // while it is shown.
        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        ((TabActivity) getActivity()).setActionBarTitle("Профиль");
    }


    @Override
    public void onPause() {
        super.onPause();

        // Stops a spinner that is still running if the refresh has not completed before the
        // fragment pauses.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public static ProfileFragment newInstance() {
        ProfileFragment thisFragment = new ProfileFragment();
        Bundle myArgs = new Bundle();
        thisFragment.setArguments(myArgs);
        return thisFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Views are looked up only if the base class inflated a layout. updateViews reads
        // mPriceTextView and mCountTextView, so it has to run after these lookups.
        if (rootView != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
            DLog.d(LOG_TAG, mSwipeRefreshLayout.toString());
            mSwipeRefreshLayout.setOnRefreshListener(this);

            mPriceTextView = (TextView)rootView.findViewById(R.id.priceTextView);
            mCountTextView = (TextView)rootView.findViewById(R.id.countTextView);
            updateViews();

            rootView.findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logging out is followed by finishing the hosting activity, so this screen
                    // does not stay on the back stack.
                    getMainActivity().logOut();
                    getMainActivity().finish();
                }
            });
        }
        return rootView;
    }

    @Override
    protected int getRootViewResource() {
        DLog.d(LOG_TAG, "getRootViewResource1");
        return R.layout.fragment_profile;
    }

    @Override
    public void onRefresh() {
        DLog.d(LOG_TAG, "onRefresh");

        // Views are redrawn only when the refresh succeeds; on failure the previous price and
        // count stay on screen.
        getMainActivity().refreshUserData(mSwipeRefreshLayout, new CustomHandler() {
            @Override
            public void onCompleted(Boolean isSuccess) {
                if (isSuccess) {
                    updateViews();
                }
            }
        });
    }
    @Override
    protected void updateViews() {
        // The base views are updated first; then the price and count are read from the GPUser
        // singleton, where the refreshed data lands.
        super.updateViews();

        mPriceTextView.setText(GPUser.getInstance().getPriceWithCurrency());
        mCountTextView.setText(GPUser.getInstance().getCount());
    }
}
