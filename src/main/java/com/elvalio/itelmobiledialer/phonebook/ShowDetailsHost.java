/*
 * Callback an activity implements to receive a tapped contact's details Bundle.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/** An activity that shows the details of the contact a phone book list hands it. */
public interface ShowDetailsHost {
    void showContactDetails(Bundle args);
}
