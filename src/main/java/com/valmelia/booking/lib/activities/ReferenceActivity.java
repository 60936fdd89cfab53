/*
 * Edits the booking references, one row per active reference type of the current account.
 * CreateBookingActivity starts it for a result, passing the booking's references under
 * EXTRA_REFERENCES when it has any. The stored types are read from the database and merged with
 * the given references, so every type gets a row holding its value. Confirming returns the
 * references together with the types under EXTRA_REFERENCE_TYPES, which replace the booking's
 * own.
 */
package com.valmelia.booking.lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Reference;
import com.valmelia.booking.lib.model.ReferenceType;
import com.valmelia.booking.lib.services.BookingBusinessLogic;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.ReferenceTypeDao;
import com.valmelia.booking.lib.utils.IdGenerator;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.MenuToTextMapping;
import com.valmelia.booking.lib.view.EditablePairView;
import com.valmelia.booking.lib.view.LabeledDrawable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@BActionBar(menu = R.menu.ab_confirm, title = R.string.label_reference)
@MenuToTextMapping(menuItemIds = R.id.menu_confirm, menuLabelAlign = LabeledDrawable.RIGHT, menuLabelIds = R.string.menu_done)
@ContentView(R.layout.a_reference)
public class ReferenceActivity extends BaseActivity {

    private static final String TAG = StringUtilities.tag(ReferenceActivity.class);

    // Bundle key for the references with the values entered so far.
    private static final String STATE_REFERENCES = "state_references";

    @InjectView(R.id.reference_list)
    private LinearLayout referencesParentView;

    @Inject
    private BookingDataBaseHelper dbHelper;

    private ArrayList<ReferenceType> referenceTypes;

    // One row per reference, in the same order.
    private List<Reference> references;
    private List<EditablePairView> referenceViews = new ArrayList<EditablePairView>();

    private IdGenerator idGenerator = new IdGenerator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<Reference> givenReferences = savedInstanceState != null
                ? savedInstanceState.<Reference>getParcelableArrayList(STATE_REFERENCES)
                : getIntent().<Reference>getParcelableArrayListExtra(CreateBookingActivity.EXTRA_REFERENCES);

        referenceTypes = loadReferenceTypes();
        references = BookingBusinessLogic.mergeReferences(givenReferences, referenceTypes);

        fillReferences();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The rows get new ids when recreated, so the entered values are kept here instead.
        updateReferences();
        outState.putParcelableArrayList(STATE_REFERENCES, new ArrayList<Reference>(references));
    }

    // A database error is logged and leaves no types, so no rows are shown.
    private ArrayList<ReferenceType> loadReferenceTypes() {
        ArrayList<ReferenceType> list;
        try {
            ReferenceTypeDao dao = dbHelper.getDao(ReferenceType.class);
            list = new ArrayList<ReferenceType>(dao.queryActiveReferenceTypes());
        } catch (SQLException e) {
            ApplicationLog.e(TAG, "can't obtain reference types", e);
            list = new ArrayList<ReferenceType>();
        }
        return list;
    }

    // The key is the type name, marked with an asterisk when the type is mandatory.
    private void fillReferences() {
        for (Reference reference : references) {
            ReferenceType type = reference.getReferenceType();

            EditablePairView pairView = new EditablePairView(this, null);
            pairView.setId(idGenerator.generateViewId(this));
            pairView.setKey(type.isMandatory() ? type.getName() + "*" : type.getName());
            pairView.setValue(reference.getValue());

            referencesParentView.addView(pairView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            referenceViews.add(pairView);
        }
    }

    private void updateReferences() {
        for (int i = 0; i < references.size(); i++) {
            references.get(i).setValue(referenceViews.get(i).getValue());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_confirm:
                confirmReferences();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // Mandatory references are not checked here; BookingBusinessLogic.validateBooking checks them
    // when the booking goes on.
    private void confirmReferences() {
        updateReferences();

        Intent data = new Intent();
        data.putParcelableArrayListExtra(CreateBookingActivity.EXTRA_REFERENCES, new ArrayList<Reference>(references));
        data.putParcelableArrayListExtra(CreateBookingActivity.EXTRA_REFERENCE_TYPES, referenceTypes);
        setResult(RESULT_OK, data);
        finish();
    }
}
