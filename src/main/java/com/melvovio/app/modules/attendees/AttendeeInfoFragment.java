/*
 * Looks up one attendee row in the local database in onCreate, then builds the detail view from it
 * in onCreateView. The header is filled with the picture, full name and company. After that, lines
 * are appended to the cells container: a plain line for each meta value, then action cells in a
 * fixed order. Add contact, notes and send message are always added; call, email, Facebook and
 * chat appear only when the row has the matching field, and each document of the attendee gets a
 * cell. Every listener is given this fragment. A favorites bubble is added last.
 */
package com.melvovio.app.modules.attendees;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aventri.scc73mobileapp8199.R;
import com.melvovio.app.modules.favorites.ui.FavoritesController;
import com.melvovio.app.utils.DisplayUtils;
import com.melvovio.app.utils.ImageLoader;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.database.MelvovioDatabase;
import com.melvovio.app.utils.localization.LocalizationManager;

/**
 * The attendee detail (Navigation.ATTENDEE_DETAIL): the attendee of the argument attendeeid, or
 * of the registrant of the argument id; the picture, name, company and meta values, then a cell
 * per action.
 */
public class AttendeeInfoFragment extends AttendeeBaseFragment {

    private LinearLayout cells;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // attendeeid wins when both arguments are present; without it, the row is found by its
        // registrantid matching the id argument.
        attendee = arguments.containsKey("attendeeid")
                ? MelvovioDatabase.queryFirstByKey("attendees", "id", arguments.getString("attendeeid"))
                : MelvovioDatabase.queryFirstByKey("attendees", "registrantid", arguments.getString("id"));
        // An empty string keeps the queries below from being given a null id when the row has
        // none.
        attendeeId = attendee.getOrDefault("id", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_attendee_info, container, false);
        // Made here with the activity as its context; a new dialog is made each time the view is
        // made.
        chatProgressDialog = new ProgressDialog(getActivity());
        chatProgressDialog.setMessage(LocalizationManager.get("general_label_loading"));

        // Without an imageurl, the default attendee icon is shown and no load starts.
        ImageView image = rootView.findViewById(R.id.icon);
        if (attendee.has("imageurl")) {
            ImageLoader.load(image, attendee.get("imageurl"));
        } else {
            image.setImageResource(R.drawable.icon_attendee);
        }
        ((TextView) rootView.findViewById(R.id.text)).setText(StringUtils.fullName(attendee.get("firstname"), attendee.get("name")));
        ((TextView) rootView.findViewById(R.id.sub1)).setText(attendee.get("company"));

        // Must be set before the first addCell, which appends to this container.
        cells = rootView.findViewById(R.id.cells);
        // Each of the attendee's meta values becomes a plain line; name "Room" and value "12" give
        // "Room: 12".
        for (TCObject field : MelvovioDatabase.queryFilteredList("metavalues", "parentType = 'attendees' AND parentId = ?", new String[]{attendeeId})) {
            addCell(field.get("name") + ": " + field.get("value"), null);
        }
        // The order of the addCell calls from here on is the order of the cells on screen.
        addCell(LocalizationManager.get("attendees_action_add_contact"), new AddContactClickListener(this));
        if (attendee.has("phonenr")) {
            addCell(LocalizationManager.get("attendees_action_call"), new PhoneClickListener(this));
        }
        if (attendee.has("email")) {
            addCell(LocalizationManager.get("attendees_action_email"), new EmailClickListener(this));
        }
        if (attendee.has("facebook")) {
            // A link opens as it is, a profile name as that profile's page.
            addCell(LocalizationManager.get("attendees_action_facebook"), attendee.get("facebook").startsWith("http")
                    ? new FacebookClickListener(this) : new FacebookProfileClickListener(this));
        }
        // Each document gets its own listener, which holds that document's row.
        for (TCObject document : MelvovioDatabase.queryList("attendeedocuments", "attendeeid", attendeeId, "name")) {
            addCell(document.get("name"), new DocumentClickListener(this, document));
        }
        addCell(LocalizationManager.get("attendees_action_notes"), new NotesClickListener(this));
        addCell(LocalizationManager.get("attendees_action_send_message"), new AttendeeClickListener(this, attendeeId));
        // Chat is offered only for attendees linked to a registrant.
        if (attendee.has("registrantid")) {
            addCell(LocalizationManager.get("attendees_action_chat"), new RegistrantClickListener(this));
        }
        // Runs after the cells are added and is given the inflated root view.
        new FavoritesController(this, attendee, "attendees").showFavoriteBubble(rootView);
        return rootView;
    }

    /**
     * Adds a line under the attendee: an action cell when it has a listener, else a field.
     */
    void addCell(String text, View.OnClickListener listener) {
        TextView cell = new TextView(getContext());
        int padding = DisplayUtils.dpToPx(16, getContext());
        // Plain lines get half the padding above and below; with 16dp at 32px, that is 32px at the
        // sides and 16px at the top and bottom.
        cell.setPadding(padding, padding / 2, padding, padding / 2);
        cell.setText(text);
        if (listener != null) {
            // Action cells replace that with the full padding on all four sides, making them
            // taller tap targets.
            cell.setPadding(padding, padding, padding, padding);
            cell.setTextColor(ThemeColors.getColor("navigationColor"));
            cell.setOnClickListener(listener);
        }
        cells.addView(cell);
    }
}
