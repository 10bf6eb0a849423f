/*
 * Confirmation dialog for putting every ingredient of a recipe on the shopping list. The caller
 * passes the PurchaseModel list through getInstance, which keeps it in the fragment arguments so
 * it survives recreation. On yes, RecipeFragment.InsertPurchasesToDb writes the list on
 * AsyncTask's thread pool. The toast is shown at once, without waiting for the write.
 */
package com.zennerex.BonAppetit.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.zennerex.BonAppetit.R;
import com.zennerex.BonAppetit.fragment.RecipeFragment;
import com.zennerex.BonAppetit.model.PurchaseModel;
import com.zennerex.BonAppetit.util.SWAsyncTask;

import java.util.ArrayList;

/**
 * Offers to add all of a recipe's ingredients to the shopping list. Yes stores them and toasts as
 * the checked ingredients are; no only closes.
 */
public class AddAllIngDialog extends DialogFragment {

	private static final String PURCHASES = "purchases";

	public static AddAllIngDialog getInstance(ArrayList<PurchaseModel> purchaseModels) {
		AddAllIngDialog dialog = new AddAllIngDialog();
		Bundle args = new Bundle();
		args.putParcelableArrayList(PURCHASES, purchaseModels);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.all_ingredients))
				.setMessage(getResources().getString(R.string.add_all_ingredients))
				.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Activity activity = getActivity();
						// Read back from the arguments at click time rather than held in a field.
						ArrayList<PurchaseModel> purchaseModels = getArguments().getParcelableArrayList(PURCHASES);
						RecipeFragment.InsertPurchasesToDb insertPurchasesToDb = new RecipeFragment.InsertPurchasesToDb(activity, purchaseModels);
						// executeOnExecutor lets the insert run in parallel with other tasks
						// instead of on the serial executor.
						insertPurchasesToDb.executeOnExecutor(SWAsyncTask.THREAD_POOL_EXECUTOR);
						String toastText;
						// Exactly one item gets the singular text; any other size, zero included,
						// gets the plural one.
						if (purchaseModels.size() == 1) {
							toastText = activity.getResources().getString(R.string.one_ingredient_added);
						} else
							toastText = activity.getResources().getString(R.string.ingredients_added);

						Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(getResources().getString(R.string.no), null);
		return builder.create();
	}
}
