/*
 * Shows the category screen as four tappable tiles and, on a tap, swaps in a FilterFragment
 * carrying that tile's item type. Each tile's click reaches onClick, which maps the view id to a
 * type string and hands it to showFilterFragment. That method puts the string under "itemType" and
 * replaces the content of fragmentContainer with a back-stack entry. onResume resets the action
 * bar and bottom bar each time the screen returns, and it relies on the host activity being a
 * TabActivity.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dorsania.common.BaseFragment;

/**
 * Использовать фабрику {@link CategoryFragment#newInstance} для создания
 * экземпляра этого фрагмента.
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The Bundle set here is empty, so onCreate finds arguments but both parameter fields stay
     * null.
     */
    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    static final String TAG = "CategoryFragment";

    /**
     * Runs again when Back pops FilterFragment, so the title and bottom bar are restored for this
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Top-level screen: no "up" navigation
        if (getMainActivity().getSupportActionBar() != null)
            getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TabActivity)getActivity()).setActionBarTitle("Расчет стоимости");
        ((TabActivity)getActivity()).showBottomBar(true);
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public CategoryFragment() {
        // Требуется пустой общедоступный конструктор
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_category, container, false);

        // All four tiles share this fragment as their listener, and onClick tells them apart by
        // view id.
        view.findViewById(R.id.carLayout).setOnClickListener(this);

        view.findViewById(R.id.motoLayout).setOnClickListener(this);

        view.findViewById(R.id.waterLayout).setOnClickListener(this);

        view.findViewById(R.id.powerLayout).setOnClickListener(this);

        return view;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void showFilterFragment(String _itemType) {

        Bundle args = new Bundle();
        args.putString("itemType", _itemType);

        FilterFragment productFragment = FilterFragment.newInstance();
        productFragment.setArguments(args);

        // addToBackStack makes Back undo the replace and return to the tiles.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, productFragment, "FilterFragment")
                .addToBackStack("FilterFragment")
                .commit();
    }

    @Override
    public void onClick(View view) {

        // The empty string marks an id other than the four tiles, and such a click opens nothing.
        // A tap on motoLayout, for example, yields "moto" and opens FilterFragment with itemType
        // "moto".
        String filterName = "";

        switch (view.getId()) {
            case R.id.carLayout:
                filterName = "car";
                break;
            case R.id.motoLayout:
                filterName = "moto";
                break;
            case R.id.powerLayout:
                filterName = "power";
                break;
            case R.id.waterLayout:
                filterName = "water";
                break;
        }

        if (!filterName.isEmpty()) {
            showFilterFragment(filterName);
        }
    }


}
