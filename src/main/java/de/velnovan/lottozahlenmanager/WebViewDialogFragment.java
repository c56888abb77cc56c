/*
 * Builds a WebViewDialog from three arguments: the HTML resource id, the title resource id and a
 * mandatory string array used as format arguments. It throws if the array is missing. The
 * remaining overrides only pass through to the superclass, apart from dismissing the dialog in
 * onDismiss.
 */
package de.velnovan.lottozahlenmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class WebViewDialogFragment extends DialogFragment {

	public static final String TITLE_RESOURCE_KEY = "TitleResourceId";
	public static final String STR_ARRAY_ARG_KEY = "ArrayStringArgumentKey";
	public static final String HTML_RESOURCE_KEY = "HtmlResourceId";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int htmlResId = getArguments().getInt(HTML_RESOURCE_KEY);
		int titleResId = getArguments().getInt(TITLE_RESOURCE_KEY);
		// The array becomes the String.format arguments for the HTML.
		String[] args = getArguments().getStringArray(STR_ARRAY_ARG_KEY);
		if (args != null)
			return new WebViewDialog(getActivity(), htmlResId, titleResId, args);
		else
			throw new IllegalArgumentException("Error: No (mandatory) args given using STR_ARRAY_ARG_KEY");
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Dismisses the dialog itself before the fragment's own dismiss handling.
		dialog.dismiss();
		super.onDismiss(dialog);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
