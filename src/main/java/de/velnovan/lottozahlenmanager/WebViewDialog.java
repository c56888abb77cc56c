/*
 * Dialog that shows a raw HTML resource, formatted with the given arguments, inside a WebView. The
 * OK button stays disabled and a progress dialog is shown until the WebView reports the page
 * finished. Link taps are handed to another activity through ACTION_VIEW.
 */
package de.velnovan.lottozahlenmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;

public class WebViewDialog extends AlertDialog {

	private final int htmlId;
	private final int titleId;
	private final Object[] varargs;
	private final Context ctx;
	/**
	 * Set by onPageFinished, so a later show() skips disabling the button and showing the progress
	 * dialog.
	 */
	protected boolean webViewPageFinished = false;
	protected Button okButton = null;
	protected ProgressDialog progressDialog = null;

	WebViewDialog(Context context, int htmlId, int titleId, Object... varargs) {
		super(context);
		this.htmlId = htmlId;
		this.titleId = titleId;
		this.varargs = varargs;
		this.ctx = context;
	}

	@Override
	public void show() {
		super.show();
		// Looked up after super.show(), since the buttons exist only once onCreate has run inside
		// show().
		okButton = getButton(AlertDialog.BUTTON_POSITIVE);
		if (!webViewPageFinished) {
			okButton.setEnabled(false);
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = new ProgressDialog(getContext());
			}
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final WebViewDialog webViewDialog = this;

		setTitle(titleId);
		setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		WebView wv = new WebView(ctx);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The flag, the button and the progress dialog are all updated here, whether the
				// page finishes before or after show() fetches the button.
				webViewDialog.webViewPageFinished = true;

				super.onPageFinished(view, url);
				if (webViewDialog.okButton != null) {
					webViewDialog.okButton.setEnabled(true);
				}
				if (webViewDialog.progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every link is opened outside the dialog, and true keeps the WebView on its page.
				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		try {
			InputStream is = ctx.getResources().openRawResource(htmlId);
			byte[] rawData = new byte[is.available()];
			is.read(rawData);
			is.close();
			String html = new String(rawData);
			// The HTML is used as a format string, so placeholders take the varargs and a literal
			// percent sign must be written as %%.
			html = String.format(html, varargs);

			String mimeType = "text/html";
			String encoding = "utf-8";
			String baseUri = "fake://not/needed";
			wv.loadDataWithBaseURL(baseUri, html, mimeType, encoding, "");

		} catch (Exception e) {
			MyUtils.e(WebViewDialog.this.getClass().getName(), "showWebViewDlg()", e);
		}
		// The view is set before super.onCreate, where AlertDialog builds its layout.
		setView(wv);

		super.onCreate(savedInstanceState);
	}

}
