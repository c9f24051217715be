/*
 * Sends clicks on a Khata account's detail screen to KhataAccountDetailsFragment: 0 adds an entry,
 * 1 records received, 2 records gave, 3 edits the account, and any other value deletes it.
 */
package com.dalsaro.fragments;

public final class KhataAccountDetailsClickListener implements android.view.View.OnClickListener {
    public final int actionIndex;
    public final KhataAccountDetailsFragment fragment;

    public KhataAccountDetailsClickListener(KhataAccountDetailsFragment fragment, int actionIndex) {
        this.actionIndex = actionIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (actionIndex) {
            case 0:
                KhataAccountDetailsFragment.onAddEntryClick(fragment, view);
                break;
            case 1:
                KhataAccountDetailsFragment.onReceivedClick(fragment, view);
                break;
            case 2:
                KhataAccountDetailsFragment.onGaveClick(fragment, view);
                break;
            case 3:
                KhataAccountDetailsFragment.onEditAccountClick(fragment, view);
                break;
            default:
                // Delete is also the fallback, so an index outside 0 to 3 reaches the delete
                // handler and is not ignored.
                KhataAccountDetailsFragment.onDeleteAccountClick(fragment, view);
                break;
        }
    }
}
