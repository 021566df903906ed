/*
 * Routes the confirmation page's back button to the host activity's back handling, so it behaves
 * like the system back key.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class BackClickListener implements View.OnClickListener {
    final ConfirmationFragment fragment;

    BackClickListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.getActivity().onBackPressed();
    }
}
