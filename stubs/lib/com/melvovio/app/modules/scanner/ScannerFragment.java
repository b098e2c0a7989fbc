// Stand-in for the barcode scanner (a camera device): a screen where the code is typed; Scan
// returns it as the extra SCAN_RESULT with RESULT_OK to the screen that opened the scanner.
package com.melvovio.app.modules.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class ScannerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText code = new EditText(getContext());
        code.setHint("Code");
        Button scan = new Button(getContext());
        scan.setText("Scan");
        scan.setOnClickListener(v -> {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code.getText().toString()));
            getActivity().finish();
        });
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(code);
        layout.addView(scan);
        return layout;
    }
}
