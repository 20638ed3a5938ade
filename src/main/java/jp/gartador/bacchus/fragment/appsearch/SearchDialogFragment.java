/*
 * Shows the fixed list of industry types as a picker dialog and acts on the picked one. With the
 * argument TYPE_SEARCH set to "mylist" and the activity's my-list fragment present, the pick
 * filters that list in place; in every other case it shows the spinner and sends a shop search
 * event carrying the industry as INDUSTRY_CATEGORY. The spinner the caller showed is hidden as
 * soon as the dialog is built.
 */
package jp.gartador.bacchus.fragment.appsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartador.bacchus.RootActivityImpl;

/**
 * 業種から探すダイアログ. Argument TYPE_SEARCH "mylist" narrows the shown my list to the picked
 * industry; any other type searches the shops of that industry ("search_app_shop").
 */
public class SearchDialogFragment extends DialogFragment {

    private String tag = "SearchDialogFragment";

    // 業種 (the industry_type values the shop lists show)
    private String[] industryTypes = {
            "リラク・ボディケア", "ビューティ", "医療", "趣味・教育", "暮らし・生活",
            "グルメ", "お出かけ・レジャー", "ショッピング", "ビジネス"};

    private RootActivityImpl activity;
    /**
     * Stays empty when no arguments are given, which leads to the search event path.
     */
    private String typeSearch = "";

    public static SearchDialogFragment newInstance() {
        return new SearchDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (RootActivityImpl) getActivity();
        if (getArguments() != null) {
            typeSearch = getArguments().getString("TYPE_SEARCH", "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 呼び出し側が表示したぐるぐるを消す
        activity.showProgress(false);
        return new AlertDialog.Builder(getActivity())
                .setItems(industryTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String industryType = industryTypes[which];
                        // When "mylist" is asked for but the my-list fragment is null, the pick
                        // falls through to the shop search instead.
                        if (typeSearch.equals("mylist") && activity.myListShopFragment != null) {
                            activity.myListShopFragment.filterShops(industryType);
                        } else {
                            activity.showProgress(true);
                            Bundle bundle = new Bundle();
                            bundle.putString("INDUSTRY_CATEGORY", industryType);
                            // The dialog's own tag is sent as the source name, and the picked
                            // label text itself is sent as the category value.
                            activity.sendEvent(tag, "search_app_shop", bundle);
                        }
                    }
                })
                .create();
    }
}
