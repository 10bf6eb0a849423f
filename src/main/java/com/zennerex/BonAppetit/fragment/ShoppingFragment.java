/*
 * Shows a shopping list of purchases, grouped under caption rows, in a ListView whose adapter is
 * this fragment itself. onCreate starts a background task that reads purchases from DbAdapter,
 * sorts them by recipe id and puts a caption row before each recipe group; onPostExecute copies
 * the rows into the shared list field and calls refresh. Most changes (swiping a row to mark it
 * done, shaking to remove done rows, the trash and delete buttons, adding) edit that list, write
 * to DbAdapter and call refresh. refresh recomputes each row's position type in setTypes and sets
 * the adapter again. onScroll keeps a pinned copy of the current caption at the top and pushes it
 * up as the next caption arrives, while the top bar buttons switch between NORMAL and EDITING
 * modes and a pull gesture offers to send the list by SMS or email.
 */
package com.zennerex.BonAppetit.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennerex.BonAppetit.MainActivity;
import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.activity.HintActivity;
import com.zennerex.BonAppetit.activity.PopupMenuActivity;
import com.zennerex.BonAppetit.api.model.RecipeModel;
import com.zennerex.BonAppetit.component.TopBar;
import com.zennerex.BonAppetit.database.DbAdapter;
import com.zennerex.BonAppetit.dialog.ShoppingEditDialog;
import com.zennerex.BonAppetit.model.PurchaseModel;
import com.zennerex.BonAppetit.util.Pull2RefreshDetector;
import com.zennerex.BonAppetit.util.SWAsyncTask;
import com.zennerex.BonAppetit.util.ShakeDetector;
import com.zennerex.BonAppetit.util.Utils;
import com.zennerex.BonAppetit.view.TouchFrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as its own ListAdapter. registerDataSetObserver keeps no observers, so the list cannot be
 * told about changes; refresh sets the adapter again to rebuild every row.
 */
public class ShoppingFragment extends MainFragment implements ListAdapter, AbsListView.OnScrollListener {

    /**
     * Used both as ShoppingItem.itemType and as the getItemViewType result, so the two values must
     * stay within 0..getViewTypeCount()-1, that is 0 and 1.
     */
    private static final int     SHOPPING_TYPE        = 1;
    private static final int     CAPTION_TYPE         = 0;

    /**
     * Built in onCreate and paused or resumed with the fragment, so a shake only acts while the
     * fragment is resumed.
     */
    private ShakeDetector        mShakeDetector;

    /**
     * Filled in by setTypes for every row; ShoppingItem.setView maps it to a background drawable,
     * so a group of rows draws as one rounded block.
     */
    enum POSITION_TYPE {
        TOP, MIDDLE, BOTTOM, SINGLE, LAST, LAST_SIGLE
    }

    /**
     * setRightButton and onItemClick read this mode: NORMAL and ADDING show the delete button only
     * on done rows, EDITING shows a toggle icon on every purchase row and opens the edit dialog on
     * a tap.
     */
    enum SHOPPING_MODE {
        NORMAL, EDITING, ADDING
    }

    /**
     * Loaded from the "noteworthy.ttf" asset on each onCreateView and applied to purchase rows
     * when they are inflated and to the empty-list text.
     */
    private static Typeface      itemTypeface      = null;

    /**
     * Rows in display order, each caption followed by its purchases. It stays null until the load
     * task finishes, and getCount reports 0 meanwhile.
     */
    private ArrayList<ShoppingItem> list;
    private ListView             listView;
    private View                 rootView;
    private LinearLayout         topLinearLayout;
    private Context              context;

    private View.OnClickListener leftImageButtonListener;
    private View.OnClickListener rightImageButtonListener;
    private View.OnClickListener leftButtonListener;
    private TopBar               topBar;
    private View.OnClickListener addButtonClickListener;

    private SHOPPING_MODE        shoppingMode      = SHOPPING_MODE.NORMAL;
    /**
     * Position of the row bound into shoppingEditContainer, or -1 for none; setItemAddable sets it
     * and onScroll moves the container to follow that row.
     */
    private int                  editIndex         = -1;
    private View                 shoppingEditContainer;

    private Pull2RefreshDetector pull2RefreshDetector;

