/*
 * Opens a PDF named by the "url" argument and closes itself when there is nothing valid to open.
 * onCreate reads the url, and onViewCreated checks that its path ends in ".pdf" or ".PDF". If
 * write-storage permission is missing, it records a pending request and waits for
 * onRequestPermissionsResult; otherwise it passes the url to PdfUtil.openPdf with this fragment as
 * the finish listener. The fragment's own view is an empty placeholder.
 */
package com.melvovio.app.modules.forms;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.permissions.RequestPermissionObject;
import com.melvovio.app.utils.FragmentUtil;
import com.melvovio.app.utils.PdfDownloader;
import com.melvovio.app.utils.PdfUtil;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.Analytics;

import java.util.Iterator;

public class PdfViewerFragment extends BaseFragment implements PdfDownloader.PdfLoadFinishedListener{

	private String url;
	private String launcherId;

	@Override
	public void onResume() {
		super.onResume();
		// The launcher is tracked only when the arguments held a launcher id.
		if (launcherId != null) {
			Analytics.Tracker.track("launcher", getArguments().getString("launcherid", null));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		launcherId = getArguments().getString("launcherid");
		// An empty view is enough because the fragment only opens the PDF and then closes.
		return new View(getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Remove query string from url
		int i = url.indexOf("?");
		String fileName = url;
		if(-1 != i){
			fileName = fileName.substring(0, i);
		}
		// Urls without a .pdf or .PDF ending close the fragment.
		if(!StringUtils.isEmpty(fileName) && (fileName.endsWith(".pdf") || fileName.endsWith(".PDF"))){
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				// The pending request is stored with code 80 and the url, which
				// onRequestPermissionsResult later clears.
				permissionRequests.add(new RequestPermissionObject(80,url));
				ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},80);
				return;
			}
			PdfUtil.openPdf(getActivity(), url, this);
		} else
			FragmentUtil.closeFragment(this);
	}

	@Override
	public void closeScreen() {
		FragmentUtil.closeFragment(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle!=null)
			url = bundle.getString("url", "");
		// Closes at once when there are no arguments or no url.
		if(StringUtils.isEmpty(this.url))
			FragmentUtil.closeFragment(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Every pending request with the returned code is removed, whatever the result.
		for (Iterator<RequestPermissionObject> iterator = permissionRequests.iterator(); iterator.hasNext();) {
			RequestPermissionObject requestPermissionObject = iterator.next();
			if(requestPermissionObject.getRequestCode() == requestCode)
				iterator.remove();
		}

		if(requestCode == 80) { //STORAGE_PERMISSION_CODE
			// An empty result array counts as a denial and closes the fragment.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PdfUtil.openPdf(getActivity(), url, this);
			} else {
				FragmentUtil.closeFragment(this);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
