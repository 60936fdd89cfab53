/*
 * Applies the server's contact record to the signed-in user's details, credit cards and gratuity
 * settings. Only the first server-only contact is read; matched and database-only contacts are
 * ignored. Name and email are copied for any non-anonymous user, and the phone number too unless
 * the profile is private. Profile changes are applied once if anything differed. Credit cards are
 * passed back to the merge processor as a separate merge against the stored cards of the current
 * account, and gratuity settings go to the booking properties provider.
 */
package com.valmelia.booking.lib.services.merge;

import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.GratuitiesSettings;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.services.BookingPropertiesProvider;
import com.valmelia.booking.lib.services.Injector;
import com.valmelia.booking.lib.services.LoginManager;
import com.valmelia.booking.lib.store.database.MagentaBaseDao;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.Utilities;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ContactMerger extends AbstractMerger<Contact>
{
    private static final String TAG = StringUtilities.tag(ContactMerger.class);

    protected ContactMerger(Class<Contact> clazz)
    {
        super(clazz);
    }

    @Override
    public void merge(Contact fromDb, Contact fromServer) throws SQLException
    {

    }

    @Override
    public void processDbOnly(List<Contact> dbOnlyEntities) throws SQLException
    {

    }

    @Override
    public void processServerOnly(List<Contact> serverOnlyEntities) throws SQLException
    {
        if (!serverOnlyEntities.isEmpty())
        {
            // Only the first element is used; any further contacts in the list are ignored.
            Contact contact = serverOnlyEntities.get(0);
            if (contact != null)
            {
                LoginManager loginManager = Injector.getInstance().inject(LoginManager.class);
                UserDetails currentUser = loginManager.getCurrentUser();
                // Anonymous users get no profile fields from the contact, though cards and
                // gratuities below are still processed.
                if (currentUser.getProfile() != Profile.ANONYMOUS)
                {
                    boolean changed = false;
                    final String contactName = contact.getFullName();
                    // A missing or empty server value never overwrites the local one, and an equal
                    // value does not count as a change.
                    if (!StringUtilities.isNullOrEmpty(contactName) && !contactName.equals(currentUser.getName()))
                    {
                        currentUser.setName(contactName);
                        changed = true;
                    }

                    // Private profiles keep their own phone number.
                    if (currentUser.getProfile() != Profile.PRIVATE)
                    {
                        final String contactPhone = contact.getAnyValidPhone();
                        if (!StringUtilities.isNullOrEmpty(contactPhone) && !contactPhone.equals(currentUser.getPhone()))
                        {
                            currentUser.setPhone(contactPhone);
                            changed = true;
                        }
                    }

                    final String contactEmail = contact.getEmail();
                    if (!StringUtilities.isNullOrEmpty(contactEmail) && !contactEmail.equals(currentUser.getEmail()))
                    {
                        currentUser.setEmail(contactEmail);
                        changed = true;
                    }

                    if (changed)
                    {
                        // Changes are applied once, after all three fields have been checked.
                        loginManager.applyProfileChanges();
                    }
                }

                try
                {
                    // With multiple-card support off, only the single card is merged, or an empty
                    // list when the contact has none.
                    boolean supportMultipleCards = Configuration.getInstance().getBoolean("property_support_multiple_credit_card", false);
                    List<CreditCard> creditCards = supportMultipleCards ? contact.getCreditCards() : (contact.getCreditCard() != null) ? Utilities.asList(contact.getCreditCard()) : Collections.<CreditCard>emptyList();
                    MagentaBaseDao<CreditCard, Long> ccDao = dataBaseHelper.getDao(CreditCard.class);
                    // The cards go through the processor's merge for CreditCard, against all
                    // stored cards of the current account.
                    processor.merge(CreditCard.class, ccDao.queryAllForCurrentAccount(), creditCards);
                } catch (SQLException e)
                {
                    // A card failure is logged and swallowed, so gratuity settings and updateCode
                    // still run.
                    ApplicationLog.e(TAG, "error", e);
                }

                GratuitiesSettings gratuitiesSettings = contact.getGratuitiesSettings();
                // When the contact has no gratuity settings, the stored ones stay as they are.
                if (gratuitiesSettings != null)
                {
                    BookingPropertiesProvider propertiesProvider = Injector.getInstance().inject(BookingPropertiesProvider.class);
                    propertiesProvider.setGratuitiesSettings(gratuitiesSettings);
                }
            }
            // The contact bit is set for any non-empty list, even when the first contact is null
            // or nothing differed.
            updateCode();
        }
    }

    @Override
    protected int getUpdateMask()
    {
        return EverythingMerger.CONTACT_MASK;
    }
}
