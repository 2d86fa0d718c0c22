/*
 * Callback told the position of the page the phone book pager selected.
 */
package com.elvalio.itelmobiledialer.phonebook;

/** Told which phone book page was selected. */
interface TabSelectionListener {
    void onTabSelected(int position);
}