    /**
     * Builds the four top-bar listeners up front. They use topBar, list and listView, which are
     * only set once onCreateView and the load task have run, so none may fire before then.
     * initTopBar calls leftButtonListener directly to install the normal-mode buttons.
     */
    public ShoppingFragment() {
        // Pencil button: enters EDITING, then swaps the top bar to a "ready" text button on the
        // left and a trash button on the right.
        leftImageButtonListener = new View.OnClickListener() {
            public void onClick(View view) {
                shoppingMode = SHOPPING_MODE.EDITING;

                // Refreshing first rebinds every row, so each purchase row shows its EDITING
                // toggle icon before the bar changes.
                refresh();

                Button leftButton = topBar.addButton(true);
                leftButton.setText(R.string.shopping_ready);
                leftButton.setOnClickListener(leftButtonListener);
                ImageButton rightImageButton = topBar.addImageButton(false);
                rightImageButton.setImageResource(R.drawable.icon_trash);
                rightImageButton.setOnClickListener(rightImageButtonListener);
            }
        };

        // Trash button: pulls every purchase whose isDeleted_ flag is set out of the list and
        // deletes them in one DbAdapter call.
        rightImageButtonListener = new View.OnClickListener() {
            public void onClick(View view) {
                ArrayList<PurchaseModel> purchaseModels = new ArrayList<PurchaseModel>();
                int index = 0;
                // The index only advances when nothing is removed, since a removal shifts the next
                // row into the same slot. Example: [C, A marked, B marked] checks C at 0, removes
                // A at 1, then finds B at 1 and removes it too.
                while (index < list.size()) {
                    ShoppingItem shoppingItem = list.get(index);
                    if (shoppingItem.purchaseModel != null && shoppingItem.purchaseModel.isDeleted_()) {
                        purchaseModels.add(shoppingItem.purchaseModel);
                        list.remove(index);
                    } else {
                        index++;
                    }
                }

                // With nothing marked, the button instead asks whether to clear the whole list;
                // "yes" runs clearAllPurchases, and "no" leaves the list as it is.
                if (purchaseModels.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.shopping_remove_all);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            clearAllPurchases();
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // The list is redrawn before the database delete; initTopBar then rebuilds the top
                // bar and, through leftButtonListener, returns the fragment to NORMAL mode.
                refresh();
                if (purchaseModels.size() > 0) {
                    DbAdapter.deletePurchaseList(context, purchaseModels);
                }

                initTopBar();
            }
        };

        // "Ready" button: returns to NORMAL, rebinds rows, restores the pencil if the list is
        // non-empty and puts the plus button on the right.
        leftButtonListener = new View.OnClickListener() {
            public void onClick(View view) {
                shoppingMode = SHOPPING_MODE.NORMAL;

                refresh();

                updateEditorButton();

                ImageButton rightImageButton = topBar.addImageButton(false);
                rightImageButton.setImageResource(R.drawable.icon_plus);
                rightImageButton.setOnClickListener(addButtonClickListener);
            }
        };

        // Plus button: opens an empty edit dialog, and OnOk saves a new purchase only when both
        // name and count are non-empty, returning false otherwise without saving anything.
        addButtonClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                ShoppingEditDialog shoppingEditDialog = new ShoppingEditDialog(context, new ShoppingEditDialog.OnOkListener() {
                    public boolean OnOk(String text1, String text2, String text3) {
                        if ( text1 != null && !text1.isEmpty() && text2 != null && !text2.isEmpty()) {
                            PurchaseModel purchaseModel = new PurchaseModel();
                            purchaseModel.setName(text1);
                            purchaseModel.setCount(text2);
                            purchaseModel.setDimension(text3);
                            purchaseModel.setIngredientId(-1);
                            DbAdapter.insertPurchase(context, purchaseModel);


                            ShoppingItem item = new ShoppingItem(purchaseModel);

                            // isHasAddCaption looks only at the last caption. New purchases are
                            // appended at the end, so they join that group when it is the add
                            // caption; otherwise a new add caption is appended first.
                            if (!isHasAddCaption()) {
                                list.add(new ShoppingItem(getString(R.string.shopping_add_caption)));
                            }

                            list.add(item);
                            // The new row always follows a caption, so its index is at least 1 and
                            // refresh scrolls to it instead of taking the no-selection case for 0.
                            refresh(list.indexOf(item));

                            updateEditorButton();

                            return true;
                        }

                        return false;
                    }
                });

                shoppingEditDialog.show("","","");
            }
        };
    }

    /**
     * Factory that attaches the given arguments bundle before the fragment is used.
     */
    public static ShoppingFragment getInstance(Bundle args) {
        ShoppingFragment shoppingFragment = new ShoppingFragment();
        shoppingFragment.setArguments(args);

        return shoppingFragment;
    }

    /**
     * One list row, either a caption or a purchase, chosen by the constructor that is called.
     * positionType is left unset by the constructors and is filled in by setTypes, which refresh
     * runs before any binding.
     */
    private class ShoppingItem {
        public PurchaseModel purchaseModel;
        public String caption;
        public boolean isAdding;
        int            itemType;
        POSITION_TYPE  positionType;

        public ShoppingItem(PurchaseModel purchaseModel) {
            itemType = SHOPPING_TYPE;
            this.purchaseModel = purchaseModel;
        }

        public ShoppingItem(String caption) {
            this.caption = caption;
            itemType = CAPTION_TYPE;
        }

        /**
         * Binds text and a background chosen from itemType and positionType. Captions only have
         * drawables for TOP and SINGLE, the only types setTypes gives them; if no drawable is
         * chosen, res stays -1 and the current background is kept.
         */
        public void setView(View view) {
            int res = -1;
            switch (itemType) {
            case CAPTION_TYPE:
                setText(view, R.id.text1, caption);
                switch (positionType) {
                case TOP:
                    res = R.drawable.shopping_category_top;
                    break;

                case SINGLE:
                    res = R.drawable.shopping_category;
                    break;
                }
                break;

            case SHOPPING_TYPE:
                setText(view, R.id.text1, this.purchaseModel.getName());
                setText(view, R.id.text2, this.purchaseModel.getCount());
                setText(view, R.id.text3, this.purchaseModel.getDimension());

                switch (positionType) {
                case TOP:
                    res = R.drawable.shopping_item_top;
                    break;

                case SINGLE:
                    res = R.drawable.shopping_item_single;
                    break;

                case MIDDLE:
                    res = R.drawable.shopping_item_middle;
                    break;

                case BOTTOM:
                    res = R.drawable.shopping_item_bottom;
                    break;

                case LAST:
                    res = R.drawable.shopping_item_last;
                    break;

                case LAST_SIGLE:
                    res = R.drawable.shopping_item_top_last;
                    break;
                }
                break;
            }

            if (res >= 0) {
                view.setBackgroundResource(res);
            }
        }

        /**
         * Silently skips ids the layout lacks, so the same binding code works for the caption
         * layout, which is only read through text1, and for purchase layouts.
         */
        private void setText(View rootView, int textViewId, String value) {
            TextView textView = (TextView) rootView.findViewById(textViewId);
            if (textView != null) {
                textView.setText(value);
            }
        }

        /**
         * Expects all three text views to be present, so it is only called on purchase-row
         * layouts.
         */
        public void setTypeface(View view, Typeface typeface) {
            ((TextView) view.findViewById(R.id.text1)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.text2)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.text3)).setTypeface(typeface);
        }

        /**
         * Writes the current purchase through DbAdapter.insertPurchase; edits and done-toggles
         * call this after changing the model.
         */
        public void saveToDB() {
            DbAdapter.insertPurchase(context, purchaseModel);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mShakeDetector.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mShakeDetector.resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads purchases off the main thread with the activity as context. Its onPostExecute
        // calls refresh and updateEditorButton, which use listView and topBar as set up by
        // onCreateView.
        ExtractModelsAsyncTask extractModelsTask = new ExtractModelsAsyncTask();
        extractModelsTask.execute(getActivity());

        // A shake removes every purchase marked done (isDeleted), deleting each one from the
        // database on its own. It removes by object and does not advance the index after a
        // removal, so adjacent done rows are all caught. It only redraws and vibrates for 300 ms
        // when at least one row was removed.
        mShakeDetector = new ShakeDetector(getActivity(), new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {
                if (list != null) {
                    int index = 0;
                    boolean isDelete = false;
                    while (index < list.size()) {
                        ShoppingItem shoppingItem = list.get(index);
                        if (shoppingItem.purchaseModel != null && shoppingItem.purchaseModel.isDeleted()) {
                            isDelete = true;
                            DbAdapter.deletePurchase(context, shoppingItem.purchaseModel);
                            list.remove(shoppingItem);
                        } else {
                            index++;
                        }
                    }

                    if (isDelete) {


                        refresh();

                        updateEditorButton();

                        Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibe != null) {
                            vibe.vibrate(300);
                        }
                    }
                }
            }
        });
    }

    /**
     * The container's context is kept for dialogs, inflation and database calls made later by
     * listeners.
     */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = container.getContext();

        rootView = inflater.inflate(R.layout.shopping_layout, container, false);

        topLinearLayout = ((LinearLayout) rootView.findViewById(R.id.topLinearLayout));
        listView = (ListView) rootView.findViewById(R.id.ListView);
        shoppingEditContainer = rootView.findViewById(R.id.shoppingEditContainer);

        itemTypeface = Typeface.createFromAsset(context.getAssets(), "noteworthy.ttf");
        TextView textView = (TextView) rootView.findViewById(R.id.empty_list_text_view);
        textView.setTypeface(itemTypeface);

        // Dividers are turned off because the position-based backgrounds draw the group borders
        // themselves.
        listView.setAdapter(this);
        listView.setDividerHeight(0);

        listView.setOnScrollListener(this);

        // A pull on the list builds the message text. An empty result, meaning no undone
        // purchases, shows a toast instead of the send menu.
        pull2RefreshDetector = new Pull2RefreshDetector(listView, ((MainActivity) getActivity()).getTopBar());
        pull2RefreshDetector.setOnPullListener( new Pull2RefreshDetector.OnPullListener() {
            @Override
            public void onPull() {
                final String textForMessage = getTextForMessage();
                if (textForMessage != null && !textForMessage.isEmpty()) {
                    // Menu positions 0 and 1 send by SMS and email; position 2, cancel, matches no
                    // case and does nothing.
                    PopupMenuActivity.show(getActivity(), new int[]{R.string.shopping_popup_item1, R.string.shopping_popup_item2, R.string.cancel}, true, new PopupMenuActivity.OnPopupMenuClickListener() {
                        @Override
                        public void onClick(int number) {
                            switch (number) {
                                case 0: {
                                    // "smsto:" carries no number, so the user chooses the
                                    // recipient; the list goes in the "sms_body" extra.
                                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                                    smsIntent.putExtra("sms_body", textForMessage);
                                    startActivity(smsIntent);
                                }
                                break;
                                case 1: {
                                    // The mailto URI has an empty address; the subject comes from
                                    // resources and the list is the body text.
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shopping_send_subject));
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, textForMessage);
                                    startActivity(emailIntent);
                                }
                                break;
                        }
                    }
                });
            } else {
                Toast.makeText(context, context.getText(R.string.shopping_empty_list), Toast.LENGTH_SHORT).show();
            }
        }
        });
        // The root view must be a TouchFrameLayout, because the swipe and long-touch handlers are
        // installed by casting it.
        setGestureDetector(rootView);

        // Runs last because initTopBar ends in refresh, which needs listView and rootView to be
        // set.
        initTopBar();

        return rootView;
    }

    /**
     * All rows report as disabled, so the ListView does no selection or click handling of its own;
     * taps reach the listeners set on the text views and buttons instead.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return false;
    }

    /**
     * Always false; an empty list is shown by toggling empty_list_layout in setTypes, not through
     * the ListView's empty view.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int getCount() {
        return (list == null) ? 0 : list.size();
    }

    @Override
    public ShoppingItem getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Inflates a layout by row type only when no view is recycled. The typeface and adding-mode
     * state are applied only at that point, while text, background, right button and click
     * listeners are rebound on every call.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ShoppingItem shoppingItem = list.get(i);

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (getItemViewType(i)) {
            case CAPTION_TYPE:
                view = inflater.inflate(R.layout.shopping_caption_layout, viewGroup, false);
                break;

            case SHOPPING_TYPE:
                view = inflater.inflate(R.layout.shopping_item_layout, viewGroup, false);

                shoppingItem.setTypeface(view, itemTypeface);
                setAddingModeForView(view, shoppingItem);
                break;

            // No other itemType exists, since both constructors set one of the two constants.
            default:
                return null;
            }

        }

        shoppingItem.setView(view);
        setRightButton(view, shoppingItem);

        onItemClick(view, shoppingItem);

        return view;
    }

    /**
     * Two view types, matching CAPTION_TYPE 0 and SHOPPING_TYPE 1.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return list.get(position).itemType;
    }

    /**
     * Observers are not kept, so the ListView is never notified of changes; refresh calls
     * setAdapter again instead.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    /**
     * State of the pinned caption header: the caption row index last bound into topView, and the
     * header view itself. refresh sets the index to -1 to force the next onScroll to bind again.
     */
    private int  topViewIndex;
    private View topView;

    /**
     * Also called by refresh with zero arguments; it ignores them and reads the positions from
     * listView directly. Each call first clears the root layout's long-touch flag.
     */
    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {
        ((TouchFrameLayout) rootView).resetOnLongTouchFlag();

        if (list != null && list.size() != 0) {
            final int topIndex = listView.getFirstVisiblePosition();

            if (topIndex == -1) {
                return;
            }

            ShoppingItem captionShoppingItem = null;
            int captionIndex = -1;
            // Walks back from the first visible row to the nearest caption at or above it.
            // Example: [C0, a, b, C3, c] with row 2 on top gives captionIndex 0; with no caption
            // above, nothing is pinned.
            int index = topIndex;
            while (index >= 0) {
                if (list.get(index).itemType == CAPTION_TYPE) {
                    captionShoppingItem = list.get(index);
                    captionIndex = index;
                    break;
                }
                index--;
            }

            if (captionShoppingItem == null) {
                return;
            }

            // Finds the first caption strictly below the top row, which is 3 in the same example;
            // it stays -1 when no later caption exists.
            int nextCaptionIndex = -1;
            index = topIndex + 1;
            while (index < list.size()) {
                if (list.get(index).itemType == CAPTION_TYPE) {
                    nextCaptionIndex = index;
                    break;
                }
                index++;
            }

            // The header is inflated once. With attachToRoot set to true, inflate returns
            // topLinearLayout itself, so topView is that container holding the caption layout. It
            // is bound again only when the pinned caption changes.
            if (topView == null || topViewIndex != captionIndex) {
                if (topView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    topView = inflater.inflate(R.layout.shopping_caption_layout, topLinearLayout, true);
                }

                captionShoppingItem.setView(topView);
                topViewIndex = captionIndex;

            }

            int topMargin = 0;
            // Pushes the header up as the next caption reaches it: topMargin = min(nextTop -
            // headerHeight, 0). Example: header 40 px high with the next caption at top 25 gives
            // -15, so the header slides up 15 px; at top 60 it gives 0.
            if (nextCaptionIndex >= 0) {
                View nextCaptionView = listView.getChildAt(nextCaptionIndex - listView.getFirstVisiblePosition());
                if (nextCaptionView != null) {
                    int top = nextCaptionView.getTop();
                    topMargin = Math.min(top - topView.getHeight(), 0);
                }
            }

            View topIndexView = listView.getChildAt(captionIndex - listView.getFirstVisiblePosition());

            // When the first caption itself sits exactly at the top of the list, the pinned copy
            // is hidden so the two are not drawn over each other.
            int visibility = (captionIndex == 0 && topIndexView != null && topIndexView.getTop() == 0) ? View.INVISIBLE : View.VISIBLE;
            if (topView.getVisibility() != visibility) {
                topView.setVisibility(visibility);
            }

            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) topView.getLayoutParams();
            // New layout params are set only when the margin really changes, which avoids asking
            // for a layout on every scroll event.
            if (lParams.topMargin != topMargin) {
                lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lParams.topMargin = topMargin;
                lParams.gravity = Gravity.TOP;
                topView.setLayoutParams(lParams);
            }

            // The edit container follows its row's top. It moves to a top margin of -100 when the
            // row has scrolled out of view or the mode is NORMAL.
            if (editIndex >= 0) {
                View editView = listView.getChildAt(editIndex - listView.getFirstVisiblePosition());

                int top = (editView != null && shoppingMode != SHOPPING_MODE.NORMAL) ? editView.getTop() : -100;
                setEditTop(top);
            }

        }
    }

    /**
     * Keeps the row structure consistent and assigns position types; refresh calls it before
     * rebinding.
     */
    private void setTypes() {
        if (list != null) {

            int captionCount = 0;
            // The backward pass counts purchases seen since the last caption and removes any
            // caption with none after it. Example: [C, a, C, C, b] drops the caption at index 2
            // and gives [C, a, C, b]; a caption at the very end is always dropped.
            for (int i = list.size() - 1; i >= 0; i--) {
                ShoppingItem shoppingItem = list.get(i);
                if (shoppingItem.itemType == CAPTION_TYPE) {
                    if (captionCount == 0) {
                        list.remove(i);
                    }
                    captionCount = 0;
                } else {
                    captionCount++;
                }
            }

            captionCount = 0;
            // Captions get TOP at index 0 and SINGLE elsewhere. A purchase right after a caption
            // gets SINGLE if another caption follows it, LAST_SIGLE if it ends the list, otherwise
            // TOP; later purchases get BOTTOM, LAST or MIDDLE in the same way. Example: [C, a, b,
            // C, c] gives TOP, TOP, BOTTOM, SINGLE, LAST_SIGLE.
            for (int i = 0; i < list.size(); i++) {
                ShoppingItem shoppingItem = list.get(i);
                if (shoppingItem.itemType == CAPTION_TYPE) {
                    captionCount = 0;
                    shoppingItem.positionType = (i > 0) ? POSITION_TYPE.SINGLE : POSITION_TYPE.TOP;
                } else {
                    boolean isLast = ( i < (list.size() - 1) && list.get(i + 1).itemType == CAPTION_TYPE);
                    boolean isEndOfItem = (i == (list.size() - 1));
                    if (captionCount == 0) {
                        shoppingItem.positionType = isLast ? POSITION_TYPE.SINGLE : isEndOfItem ? POSITION_TYPE.LAST_SIGLE : POSITION_TYPE.TOP;
                    } else {
                        shoppingItem.positionType = isLast ? POSITION_TYPE.BOTTOM : isEndOfItem ? POSITION_TYPE.LAST : POSITION_TYPE.MIDDLE;
                    }
                    captionCount++;
                }
            }


            // The empty-list hint shows only when no rows remain, including after empty captions
            // have been pruned above.
            View emptyView = rootView.findViewById(R.id.empty_list_layout);
            emptyView.setVisibility((list.size() != 0) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Maps a visible row view to its item; a position outside the list, such as
     * ListView.INVALID_POSITION (-1), yields null.
     */
    private ShoppingItem getItemByView(View view) {
        int pos = listView.getPositionForView(view);
        return (pos >= 0 && pos < list.size()) ? list.get(pos) : null;
    }

    /**
     * Index of the last row in the group holding fromIndex, meaning the row before the next
     * caption or the last row of the list; rows marked done move here. Example: [C, a, b, c, C2]
     * from 1 gives 3.
     */
    private int getLastDeleted(int fromIndex) {
        int index = fromIndex + 1;
        while (index < list.size()) {
            if (list.get(index).itemType == CAPTION_TYPE) {
                return index - 1;
            }
            index++;
        }
        return list.size() - 1;
    }

    /**
     * Walks up past done rows and returns the slot just below the first caption or undone row, so
     * a row that is un-marked moves to the top of its group's done block. Example: [C, a, x done,
     * y done, z] with z just un-marked returns 2. It returns -1 only when no such row exists
     * above, and it reads purchaseModel on every non-caption row.
     */
    private int getLastNonDeleted(int fromIndex) {
        int index = fromIndex - 1;
        while (index >= 0) {
            ShoppingItem item = list.get(index);
            if (item.itemType == CAPTION_TYPE || !item.purchaseModel.isDeleted()) {
                return index + 1;
            }
            index--;
        }

        return -1;
    }

    /**
     * Installs the swipe and long-touch handlers on the root TouchFrameLayout; both locate the
     * visible row whose vertical range contains y.
     */
    private void setGestureDetector(View view) {

        ( (TouchFrameLayout) view).setOnDeleteListener(new TouchFrameLayout.OnDeleteGestureListener() {
            @Override
            public void onDelete(float y, boolean isDelete) {
                // Swipe: flips the done flag of the purchase under y only if it differs from
                // isDelete, updates its delete button, then animates it to the end of its group or
                // the top of the group's done block. The loop stops at the first row containing y.
                ArrayList<PurchaseModel> purchaseModels = new ArrayList<PurchaseModel>();

                for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                    View view = listView.getChildAt(i - listView.getFirstVisiblePosition());
                    if (view != null && y >= view.getTop() && y < view.getBottom()) {
                        ShoppingItem item = getItemByView(view);
                        if (item != null && item.itemType == SHOPPING_TYPE) {
                            if (item.purchaseModel.isDeleted() != isDelete) {
                                item.purchaseModel.setDeleted(isDelete);
                                purchaseModels.add(item.purchaseModel);
                                setRightButton(view, item);
                                int fromIndex = listView.getPositionForView(view);
                                animateMoveItem(fromIndex, isDelete ? getLastDeleted(fromIndex) : getLastNonDeleted(fromIndex));
                                // The shake hint is shown once, the first time a row is marked
                                // done; the "show_shake_hint" preference is set to 1 before
                                // showing so it is not shown again.
                                if ( isDelete ) {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                    if (prefs.getInt("show_shake_hint",0) == 0) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("show_shake_hint", 1);
                                        editor.commit();
                                        HintActivity.show(getActivity());
                                    }
                                }

                            }
                        }
                        break;
                    }
                }

                // Changed purchases are written in one batch through insertPurchaseList.
                if ( purchaseModels.size() > 0 ) {
                    DbAdapter.insertPurchaseList(context, purchaseModels);
                }
            }
        });

        ( (TouchFrameLayout) view).setOnLongTouchListener(new TouchFrameLayout.OnLongTouchListener() {
            // Long touch on a purchase opens the edit dialog prefilled with its values. Unlike
            // adding, the input is not checked; the row is rebound and saved without a full
            // refresh.
            @Override
            public void onLongTouch(float y) {
                for (int i = listView.getFirstVisiblePosition(); i <= listView.getLastVisiblePosition(); i++) {
                    final View itemView = listView.getChildAt(i - listView.getFirstVisiblePosition());
                    if (itemView != null && y >= itemView.getTop() && y < itemView.getBottom()) {
                        final ShoppingItem item = getItemByView(itemView);
                        if (item != null && item.itemType == SHOPPING_TYPE) {
                            ShoppingEditDialog shoppingEditDialog = new ShoppingEditDialog(context, new ShoppingEditDialog.OnOkListener() {
                                public boolean OnOk(String text1, String text2, String text3) {
                                    item.purchaseModel.setName(text1);
                                    item.purchaseModel.setCount(text2);
                                    item.purchaseModel.setDimension(text3);

                                    item.setView(itemView);
                                    item.saveToDB();

                                    return true;
                                }
                            });

                            shoppingEditDialog.show(item.purchaseModel.getName(), item.purchaseModel.getCount(), item.purchaseModel.getDimension());
                        }
                        break;
                    }
                }
            }
        });

    }

    /**
     * Sets up the row's right-side button for the current mode, and the done marker.
     */
    private void setRightButton(View view, final ShoppingItem shoppingItem) {
        ImageView imageView = (ImageView) view.findViewById(R.id.buttonDelete);
        if (imageView != null) {
            switch (shoppingMode) {
            case NORMAL:
            case ADDING:
                // In NORMAL and ADDING the delete button shows only on done rows. A tap fades the
                // row out over 300 ms where Utils.isAndroid3_0() is true, then removes it from the
                // list and the database.
                imageView.setVisibility(shoppingItem.purchaseModel.isDeleted() ? View.VISIBLE : View.GONE);
                imageView.setImageResource(R.drawable.shopping_delete_button);
                if (shoppingItem.purchaseModel.isDeleted()) {
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View buttonView) {
                            if (Utils.isAndroid3_0()) {
                                ObjectAnimator hide = ObjectAnimator.ofFloat(view, View.ALPHA, 0);
                                hide.setDuration(300);
                                hide.addListener(new AnimatorListenerAdapter() {
                                    public void onAnimationEnd(Animator animation) {
                                        // Removal is posted so it runs after the animator callback
                                        // returns. Alpha is set back to 1 because the ListView can
                                        // reuse this view for another row.
                                        new Handler().post(new Runnable() {
                                            public void run() {
                                                deleteView(shoppingItem);
                                                view.setAlpha(1);
                                            }
                                        });
                                    }
                                });

                                hide.start();
                            } else {
                                deleteView(shoppingItem);
                            }
                        }

                        private void deleteView(ShoppingItem shoppingItem) {
                            DbAdapter.deletePurchase(context, shoppingItem.purchaseModel);
                            list.remove(shoppingItem);
                            refresh();
                            updateEditorButton();
                        }
                    });
                }
                break;

            // In EDITING every purchase row shows a toggle whose icon follows isDeleted_. A tap
            // flips that flag, saves it and rebinds this row only; the trash button later removes
            // the flagged rows.
            case EDITING:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(shoppingItem.purchaseModel.isDeleted_() ? R.drawable.shopping_remove_icon : R.drawable.shopping_unremove_icon);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View buttonView) {
                        shoppingItem.purchaseModel.setDeleted_(!shoppingItem.purchaseModel.isDeleted_());
                        shoppingItem.saveToDB();
                        setRightButton(view, shoppingItem);
                    }
                });
                break;
            }
        }

        // The done marker follows isDeleted in every mode.
        View deletedView = view.findViewById(R.id.imageViewDeleted);
        if (deletedView != null) {
            deletedView.setVisibility((shoppingItem.purchaseModel.isDeleted()) ? View.VISIBLE : View.GONE);
        }
    }

    private void refresh() {
        refresh(-1);
    }

    /**
     * selectIndex -1 keeps the current first visible row, 0 leaves the ListView's default position
     * (used after the initial load), and any other value scrolls to that row. The first visible
     * position is read before setAdapter, because resetting the adapter loses it.
     */
    private void refresh(int selectIndex) {
        setTypes();
        final int topIndex = listView.getFirstVisiblePosition();
        listView.setAdapter(this);

        switch (selectIndex) {
        case -1:
            listView.setSelection(topIndex);
            break;

        case 0:
            break;

        default:
            listView.setSelection(selectIndex);
        }

        // Forces onScroll to rebind the pinned header, since captions may have changed or moved in
        // setTypes.
        topViewIndex = -1;
        onScroll(listView, 0, 0, 0);
    }

    /**
     * Returns without change when nothing would move or when either index is -1, such as
     * getLastNonDeleted finding no row above.
     */
    private void animateMoveItem(final int fromIndex, final int toIndex) {
        if (fromIndex == toIndex || fromIndex == -1 || toIndex == -1) {
            return;
        }

        // On API 10 and below, and whenever either row is off screen, the item is moved at once
        // without animation.
        if (Build.VERSION.SDK_INT <= 10) {
            moveItem(fromIndex, toIndex);
        } else {
            final View viewFrom = listView.getChildAt(fromIndex - listView.getFirstVisiblePosition());
            final View viewTo = listView.getChildAt(toIndex - listView.getFirstVisiblePosition());

            int yTo = (viewTo != null) ? viewTo.getTop() : 0;

            if (viewFrom != null && viewTo != null && Utils.isAndroid3_0() ) {

                final ShoppingItem movingItem = list.get(fromIndex);
                // The moving row slides to the target row's top while each row in between slides
                // one slot toward the origin, each taking the previous row's top. Example: moving
                // 1 to 3 sends row 1 to row 3's top, row 2 to row 1's top and row 3 to row 2's
                // top, all over 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(viewFrom, View.Y, yTo);
                animator.setDuration(300);

                int lastY = viewFrom.getTop();
                View item = viewFrom;
                if (fromIndex < toIndex) {
                    int index = fromIndex + 1;
                    while (index <= toIndex) {
                        item = listView.getChildAt(index - listView.getFirstVisiblePosition());

                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(item, View.Y, lastY);
                        lastY = item.getTop();
                        animator2.setDuration(300);
                        animator2.start();

                        index++;
                    }
                } else {
                    int index = fromIndex - 1;
                    while (index >= toIndex) {
                        item = listView.getChildAt(index - listView.getFirstVisiblePosition());

                        ObjectAnimator animator2 = ObjectAnimator.ofFloat(item, View.Y, lastY);
                        lastY = item.getTop();
                        animator2.setDuration(300);
                        animator2.start();

                        index--;
                    }
                }

                animator.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        // The move is posted rather than run inside the animator callback, so the
                        // adapter is reset after the animation has finished. Another swipe or a
                        // shake may have changed the list meanwhile, so the row and its place are
                        // found again, as the swipe found them; a row since removed stays removed.
                        new Handler().post(new Runnable() {
                            public void run() {
                                int from = list.indexOf(movingItem);
                                int to = from == -1 ? -1 : movingItem.purchaseModel.isDeleted() ? getLastDeleted(from) : getLastNonDeleted(from);
                                if (to != -1) {
                                    moveItem(from, to);
                                }
                            }
                        });
                    }
                });
                animator.start();
            } else {
                moveItem(fromIndex, toIndex);
            }

        }
    }

    /**
     * After the removal later rows shift down by one, so inserting at toIndex puts the item
     * exactly at its final index. Example: [C, a, b, c] moving 1 to 3 gives [C, b, c, a].
     */
    private void moveItem(int fromIndex, int toIndex) {
        ShoppingItem item = list.get(fromIndex);
        list.remove(fromIndex);
        list.add(toIndex, item);
        refresh();
    }

    /**
     * Installs tap handling on the three text views of a purchase row, according to the mode. In
     * NORMAL the listener is null, which clears any listener left on a recycled view.
     */
    private void onItemClick(final View viewItem, final ShoppingItem shoppingItem) {
        if (shoppingItem.itemType == CAPTION_TYPE) {
            return;
        }

        View.OnClickListener clickListener = null;
        switch (shoppingMode) {
        case NORMAL:
            break;

        case EDITING:
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Done rows cannot be edited by tapping in EDITING mode.
                    if (!shoppingItem.purchaseModel.isDeleted()) {
                        setItemEditable(viewItem, shoppingItem);
                    }
                }
            };
            break;

        case ADDING:
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (shoppingItem.isAdding) {
                        setItemAddable(viewItem, shoppingItem);
                    }
                }
            };
            break;
        }

        View textView = viewItem.findViewById(R.id.text1);
        if (textView != null) {
            textView.setOnClickListener(clickListener);
        }

        textView = viewItem.findViewById(R.id.text2);
        if (textView != null) {
            textView.setOnClickListener(clickListener);
        }

        textView = viewItem.findViewById(R.id.text3);
        if (textView != null) {
            textView.setOnClickListener(clickListener);
        }

    }

    /**
     * Opens the edit dialog with the purchase's current values. The values are accepted without
     * checks, written into the model, shown on the row and saved.
     */
    private void setItemEditable(final View viewItem, final ShoppingItem shoppingItem) {
        ShoppingEditDialog shoppingEditDialog = new ShoppingEditDialog(context, new ShoppingEditDialog.OnOkListener() {
            public boolean OnOk(String text1, String text2, String text3) {
                shoppingItem.purchaseModel.setName(text1);
                shoppingItem.purchaseModel.setCount(text2);
                shoppingItem.purchaseModel.setDimension(text3);

                shoppingItem.setView(viewItem);
                shoppingItem.saveToDB();

                return true;
            }
        });

        shoppingEditDialog.show(shoppingItem.purchaseModel.getName(), shoppingItem.purchaseModel.getCount(), shoppingItem.purchaseModel.getDimension());
    }

    /**
     * Places the edit container at the given top margin; onScroll calls this on each scroll to
     * keep it over the edited row.
     */
    private void setEditTop(int top) {
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) shoppingEditContainer.getLayoutParams();
        lParams.topMargin = top;
        lParams.gravity = Gravity.TOP;
        shoppingEditContainer.setLayoutParams(lParams);
    }

    /**
     * Removes every purchase row, using the same index-only-advances-on-keep loop as the trash
     * button. The leftover captions have no rows after them, so setTypes in refresh drops them and
     * the empty hint appears.
     */
    private void clearAllPurchases() {
        ArrayList<PurchaseModel> purchaseModels = new ArrayList<PurchaseModel>();
        int index = 0;
        while (index < list.size()) {
            ShoppingItem shoppingItem = list.get(index);
            if (shoppingItem.purchaseModel != null) {
                purchaseModels.add(shoppingItem.purchaseModel);
                list.remove(index);
            } else {
                index++;
            }
        }

        refresh();
        if (purchaseModels.size() > 0) {
            DbAdapter.deletePurchaseList(context, purchaseModels);
        }

        updateEditorButton();
    }

    /**
     * A non-empty list gets the pencil button if it is missing. Once the list is empty, the pencil
     * is hidden and the plus button is put back on the right.
     */
    private void updateEditorButton() {
        boolean isButtonExists = topBar.isImageButtonExists(true);
        if ((list != null && list.size() > 0)) {
            if (!isButtonExists) {
                ImageButton leftImageButton = topBar.addImageButton(true);
                leftImageButton.setImageResource(R.drawable.icon_pencil);
                leftImageButton.setOnClickListener(leftImageButtonListener);
            }
        } else if (isButtonExists) {
            topBar.hideImageButton(true);
            ImageButton rightImageButton = topBar.addImageButton(false);
            rightImageButton.setImageResource(R.drawable.icon_plus);
            rightImageButton.setOnClickListener(addButtonClickListener);
        }
    }

    /**
     * Fetches the activity's shared top bar and clears it. Calling leftButtonListener then sets
     * NORMAL mode, refreshes, and adds the pencil and plus buttons.
     */
    private void initTopBar() {
        topBar = ((MainActivity) getActivity()).getTopBar();
        topBar.clearAll();
        topBar.setCaption(R.string.shopping_caption);
        leftButtonListener.onClick(null);
    }


    /**
     * Only the last caption is checked, because purchases added by hand are always appended at the
     * end of the list.
     */
    private boolean isHasAddCaption() {
        if (list != null) {
            int index = list.size() - 1;
            while (index >= 0) {
                ShoppingItem item = list.get(index);
                if (item.itemType == CAPTION_TYPE) {
                    return item.caption.equals(getString(R.string.shopping_add_caption));
                }
                index--;
            }
        }
        return false;
    }

    /**
     * Shows the add-button frame only for rows with isAdding set. Its minus button removes the row
     * from the list only, with no database call.
     */
    private void setAddingModeForView(View viewItem, final ShoppingItem shoppingItem) {
        View addButtonFrame = viewItem.findViewById(R.id.addButtonFrame);
        if (addButtonFrame != null) {
            addButtonFrame.setVisibility(shoppingItem.isAdding ? View.VISIBLE : View.GONE);

            ImageView imageView = (ImageView) viewItem.findViewById(R.id.addButtonImage);
            if (imageView != null) {
                if (shoppingItem.isAdding) {
                    imageView.setImageResource(R.drawable.shopping_minus_button);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            list.remove(shoppingItem);
                            refresh();
                            updateEditorButton();
                        }
                    });
                } else {
                    imageView.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Records the row's position so onScroll can keep shoppingEditContainer over it, binds the
     * item into that container, and places it at the row's current top.
     */
    private void setItemAddable(View viewItem, final ShoppingItem shoppingItem) {
        if (viewItem != null) {
            editIndex = listView.getPositionForView(viewItem);
        }
        shoppingItem.setView(shoppingEditContainer);
        if (viewItem != null) {
            setEditTop(viewItem.getTop());
        }
    }

    /**
     * Each line is followed by a newline, so the result ends with one; an empty list gives an
     * empty string.
     */
    private static String convertArrayToString(ArrayList<String> list) {

        // now create a stringbuilder object
        StringBuilder sb = new StringBuilder();

        for (String str : list) {
            // appending each string followed by a new line
            sb.append(str + "\n");
        }

        // convert the stringbuilder to string and return it
        return sb.toString();
    }

    /**
     * Builds the text sent by SMS or email. Done purchases are skipped; the add-caption group is
     * collected apart and placed first. Each caption line ends with ":" and is followed by a blank
     * line, with another blank line between groups. Example: caption "Soup" with purchase "Salt"
     * "1" "kg" gives "Soup:\n\nSalt 1 kg\n".
     */
    private String getTextForMessage() {
        ArrayList<String> allList = new ArrayList<String>();
        ArrayList<String> anotherList = new ArrayList<String>();

        boolean isAnother = false;
        boolean isEmptyList = true;
        for (ShoppingItem item : list) {
            if ( item.purchaseModel != null && item.purchaseModel.isDeleted() ) {
                continue;
            }
            switch (item.itemType) {
                case CAPTION_TYPE:
                    // Caption rows carry no purchaseModel, so they pass the skip check above; each
                    // one decides which list the following purchases join.
                    isAnother = item.caption.equals(getString(R.string.shopping_add_caption));

                    ArrayList<String> currentList = isAnother ? anotherList : allList;

                    if (currentList.size() > 0) {
                        currentList.add("");
                    }
                    currentList.add(item.caption + ":");
                    currentList.add("");
                    break;

                case SHOPPING_TYPE:
                    String itemText = item.purchaseModel.getName();
                    // Count and dimension are added only when non-empty, so "Bread" with empty
                    // count and dimension stays "Bread".
                    if (!item.purchaseModel.getCount().isEmpty()) {
                        itemText += " " + item.purchaseModel.getCount();
                    }
                    if (!item.purchaseModel.getDimension().isEmpty()) {
                        itemText += " " + item.purchaseModel.getDimension();
                    }
                    isEmptyList = false;
                    ((isAnother) ? anotherList : allList).add(itemText);
                    break;
            }
        }

        // An empty string means no undone purchases remain, and the pull handler then shows the
        // empty-list toast.
        return isEmptyList ? "" : (anotherList.size() > 0) ? convertArrayToString(anotherList) + convertArrayToString(allList) : convertArrayToString(allList);
    }

    /**
     * Runs the database read and grouping in the background and hands the finished rows to the
     * fragment on the main thread.
     */
    private class ExtractModelsAsyncTask extends SWAsyncTask<Context, Integer, ArrayList<ShoppingItem>> {

        @Override
        protected ArrayList<ShoppingItem> doInBackground(Context... contexts) {
            ArrayList<PurchaseModel> purchaseModels = DbAdapter.getPurchaseList(contexts[0]);

            // Sorts by recipe id ascending, with ids of 0 or below treated as Long.MAX_VALUE so
            // hand-added items come last; within one id, undone purchases come before done ones.
            // Example: ids 5, 0, 3 sort as 3, 5, 0.
            Collections.sort(purchaseModels, new Comparator<PurchaseModel>() {
                @Override
                public int compare(PurchaseModel purchaseModel, PurchaseModel purchaseModel2) {
                    long id1 = purchaseModel.getRecipeId();
                    long id2 = purchaseModel2.getRecipeId();
                    id1 = (id1 > 0) ? id1 : Long.MAX_VALUE;
                    id2 = (id2 > 0) ? id2 : Long.MAX_VALUE;

                     return (id1 > id2) ? 1 : (id1 < id2) ? -1 : (purchaseModel.isDeleted() && !purchaseModel2.isDeleted()) ? 1 : (!purchaseModel.isDeleted() && purchaseModel2.isDeleted()) ? -1 : 0;
                }
            });

            ArrayList<Long> recipesIds = new ArrayList<Long>();
            long recipeId = -1;
            // Because the sort keeps equal ids together, recording each change of id gives every
            // distinct id once, in display order.
            for (PurchaseModel purchaseModel : purchaseModels) {
                if (purchaseModel.getRecipeId() != recipeId) {
                    recipeId = purchaseModel.getRecipeId();
                    recipesIds.add(recipeId);
                }
            }

            ArrayList<RecipeModel> recipeModels = DbAdapter.getRecipeListByIds(contexts[0], recipesIds);
            recipeId = -1;
            ArrayList<ShoppingItem> list = new ArrayList<ShoppingItem>();

            // A caption row is inserted at each change of recipe id, so every group starts with
            // its caption.
            for (PurchaseModel purchaseModel : purchaseModels) {
                if (purchaseModel.getRecipeId() != recipeId) {
                    recipeId = purchaseModel.getRecipeId();
                    list.add(new ShoppingItem(getRecipeName(recipeModels, recipeId)));
                }

                ShoppingItem shoppingItem = new ShoppingItem(purchaseModel);
                list.add(shoppingItem);
            }

            return list;
        }

        /**
         * Looks up the recipe's name for ids above 0, giving "" when no recipe matches; any other
         * id gets the add-caption string.
         */
        private String getRecipeName(ArrayList<RecipeModel> recipeModels, long recipeId) {
            if (recipeId > 0) {
                for (RecipeModel recipeModel : recipeModels) {
                    if (recipeModel.getId() == recipeId) {
                        return recipeModel.getName();
                    }
                }
                return "";
            } else {
                return getString(R.string.shopping_add_caption);
            }
        }

        /**
         * Copies the rows into the fragment's list, reusing the existing ArrayList if there is
         * one. It then redraws without selecting a row and sets up the pencil button for the
         * loaded content.
         */
        protected void onPostExecute(ArrayList<ShoppingItem> _list) {
            if (list == null) {
                list = new ArrayList<ShoppingItem>();
            } else {
                list.clear();
            }

            for (ShoppingItem shoppingItem : _list) {
                list.add(shoppingItem);
            }

            _list.clear();

            refresh(0);

            updateEditorButton();
        }

    }

}
