/*
 * Lists the current account's credit cards and lets the user open, add or delete them. A loader
 * reads the cards from the local database in the background and hands them to the adapter, which
 * also refreshes the options menu. A long press starts a selection action mode that shares the
 * adapter's selection state with item clicks. Delete sends one server request with the remote ids
 * of the selected cards. A received update forces the loader to read the cards again.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.EntityLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.exception.BookingException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.network.datadroid.booking.BookingRequestFactory;
import com.valmelia.booking.lib.network.datadroid.requestmanager.Request;
import com.valmelia.booking.lib.network.datadroid.requestmanager.RequestManager;
import com.valmelia.booking.lib.store.database.BookingDataBaseHelper;
import com.valmelia.booking.lib.store.database.CreditCardDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.annotations.BReceiver;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;
import com.valmelia.booking.lib.view.adapters.CreditCardAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_credit_card_list)
@BActionBar(menu = R.menu.ab_add)
@BReceiver("com.dalmerio.booking.android.extra.contact_updated")
public class CreditCardListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<CreditCard>>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RequestManager.RequestCallback {

    /**
     * Id of the single loader this activity uses; onCreate registers it and onReceiveUpdate looks
     * it up by this value.
     */
    private static final int LOADER_CREDIT_CARDS = 1;
	private static final String TAG = StringUtilities.tag(CreditCardListActivity.class);
    @InjectView(R.id.lv_credit_cards) private ListView creditCardsView;
    @Inject private BookingDataBaseHelper dbHelper;
    /**
     * Starts empty in onCreate and is filled by updateUi once the loader delivers the cards.
     */
    private CreditCardAdapter creditCardAdapter;

    /**
     * Non-null only while the selection mode is open; item clicks use this to choose between
     * selecting a row and opening it.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        creditCardAdapter = new CreditCardAdapter(this, new ArrayList<CreditCard>());
        creditCardsView.setAdapter(creditCardAdapter);
        creditCardsView.setOnItemClickListener(this);
        creditCardsView.setOnItemLongClickListener(this);
        // Multiple choice lets several rows be marked for deletion at once.
        creditCardsView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        actionModeCallback = new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.ab_credit_cards, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Closes the selection mode as soon as the last selected row is toggled off, so
                // clearing the selection always ends the mode.
                if (creditCardAdapter.getSelectedItems().size() == 0) {
                    mode.finish();
                }
                return true;
            }

            @Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = false;
				switch (item.getItemId()) {
				case R.id.menu_delete:
					SparseBooleanArray selectedItems = creditCardAdapter.getSelectedItems();

					// When a card is required and every listed card is selected, the delete is
					// refused and the mode stays open so the user can deselect some. For example,
					// with 3 cards listed and 3 selected nothing is sent.
					if (Configuration.getInstance().isCreditCardRequired()&&selectedItems.size() == creditCardAdapter
							.getCount()) {
						Toast.makeText(CreditCardListActivity.this,
								"you can not remove all cards", Toast.LENGTH_LONG)
								.show();
					} else {
						long[] ids = new long[selectedItems.size()];
						// keyAt(i) gives the list position of the i-th selected row, so ids holds
						// one remote id per selected card in selection order. A card without a
						// remote id contributes 0.
						for (int i = 0; i < ids.length; i++) {
							Long id = creditCardAdapter.getItem(
									selectedItems.keyAt(i)).getRemoteId();
							ids[i] = id != null ? id : 0;
						}
						Request request = BookingRequestFactory
								.deleteCreditCardsRequest(ids);
						executeRequest(request, CreditCardListActivity.this);
						// The mode is finished only after the request is queued;
						// onDestroyActionMode then clears the selection.
						mode.finish();
					}
					result = true;
					break;
				default:
					break;
				}
				return result;
			}

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Resetting actionMode here is what lets a later click open a card again instead
                // of toggling it.
                creditCardAdapter.clearSelection();
                actionMode = null;
            }
        };

        loadCards();
    }

    @Override
    protected int getOptionMenuId() {
    	// The add menu is kept when several cards are allowed or when no card exists yet.
    	// Otherwise 0 is returned in place of the inherited menu id. For example, with the
    	// property false and 1 card loaded, this returns 0.
    	boolean supportMultipleCards = Configuration.getInstance().getBoolean("property_support_multiple_credit_card", false);
        return (supportMultipleCards || creditCardAdapter.getCount() < 1) ? super.getOptionMenuId() : 0;
    }

    private void loadCards() {
        // initLoader reuses an existing loader with this id instead of starting a new query, so a
        // recreated activity gets the last loaded list.
        getSupportLoaderManager().initLoader(LOADER_CREDIT_CARDS, null, this);
    }

    private void updateUi(List<CreditCard> creditCards) {
        creditCardAdapter.update(creditCards);
        // Rebuilding the menu here makes getOptionMenuId run again against the new card count.
        invalidateOptionsMenu();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (actionMode != null) {
            creditCardAdapter.toggleItemSelected(position);
            // Invalidating re-runs onPrepareActionMode, which ends the mode if this toggle left
            // nothing selected.
            actionMode.invalidate();
        } else {
            CreditCard creditCard = creditCardAdapter.getItem(position);
            getNavigationManager().open(new NavigationToken(CreditCardInfoActivity.class)
                    .putParam("com.dalmerio.booking.android.extra.credit_card", creditCard));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        boolean result = false;
        if (actionMode == null) {
            // Returning true only when the mode is started consumes the long press. A long press
            // while the mode is already open returns false and changes nothing.
            creditCardAdapter.toggleItemSelected(position);
            actionMode = startActionMode(actionModeCallback);
            result = true;
        }
        return result;
    }

    private void addCreditCard() {
        getNavigationManager().open(new NavigationToken("edit_credit_card_details_activity"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_add :
                addCreditCard();
                result = true;
                break;
            default :
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onReceiveUpdate(String subject) {
        super.onReceiveUpdate(subject);
        // The loader may not exist yet if an update arrives before onCreate registered it, hence
        // the null check.
        Loader<Object> loader = getSupportLoaderManager().getLoader(LOADER_CREDIT_CARDS);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public Loader<List<CreditCard>> onCreateLoader(int id, Bundle args) {
        return new EntityLoader<List<CreditCard>>(this) {
            @Override
            public List<CreditCard> loadInBackground() {
                List<CreditCard> cards;
                try {
                    CreditCardDao dao = dbHelper.getDao(CreditCard.class);
                    cards = dao.queryAllForCurrentAccount();
                } catch (SQLException e) {
                    ApplicationLog.e(TAG, "error", e);
                    // A database error yields an empty list rather than an exception, so the
                    // screen shows no cards instead of failing.
                    cards = Collections.emptyList();
                }
                return cards;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<CreditCard>> loader, List<CreditCard> data) {
        updateUi(data);
    }

    @Override
    public void onLoaderReset(Loader<List<CreditCard>> loader) {
    }

	/**
	 * Every request this activity sends is a delete, so any successful result is reported as a
	 * deletion.
	 */
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		Toast.makeText(this, "deleted", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestCommunicationError(Request request,
			BookingException ex) {
		Toast.makeText(this, "onRequestCommunicationError", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onRequestCustomError(Request request, Throwable ex) {
		Toast.makeText(this, "onRequestCustomError", Toast.LENGTH_SHORT).show();
	}
}
