package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.views.Cell;

/**
 * Icons and the cells of the detail screens, which go into the root's cells container.
 */
public class IconUtil {

    /**
     * Gives every text in the group the theme's text colour.
     */
    public static void applyStyle(ViewGroup group) {
        // Walks nested groups to any depth. Views that are neither texts nor groups are left
        // alone.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(ThemeColors.getColor("textcolor"));
            } else if (child instanceof ViewGroup) {
                applyStyle((ViewGroup) child);
            }
        }
    }

    /**
     * The drawable resource in the colour, leaving other uses of the resource as they are.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // The drawable resource must exist.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setTint(color);
        return drawable;
    }

    public static void setText(int viewId, String text, View root) {
        ((TextView) root.findViewById(viewId)).setText(text);
    }

    /**
     * Adds a cell with the icon and label that runs the listener when tapped.
     */
    public static Cell addAction(View root, String label, View.OnClickListener listener, Drawable icon) {
        // The root must hold a ViewGroup with id cells; cells are added in call order.
        return addActionOverlayCell(root.findViewById(R.id.cells), label, listener, icon);
    }

    /**
     * Adds the action cell straight into the parent, a container laid over the screen (such as
     * over its header image).
     */
    public static Cell addActionOverlayCell(View parent, String label, View.OnClickListener listener, Drawable icon) {
        // The icon may be null, as addTextCell passes.
        Cell cell = new Cell(parent.getContext(), icon);
        cell.textView.setText(label);
        cell.setOnClickListener(listener);
        ((ViewGroup) parent).addView(cell);
        return cell;
    }

    /**
     * The background of a tappable cell, darker while pressed.
     */
    public static Drawable getCellBackground() {
        // Each call gives a new drawable, so one cell's pressed state does not show on another.
        return ContextCompat.getDrawable(TCApplication.getInstance(), R.drawable.cell_background);
    }

    public static Cell addTextCell(View root, CharSequence text) {
        // No icon, so the cell shows only its text.
        Cell cell = new Cell(root.getContext(), null);
        cell.textView.setText(text);
        ((ViewGroup) root.findViewById(R.id.cells)).addView(cell);
        return cell;
    }

    /**
     * Makes the text view's links open when tapped; text without HTML links gets its web
     * addresses, email addresses and phone numbers linked.
     */
    public static void linkifyText(TextView textView, String text) {
        // The check ignores case, so "<A HREF" counts too. Linkify works on the text already set
        // in the view, so it must be set before this call.
        if (!text.toLowerCase().contains("<a ")) {
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Adds a cell with the name and value of each extra field (metavalue) of the item, except
     * its images.
     */
    public static void addExtraFields(Fragment fragment, String parentType, String parentId, View root) {
        // Fields whose type is null are kept; only type 'image' is left out.
        for (TCObject field : MelvovioDatabase.queryRaw(true, "metavalues", new String[]{"name", "value"}, "parentType == ? AND parentId == ? AND IFNULL(type, '') != 'image'",
                new String[]{parentType, parentId}, null, null, null, null)) {
            // The name and value go on two lines, and a missing one shows as empty.
            addTextCell(root, field.getOrDefault("name", "") + "\n" + field.getOrDefault("value", ""));
        }
    }
}
