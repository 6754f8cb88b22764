/*
 * Builds and runs a price-search filter screen inside a tabbed activity. It offers spinners for
 * condition and originality, a part-type field, and rows that open handbook pickers. Handbook
 * pickers are added on top of this fragment, which is hidden rather than replaced, so its views
 * and fields survive while the picker is shown. The picked values come back through the public
 * update methods. The calculate button checks the part type, packs every value into a Bundle and
 * replaces the container with the pricing screen. The item type read in onCreate must be set
 * before onCreateView, because it picks the layout, the section title and which rows respond to
 * clicks.
 */
package ru.dorsania.greenparts.howmuch.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import ru.dorsania.common.BaseFragment;
import ru.dorsania.common.DLog;
import ru.dorsania.common.SpinnerAdapter;

public class FilterFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    static final String TAG = "FilterFragment";

    /**
     * View references below are assigned only inside onCreateView, or in initSpinner, which it
     * calls; the public update methods dereference them without checks, so they must not run
     * before the view exists.
     */
    private Spinner mConditionSpinner;
    private Spinner mOriginalSpinner;
    private EditText mTypeEditText;
    private TextView mMarkView;
    private TextView mModelView;

    private TextView mFrameTextView;
    private TextView mEngineTextView;
    private TextView mTownTextView;

    private CardView mCalculateCardView;

    private View rootView;

    /**
     * Ids of the chosen mark and model; 0 means nothing has been picked yet, and that 0 is still
     * passed to the model, frame and engine pickers.
     */
    private int mMarkId = 0;
    private int mModelId = 0;

    /**
     * Codes sent to the pricing screen; an empty string is what position 0 of each spinner maps to
     * in onItemSelected.
     */
    private String mCondition = "";
    private String mOriginal = "";

    public static FilterFragment newInstance() {
        FilterFragment fragment = new FilterFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mItemType and LOG_TAG are not declared in this class, so they come from BaseFragment;
        // without an "itemType" argument the inherited value is left unchanged.
        if (getArguments() != null) {
            mItemType = getArguments().getString("itemType");
        }
        DLog.d(LOG_TAG, "mItemType " + mItemType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        int layoutId;
        // The inflated view is cached across view destruction, so a fragment coming back from the
        // back stack reuses the same widgets and keeps their text and selections instead of
        // inflating fresh empty ones.
        if (rootView == null) {

            // Inflate the layout for this fragment
            if (mItemType.equals("car"))
                layoutId = R.layout.fragment_car_filter;
            else
                layoutId = R.layout.fragment_tech_filter;
            View v = inflater.inflate(layoutId, container, false);

            // rootView is assigned before any lookups, and nothing in this block clears it, so the
            // block runs at most once per fragment instance.
            rootView = v;


            ((TabActivity) getActivity()).showBottomBar(false);

            initSpinner(v, R.id.conditionSpinner);
            initSpinner(v, R.id.originalSpinner);

            mTypeEditText = (EditText) v.findViewById(R.id.typeEditText);
            mMarkView = (TextView) v.findViewById(R.id.markView);
            mModelView = (TextView) v.findViewById(R.id.modelView);

            mFrameTextView = (TextView) v.findViewById(R.id.frameTextView);
            mEngineTextView = (TextView) v.findViewById(R.id.engineTextView);
            mTownTextView = (TextView) v.findViewById(R.id.townTextView);

            ViewGroup markLayout = (ViewGroup) v.findViewById(R.id.markLayout);
            ViewGroup modelLayout = (ViewGroup) v.findViewById(R.id.modelLayout);
            ViewGroup frameLayout = (ViewGroup) v.findViewById(R.id.frameLayout);
            ViewGroup engineLayout = (ViewGroup) v.findViewById(R.id.engineLayout);
            ViewGroup typeChooseLayout = (ViewGroup) v.findViewById(R.id.typeChooseLayout);
            ViewGroup townLayout = (ViewGroup) v.findViewById(R.id.townLayout);
            // The town row is clickable for every item type, and calculate below is too; only
            // "car" also wires the type, mark, model, frame and engine rows.
            townLayout.setOnClickListener(this);

            if (mItemType.equals("car")) {
                typeChooseLayout.setVisibility(View.VISIBLE);
                typeChooseLayout.setOnClickListener(this);
                markLayout.setOnClickListener(this);
                modelLayout.setOnClickListener(this);
                frameLayout.setOnClickListener(this);
                engineLayout.setOnClickListener(this);
            } else {
                typeChooseLayout.setVisibility(View.GONE);
            }

            mCalculateCardView = (CardView) v.findViewById(R.id.button_calculate);
            mCalculateCardView.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment's state here
        if(mTypeEditText != null)
            outState.putString("type", mTypeEditText.getText().toString());
        if(mMarkView != null)
            outState.putString("mark", mMarkView.getText().toString());
        if(mModelView != null)
            outState.putString("model", mModelView.getText().toString());
        if(mFrameTextView != null)
            outState.putString("frame", mFrameTextView.getText().toString());
        if(mEngineTextView != null)
            outState.putString("engine", mEngineTextView.getText().toString());

        outState.putString("itemType", mItemType);
        outState.putString("condition", mCondition);
        outState.putString("original", mOriginal);
    }

    @Override
    public void onDestroyView() {
        // Because rootView is cached and returned again, it has to be detached from its old parent
        // here; Android throws IllegalStateException when a view that already has a parent is
        // added to another container.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including after the pricing screen is popped, to restore the up
        // arrow and this screen's title ("Price calculation") and its section subtitle.
        if (getMainActivity().getSupportActionBar() != null) getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TabActivity) getActivity()).setActionBarTitle("Расчет стоимости");
        ((TabActivity) getActivity()).setActionBarSubtitle("В разделе «" + getSectionTitle() + "»");
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing through a transaction does not trigger onResume, so the title must be
        // restored here when a handbook picker is popped and this fragment reappears.
        if (!hidden) {
            ((TabActivity) getActivity()).setActionBarTitle("Расчет стоимости");
            ((TabActivity) getActivity()).setActionBarSubtitle("В разделе «" + getSectionTitle() + "»");
        }
        // Called on both hide and show, so a keyboard opened from the type field does not stay
        // over the picker or over this screen.
        hideKeyboard();
    }

    /**
     * Maps the item type to a Russian section name for the subtitle; a type other than the four
     * listed gives an empty string, leaving the subtitle as just the guillemets.
     */
    private String getSectionTitle() {
        String sectionTitle = "";
        switch (mItemType) {
            case "car":
                sectionTitle = "Автозапчасти";
                break;
            case "moto":
                sectionTitle = "Мотозапчасти";
                break;
            case "water":
                sectionTitle = "Запчасти для водной техники";
                break;
            case "power":
                sectionTitle = "Запчасти для спецтехники";
                break;
        }
        return sectionTitle;
    }


    /* Начало выпадающих списков */
    protected void initSpinner(View view, int spinnerId) {
        Spinner spinner = null;
        SpinnerAdapter adapter = null;
        // Only the two known ids are handled; any other id leaves spinner null, so no adapter or
        // listener is attached and nothing is logged.
        switch (spinnerId) {
            case R.id.conditionSpinner:
                spinner = (Spinner) view.findViewById(R.id.conditionSpinner);
                mConditionSpinner = spinner;
                adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.condition_sparepart_array_filter));
                spinner.setAdapter(adapter);
                break;
            case R.id.originalSpinner:
                spinner = (Spinner) view.findViewById(R.id.originalSpinner);
                mOriginalSpinner = spinner;
                adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_item, getResources().getStringArray(R.array.original_array));
                spinner.setAdapter(adapter);
                break;
        }

        if (spinner != null) {
            if (adapter != null)
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

            // This fragment is the listener for both spinners, so onItemSelected tells them apart
            // by parent.getId().
            spinner.setOnItemSelectedListener(this);
            DLog.d(LOG_TAG, Boolean.toString(spinner.isSelected()));
            DLog.d(LOG_TAG, Integer.toString(spinner.getSelectedItemPosition()));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        DLog.d(LOG_TAG, "onItemSelected");
        DLog.d(LOG_TAG, parent.toString());
        DLog.d(LOG_TAG, Integer.toString(pos));
        // Translates a spinner position into the code string stored for the request; for example,
        // picking position 2 of the condition spinner stores "CONTRACT", and position 1 of the
        // originality spinner stores "ORIGINAL". A position outside the listed cases leaves the
        // previous code unchanged.
        switch (parent.getId()) {
            case R.id.conditionSpinner:
                switch (pos) {
                    case 0:
                        mCondition = "";
                        break;
                    case 1:
                        mCondition = "OLD";
                        break;
                    case 2:
                        mCondition = "CONTRACT";
                        break;
                    case 3:
                        mCondition = "NEW";
                        break;
                }
                break;
            case R.id.originalSpinner:
                switch (pos) {
                    case 0:
                        mOriginal = "";
                        break;
                    case 1:
                        mOriginal = "ORIGINAL";
                        break;
                    case 2:
                        mOriginal = "NOT_ORIGINAL";
                        break;
                }
                break;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Selects a spinner position from the stored code string. It depends on initSpinner having
     * assigned mConditionSpinner and mOriginalSpinner first, and a code that matches no listed
     * case leaves the selection untouched.
     */
    private void setupSpinnerValue(int spinnerId) {
        switch (spinnerId) {
            case R.id.conditionSpinner:
                if (mCondition != null) {
                    switch (mCondition) {
                        case "":
                            mConditionSpinner.setSelection(0);
                            break;
                        case "OLD":
                            mConditionSpinner.setSelection(1);
                            break;
                        case "NEW":
                            mConditionSpinner.setSelection(2);
                            break;
                    }
                }
                break;
            case R.id.originalSpinner:
                if (mOriginal != null) {
                    switch (mOriginal) {
                        case "":
                            mOriginalSpinner.setSelection(0);
                            break;
                        case "ORIGINAL":
                            mOriginalSpinner.setSelection(1);
                            break;
                        case "NOT_ORIGINAL":
                            mOriginalSpinner.setSelection(2);
                            break;
                    }
                }
                break;
        }
    }
    /* Конец выпадающих списков */


    @Override
    public void onClick(View v) {
        // Dispatches by view id; the ids listed only receive clicks if onCreateView attached this
        // listener to them, so for non-car types only the town row and the calculate button reach
        // this switch.
        switch (v.getId()) {
            case R.id.typeChooseLayout:
                presentHandbookTypes();
                break;
            case R.id.markLayout:
                presentHandbookMarks();
                break;
            case R.id.modelLayout:
                presentHandbookModels();
                break;
            case R.id.frameLayout:
                presentHandbookFrames();
                break;
            case R.id.engineLayout:
                presentHandbookEngines();
                break;
            case R.id.townLayout:
                presentHandbookTowns();
                break;
            case R.id.button_calculate:
                showPricingFragment();
                break;
        }
    }

    /**
     * Every handbook method follows the same pattern: hide this fragment, add the picker to the
     * shared container under its class-name tag, and push it onto the back stack under the same
     * name, so Back removes the picker and shows this fragment again with its state intact.
     */
    private void presentHandbookTypes() {
        Bundle args = new Bundle();
        Fragment fragment = new HandbookTypesFragment();
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this)
                .add(R.id.fragmentContainer, fragment, "HandbookTypesFragment")
                .addToBackStack("HandbookTypesFragment")
                .commit();
    }

    private void presentHandbookMarks() {
        Bundle args = new Bundle();
        Fragment fragment = new HandbookMarksFragment();
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this)
                .add(R.id.fragmentContainer, fragment, "HandbookMarksFragment")
                .addToBackStack("HandbookMarksFragment")
                .commit();
    }

    private void presentHandbookModels() {
        Bundle args = new Bundle();
        // The model picker needs the current mark; if no mark was chosen it receives the empty
        // mark text and id 0.
        args.putString("markName", mMarkView.getText().toString());
        args.putInt("markId", mMarkId);

        Fragment fragment = new HandbookModelsFragment();
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this)
                .add(R.id.fragmentContainer, fragment, "HandbookModelsFragment")
                .addToBackStack("HandbookModelsFragment")
                .commit();
    }

    private void presentHandbookFrames() {
        // Frames and engines depend on both mark and model, so both names and ids are forwarded.
        Bundle args = new Bundle();
        args.putString("markName", mMarkView.getText().toString());
        args.putInt("markId", mMarkId);
        args.putString("modelName", mModelView.getText().toString());
        args.putInt("modelId", mModelId);

        Fragment fragment = new HandbookFramesFragment();
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this)
                .add(R.id.fragmentContainer, fragment, "HandbookFramesFragment")
                .addToBackStack("HandbookFramesFragment")
                .commit();
    }

    private void presentHandbookEngines() {
        Bundle args = new Bundle();
        args.putString("markName", mMarkView.getText().toString());
        args.putInt("markId", mMarkId);
        args.putString("modelName", mModelView.getText().toString());
        args.putInt("modelId", mModelId);

        Fragment fragment = new HandbookEnginesFragment();
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this)
                .add(R.id.fragmentContainer, fragment, "HandbookEnginesFragment")
                .addToBackStack("HandbookEnginesFragment")
                .commit();
    }

    private void presentHandbookTowns() {
        Bundle args = new Bundle();
        // Only the town picker receives the item type, which is the one value it is given.
        args.putString("itemType", mItemType);

        Fragment fragment = new HandbookTownsFragment();
        fragment.setArguments(args);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this)
                .add(R.id.fragmentContainer, fragment, "HandbookTownsFragment")
                .addToBackStack("HandbookTownsFragment")
                .commit();
    }

    public void updateTypeView(String type) {
        DLog.d(LOG_TAG, "updateTypeView");
        // A null type is ignored, so the field keeps its previous text.
        if (type != null) {
            DLog.d(LOG_TAG, type);
            mTypeEditText.setText(type);
            DLog.d(LOG_TAG, mTypeEditText.getText().toString());
        }
    }

    public void updateMarkView(Map<String, String> mark) {
        DLog.d(LOG_TAG, "updateMarkView");
        if (mark != null) {
            DLog.d(LOG_TAG, mark.toString());
            // Either key may be missing, and each is applied on its own; markId arrives as a
            // string and is parsed with Integer.valueOf, which throws NumberFormatException for
            // non-numeric text.
            if (mark.containsKey("markName")) {
                mMarkView.setText(mark.get("markName"));
                DLog.d(LOG_TAG, mMarkView.getText().toString());
            }
            if (mark.containsKey("markId")) mMarkId = Integer.valueOf(mark.get("markId"));
            // Runs for any non-null map, even one with neither key, and clears model, frame and
            // engine because they belong to the old mark.
            resetViews();
        }
    }

    public void updateModelView(Map<String, String> model) {
        DLog.d(LOG_TAG, "updateModelView");
        if (model != null) {
            DLog.d(LOG_TAG, model.toString());
            if (model.containsKey("modelName")) {
                mModelView.setText(model.get("modelName"));
                DLog.d(LOG_TAG, mModelView.getText().toString());
            }
            // Unlike updateMarkView, this does not clear frame or engine, so values chosen for an
            // earlier model stay shown.
            if (model.containsKey("modelId")) mModelId = Integer.valueOf(model.get("modelId"));
        }
    }

    public void updateFrameView(String frame) {
        DLog.d(LOG_TAG, "updateFrameView");
        if (frame != null) {
            DLog.d(LOG_TAG, frame);
            mFrameTextView.setText(frame);
            DLog.d(LOG_TAG, mFrameTextView.getText().toString());
        }
    }

    public void updateEngineView(String engine) {
        DLog.d(LOG_TAG, "updateEngineView");
        if (engine != null) {
            DLog.d(LOG_TAG, engine);
            mEngineTextView.setText(engine);
            DLog.d(LOG_TAG, mEngineTextView.getText().toString());
        }
    }

    public void updateTownView(Map<String, String> town) {
        DLog.d(LOG_TAG, "updateTownView");
        if (town != null) {
            DLog.d(LOG_TAG, town.toString());
            // No key check here: a map without "townName" yields null, which TextView shows as
            // empty text.
            mTownTextView.setText(town.get("townName"));
            DLog.d(LOG_TAG, mTownTextView.getText().toString());
        }
    }

    /**
     * mMarkId is deliberately left alone: only the values that hang off the mark are cleared, and
     * the model id drops back to 0 to match the emptied model text.
     */
    private void resetViews() {
        DLog.d(LOG_TAG, "resetViews()");
        mModelView.setText(null);
        mModelId = 0;
        mFrameTextView.setText(null);
        mEngineTextView.setText(null);
    }

    private void showPricingFragment() {
        // The part type is the one required field, checked on the untrimmed text; if it is empty,
        // a toast asking for the part name is shown and no navigation happens.
        if (mTypeEditText.getText().toString().isEmpty()) {
            String resultMsg = "";
            if (mTypeEditText.getText().toString().isEmpty())
                resultMsg += "Укажите название запчасти\n";
            Toast.makeText(getContext(), resultMsg.trim(), Toast.LENGTH_LONG).show();
        } else {
            Bundle args = new Bundle();

            args.putString("itemType", mItemType);

            // Every text value is trimmed before it is sent, and empty fields and spinner codes go
            // out as empty strings rather than being left out of the Bundle.
            args.putString("type", mTypeEditText.getText().toString().trim());
            args.putString("mark", mMarkView.getText().toString().trim());
            args.putString("model", mModelView.getText().toString().trim());
            args.putString("frame", mFrameTextView.getText().toString().trim());
            args.putString("engine", mEngineTextView.getText().toString().trim());

            args.putString("condition", mCondition.trim());
            args.putString("original", mOriginal.trim());
            args.putString("town", mTownTextView.getText().toString().trim());

            PricingFragment pricingFragment = PricingFragment.newInstance();

            pricingFragment.setArguments(args);
            // Replace rather than hide destroys this fragment's view; onDestroyView detaches the
            // cached rootView so that popping the pricing screen can reattach it with the same
            // values.
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, pricingFragment, "PricingFragment")
                    .addToBackStack("PricingFragment")
                    .commit();
        }
    }

}
